/*
 * Runs as a foreground service. onCreate posts the saving notification before any request is
 * handled. Each request then writes the map registered under the FILENAME extra to the app's
 * private file of that name. The result ends the broadcast action, and only the file name is sent
 * back, not the whole request.
 */
package com.garvevik.alarm.clock;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a file name to that index file of the app's files, and
 * broadcasts SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService shows this while it works.
     */
    static void showSavingNotification(Service service) {
        // AudioCacheUpdater uses this too, so both services post under notification id 3 on the
        // channel "audio_cache".
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showSavingNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvevik.alarm.clock.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        // ERROR stays when no map is registered under the name, in which case nothing is written,
        // and when writing fails.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.garvevik.alarm.clock.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.alarm.clock.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
