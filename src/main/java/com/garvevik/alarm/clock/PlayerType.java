/*
 * Names the two ways remote audio reaches the player.
 */
package com.garvevik.alarm.clock;

/**
 * How remote audio is played: streamed as it arrives, or downloaded to the cache first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
