/*
 * Opens a MediaMetadataRetriever on the first asset descriptor's byte range in the background,
 * then hands the details read to the listener once the task completes.
 */
package com.garvevik.alarm.clock;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the details of an asset sound.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Offset and length limit the retriever to this asset's region of the underlying file.
        // Only files[0] is read.
        retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
        return read(retriever);
    }

    @Override
    protected void onPostExecute(String[] info) {
        deliver(listener, info);
    }
}
