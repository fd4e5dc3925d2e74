/*
 * Records one finished download in an index file. It uses the map registered under
 * AUDIO_CACHE_FILENAME when there is one; otherwise it reads the file into a temporary map of
 * default capacity. The KEY entry then gets its PATH, the saved flag and DOWNLOADED status, and
 * the whole map is written back. Like AudioCacheSaver, it posts the saving notification in
 * onCreate.
 */
package com.garvevik.alarm.clock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache index file AUDIO_CACHE_FILENAME, which is
 * not the one in use, and broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showSavingNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvevik.alarm.clock.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garvevik.alarm.clock.extra.KEY");
        String result = "ERROR";
        File file = getFileStreamPath(filename);
        AudioCacheMap map = AudioCacheService.findCache(filename);
        try {
            // A registered map is changed in place, so its item listener hears the DOWNLOADED
            // status. A temporary map starts empty when the file does not exist yet.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                if (file.exists()) {
                    map.load(file);
                }
            }
            map.setPath(key, intent.getStringExtra("com.garvevik.alarm.clock.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is written once, after all three setters, so the saved entry carries path,
            // flag and status together. A load or save failure leaves the result as ERROR.
            map.save(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.garvevik.alarm.clock.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
