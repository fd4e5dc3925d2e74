/*
 * Runs download requests one at a time on the IntentService worker thread, fetching a URL into a
 * file or directory and reporting each stage as a local broadcast that carries the request's own
 * extras. Cancel requests are acted on at once in onStartCommand on the main thread, which flags
 * cancellation on both the service and the current progress listener. The worker reads those flags
 * through the listener's onProgress and again after the download returns. The volatile fields
 * fromUri, timestamp, cancelled and progressListener are the state shared between the two threads,
 * and onCreate must set broadcastManager before any request is handled.
 */
package com.garvevik.alarm.clock;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    public static final String BASE_ACTION = "com.garvevik.alarm.clock.FileDownloader.action.";
    public static final String BASE_BROADCAST = "com.garvevik.alarm.clock.FileDownloader.broadcast.";
    public static final String BASE_EXTRA = "com.garvevik.alarm.clock.extra.";

    public static final String ACTION_CANCEL = BASE_ACTION + "CANCEL";

    public static final String BROADCAST_PROGRESS = BASE_BROADCAST + "PROGRESS";
    public static final String BROADCAST_ERROR = BASE_BROADCAST + "ERROR";
    public static final String BROADCAST_CANCELLED = BASE_BROADCAST + "CANCELLED";
    public static final String BROADCAST_DOWNLOADING = BASE_BROADCAST + "DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = BASE_BROADCAST + "DOWNLOADED";

    public static final String EXTRA_FROM_URI = BASE_EXTRA + "FROM_URI";
    public static final String EXTRA_TIMESTAMP = BASE_EXTRA + "TIMESTAMP";
    public static final String EXTRA_TO_PATH = BASE_EXTRA + "TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = BASE_EXTRA + "ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = BASE_EXTRA + "PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = BASE_EXTRA + "TOTAL_BYTES";

    public static final String EXTRA_ACCEPT_HEADER = BASE_EXTRA + "ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = BASE_EXTRA + "UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = BASE_EXTRA + "OVERWRITE";

    /**
     * The request the worker is handling now; onStartCommand compares a cancel's URI and timestamp
     * against these two fields.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and not cleared afterwards, so it stays true for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each download, so a cancel reaches only the listener of the download in
     * progress.
     */
    volatile DownloadProgressListener progressListener;

    private File downloadFile(String url, String outputPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (url == null || outputPath == null) return null;
        File outputFile = new File(outputPath);
        // A directory target gets a file name guessed from the URL, and the file goes inside that
        // directory.
        if (outputFile.isDirectory()) {
            String filename = URLUtil.guessFileName(url, null, null);
            if (filename == null) {
                // This exception is not caught by the IOException handler below, so it leaves
                // onHandleIntent without any broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            outputFile = new File(outputFile, filename);
        }
        // With overwrite off, an existing file counts as success without a download, and the
        // caller still broadcasts DOWNLOADED for it.
        if (!overwrite && outputFile.exists())
            return outputFile;
        // hold wifi lock
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Appmaker-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // If the lock can't be taken, the failure is only logged and the download goes
                    // ahead without it.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String localFilename = outputFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, url);
            intent.putExtra(EXTRA_TO_PATH, localFilename);
            broadcastManager.sendBroadcast(intent);
            // The listener is stored before the download starts so that a cancel arriving
            // mid-transfer can set its flag.
            progressListener = new DownloadProgressListener(url, new Intent(originalIntent));
            HttpDownloader.download(url, outputFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return outputFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(url, e.getMessage(), originalIntent);
            return null;
        } finally {
            // release wifi lock
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    final class DownloadProgressListener implements HttpDownloader.ProgressListener {

        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            // A cancel that came before this listener was made is on the service's flag.
            cancelled |= FileDownloader.this.cancelled;
            if (!cancelled)
                broadcastProgress(fromUri, bytesRead, totalBytes, originalIntent);
            // Once cancelled, progress broadcasts stop and the caller is told true on each later
            // call.
            return cancelled;
        }

        @Override
        public final int getBufferSize() {
            // Uses 5% of the total with a 2 MiB floor: a 100 MB file gives 5,000,000 bytes, while
            // 10 MB gives 500,000, so the floor of 2,097,152 applies; before setTotalBytes is
            // called, totalBytes is 0 and the floor applies as well.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progress, long total, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(intent);
    }

    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags a running download so that its next onProgress returns true before the service
        // goes away.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    // called in background thread by system
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only so the service stops in turn.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which onStartCommand treats as unknown, so such a cancel
        // is never judged stale.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String outputPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite is on unless the request turns it off.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Both URI and target path are required; without them an ERROR goes out and nothing is
        // downloaded.
        if (fromUri == null || outputPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File outputFile = downloadFile(fromUri, outputPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before success, so a cancelled download reports CANCELLED even when a file
        // object came back.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // Null means an ERROR was already broadcast inside downloadFile.
        if (outputFile != null) {
            String localFilename = outputFile.getAbsolutePath();
            Intent i = new Intent();
            i.setAction(BROADCAST_DOWNLOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                i.putExtras(intent.getExtras());
            }
            i.putExtra(EXTRA_FROM_URI, fromUri);
            i.putExtra(EXTRA_TO_PATH, localFilename);
            broadcastManager.sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips cancel handling and goes straight to the superclass.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel is stale only when both timestamps are known and the cancel is older,
                // e.g. cancel 100 against a current request 200; if either is 0, it is not stale.
                boolean staleCancel = (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);
                // A cancel with no URI stops whatever is running; otherwise it must name the
                // current, non-empty URI and must not be stale.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && !staleCancel)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // The worker reports CANCELLED once the download has stopped.
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is queued for the worker, where onHandleIntent skips the
        // cancel ones.
        return super.onStartCommand(intent, flags, startId);
    }
}
