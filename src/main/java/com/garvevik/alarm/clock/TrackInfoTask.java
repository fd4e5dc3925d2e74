/*
 * Base for AsyncTasks that read a track's metadata. A subclass sets a retriever's source in
 * doInBackground, read turns it into a four-string array, and deliver unpacks that array to the
 * Listener on the main thread.
 */
package com.garvevik.alarm.clock;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's details off the main thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Title, album, artist and year from a retriever whose source is set; releases it.
     */
    static String[] read(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a tag the source lacks, so any of the four entries may
        // be null.
        try {
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } finally {
            // Runs in finally so the retriever's native resources are freed even when an
            // extraction throws.
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    static void deliver(Listener listener, String[] info) {
        // Indices 0 to 3 must keep the order read builds: title, album, artist, year.
        listener.onTrackInfo(info[0], info[1], info[2], info[3]);
    }
}
