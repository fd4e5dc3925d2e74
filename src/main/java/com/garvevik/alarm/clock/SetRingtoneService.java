/*
 * Runs one intent at a time on the IntentService worker thread. It reads the item, the asset
 * folder and the ringtone type from the extras and builds media store values. It inserts a row in
 * the way the running Android version's storage model requires, copies the asset's bytes into that
 * row and makes it the default sound for the type. Both success and an IOException end with one
 * local broadcast, whose action is RINGTONE_SET or ERROR under the same prefix as the extras.
 */
package com.garvevik.alarm.clock;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a sound from the app's assets to shared storage, registers it with the media store and
 * makes it the default ringtone, notification or alarm sound. Broadcasts RINGTONE_SET or ERROR
 * locally.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The prefix is shared by the extra keys and the result actions, so senders and receivers must
     * build names the same way.
     */
    private static final String PREFIX = "com.garvevik.alarm.clock.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the extra is missing, the type falls back to ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // For example, folder "sounds" and uri "bell.mp3" give the asset path sounds/bell.mp3,
            // while a null or empty folder uses the uri alone.
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            // Only the last path segment is kept, so "a/b/bell.mp3" is stored as bell.mp3.
            String name = new File(item.uri).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Exactly one of the three flags is true for the three known types; any other type
            // leaves all three false but still goes to Ringtones.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store places the file in the type's folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, typeDirectory(type) + "/");
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                // Before scoped storage, the file gets an absolute path in the shared folder for
                // its type, and that folder must exist first.
                File dir = Environment.getExternalStoragePublicDirectory(typeDirectory(type));
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            }
            // An insert that returns no row ends in the ERROR broadcast.
            if (uri == null) {
                throw new IOException("Not registered: " + name);
            }
            // The bytes are copied only after the row exists, because the output stream is opened
            // through the row's uri.
            try (InputStream in = getAssets().open(assetPath); OutputStream out = getContentResolver().openOutputStream(uri)) {
                Streams.copy(in, out);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(PREFIX + "RINGTONE_SET");
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction(PREFIX + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Notification and alarm have their own standard shared folders, and every other type goes to
     * Ringtones.
     */
    private static String typeDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
