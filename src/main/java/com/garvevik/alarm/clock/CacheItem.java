/*
 * Holds one cache entry as plain public fields that callers read and change directly; empty()
 * gives an entry with default values.
 */
package com.garvevik.alarm.clock;

/**
 * The cache's entry for one address: where its file is, how large it is, whether the file is
 * saved, and the item's status.
 */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public String fileName = "";
    public int size;
    public boolean saved;
    public Status status = Status.NONE;

    /**
     * Returns a new instance on every call, so a caller may change it without touching other
     * entries.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
