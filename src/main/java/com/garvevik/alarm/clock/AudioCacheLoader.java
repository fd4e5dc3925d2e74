/*
 * For each request, finds the index file named by the FILENAME extra among the app's private files
 * and fills the cache map registered under that name, first registering a fresh one of default
 * capacity when none exists. The outcome becomes the last part of the broadcast action. The
 * original extras ride along, so a receiver can tell which request finished.
 */
package com.garvevik.alarm.clock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache index file of the app's files into the map registered under its name (a new one
 * when none is), and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvevik.alarm.clock.extra.FILENAME");
        String result;
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                // The map is registered before loading, so even a failed load leaves it, with any
                // entries read before the error, in the registry.
                AudioCacheService.registerCache(filename, map);
            }
            try {
                map.load(file);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.garvevik.alarm.clock.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
