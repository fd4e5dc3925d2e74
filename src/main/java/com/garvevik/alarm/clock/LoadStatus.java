/*
 * Names the stages and outcomes of loading, expanding and saving a playlist, plus UNKNOWN.
 */
package com.garvevik.alarm.clock;

/**
 * Status of the playlist manager's last step, kept in its shared preferences under STATUS.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
