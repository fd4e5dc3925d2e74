/*
 * Groups the callbacks through which other code follows the audio cache; here that is only item
 * status changes.
 */
package com.garvevik.alarm.clock;

/**
 * Something that follows the audio cache.
 */
public interface CacheListener {

    /**
     * Told of every change of a cache item's status.
     */
    interface ItemStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
