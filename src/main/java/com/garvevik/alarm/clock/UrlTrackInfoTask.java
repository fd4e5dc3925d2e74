/*
 * Fetches metadata for one URL. doInBackground points a retriever at the first parameter and reads
 * it; onPostExecute hands the result to the listener on the main thread.
 */
package com.garvevik.alarm.clock;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the details of a remote sound.
 */
class UrlTrackInfoTask extends TrackInfoTask<String, String[]> {

    private final Listener listener;

    UrlTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only urls[0] is used, and the empty map adds no request headers.
        retriever.setDataSource(urls[0], new HashMap<String, String>());
        return read(retriever);
    }

    @Override
    protected void onPostExecute(String[] info) {
        deliver(listener, info);
    }
}
