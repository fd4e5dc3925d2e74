/*
 * Decides from a shared static flag and the external storage state whether the cache may start
 * downloads.
 */
package com.garvevik.alarm.clock;

import android.os.Environment;

/**
 * Whether the audio cache may download: downloads are enabled, and the cache folder's external
 * storage is mounted for writing.
 */
final class DownloadSettings {

    /**
     * Nothing in the app switches downloads off.
     */
    static volatile boolean enabled = true;

    private DownloadSettings() {
    }

    static boolean isEnabled() {
        return enabled;
    }

    /**
     * A read-only mount reports a state other than MEDIA_MOUNTED, so it also blocks downloads.
     */
    static boolean isDownloadAllowed() {
        return enabled && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
