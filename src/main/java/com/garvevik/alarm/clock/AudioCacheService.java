/*
 * Keeps an in-memory map from audio URLs to cached files, hands downloads of those URLs to a
 * separate downloader service, and loads and saves the map as named files through separate loader
 * and saver services. Requests arrive as start-command actions or as direct calls from bound
 * clients. Replies come back as local broadcasts, which four inner receivers turn into status
 * changes on the current map and into this service's own AudioCache broadcasts; the receivers are
 * registered in onCreate and removed in onDestroy. A static registry keyed by file name passes
 * maps to the saver and lets a loaded map replace or absorb the one in use. A count of active
 * downloads keeps the service in the foreground with a progress notification, and when the count
 * drops to zero the map is saved if it changed after the last acknowledged save.
 */
package com.garvevik.alarm.clock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {

    /**
     * Assigned in onCreate; every broadcast method below sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Turns each eviction into a DELETED broadcast when the file went away, or into an ERROR
     * broadcast with the formatted message when it stayed. selectCache and mergeAndDelete also
     * attach it to any map they adopt.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public final void onEvicted(String key, String filePath, boolean fileDeleted) {
            if (fileDeleted) {
                AudioCacheService.this.broadcastDeleted(key, filePath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Java runs field initializers in textual order, so evictionListener above is already set when
     * this map is built. This is the map in use until a file is selected; onCreate replaces it
     * only if it is null or the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), evictionListener);
    /**
     * Each item status change stamps lastChangeTime, which hasUnsavedChanges compares with
     * lastSavedTime. The change is then published as STATUS_CHANGE with the status name and the
     * key, and finally passed on to statusListener when one is set.
     */
    private CacheListener.ItemStatusListener itemListener = new CacheListener.ItemStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent changeIntent = new Intent();
            changeIntent.setAction("com.garvevik.alarm.clock.AudioCache.broadcast.STATUS_CHANGE");
            changeIntent.addCategory(Intent.CATEGORY_DEFAULT);
            changeIntent.putExtra("com.garvevik.alarm.clock.extra.STATUS", status.name());
            changeIntent.putExtra("com.garvevik.alarm.clock.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(changeIntent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Name of the file the map in use belongs to; empty means no file is selected. Download
     * requests carry this name so replies can be matched against it later.
     */
    String currentFileName = "";
    /**
     * Name of the file being saved. startSaver refuses a second save of the same name until a
     * saver reply for it clears this field.
     */
    private String savingFileName;
    /**
     * Name of the file being loaded. loadFile refuses a second load of the same name until a
     * loader reply for it clears this field.
     */
    private String loadingFileName;
    /**
     * When non-empty, the saver receiver loads this file as soon as the running save ends;
     * loadFile clears it once it starts that load.
     */
    private String queuedFileName = "";
    /**
     * URLs that were requested and have not yet finished. The field is null rather than an empty
     * set, which is why isPendingDownload checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Both times are wall-clock milliseconds. Example: a change stamped at 1000 and a save
     * acknowledged at 1500 leave nothing unsaved; a further change at 1600 makes hasUnsavedChanges
     * true again.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Raised by each startDownload call that gets past the pending check, and lowered by
     * finishDownload, which never lets it go below zero.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private CacheListener.ItemStatusListener statusListener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Static, so every instance in the process shares it. It is created on first registration.
     * ConcurrentHashMap rejects null keys and values, which is why registerCache filters out empty
     * names and removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Capacity given to every map this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Counts one more active download before entering the foreground. Each call must be matched by
     * a finishDownload call, or the count never reaches zero and the service stays in the
     * foreground.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. Passing a null map removes the entry, so callers use this
     * both to publish a map and to withdraw it.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cacheMap != null) {
                    cacheRegistry.put(filename, cacheMap);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under the "notfound_" prefixed key in the private
     * "AudioCacheService" preferences, and returns false for a name that was never marked.
     * fileName must not be null; an empty name returns false without reading preferences.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_".concat(String.valueOf(fileName)), false);
            }
        }
        return notFound;
    }

    /**
     * Skips null or empty paths, a null map, and a file already being saved. The map is registered
     * under the same name that goes into the FILENAME extra, and savingFileName is set before the
     * foreground start so that saver replies can be matched to this save.
     */
    private void startSaver(String filePath, AudioCacheMap cacheMap) {
        if ((filePath == null) || (filePath.length() <= 0) || (cacheMap == null) || filePath.equals(this.savingFileName)) {
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filePath, cacheMap);
        saveIntent.putExtra("com.garvevik.alarm.clock.extra.FILENAME", filePath);
        this.savingFileName = filePath;
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap findCache(String fileName) {
        if ((fileName == null) || (fileName.length() <= 0)) {
            return null;
        }
        AudioCacheMap audioCacheMap = null;
        if (cacheRegistry != null) {
            audioCacheMap = cacheRegistry.get(fileName);
        }
        return audioCacheMap;
    }

    /**
     * Does nothing for an empty name or if preferences cannot be opened. apply writes the flag
     * asynchronously, so a read straight afterwards through the same preferences object already
     * sees it.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName == null) || (fileName.length() <= 0)) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if (edit == null) {
            return;
        }
        edit.putBoolean("notfound_".concat(String.valueOf(fileName)), true);
        edit.apply();
    }

    // Adopts a loaded cache as the current one and removes its old file.
    private boolean mergeAndDelete(String filename) {
        // Returns false for an empty name, for the name of the current file, or for a name with no
        // registered map; in every such case the state is left unchanged.
        if ((filename != null) && (filename.length() > 0) && !filename.equals(this.currentFileName)) {
            AudioCacheMap cacheMap = findCache(filename);
            if (cacheMap != null) {
                // The loaded map takes over this service's listeners, so its later changes are
                // stamped, broadcast and reported on eviction.
                cacheMap.evictionListener = this.evictionListener;
                cacheMap.itemListener = this.itemListener;
                if ((cacheMap != this.cacheMap) && (this.cacheMap != null)) {
                    // The entries of the map in use are merged into the loaded map, which then
                    // becomes the current map.
                    cacheMap.mergeFrom(this.cacheMap);
                }
                this.cacheMap = cacheMap;
                // Registered under the current file's name, so later saves of the current file
                // write the merged map; the loaded file's own name is unregistered below.
                registerCache(this.currentFileName, this.cacheMap);
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The old file is deleted on a background task and the result is ignored. The
                    // task only starts if the file exists.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                        }
                    }).execute(path);
                }
                // Marks the loaded name so that isNotFound reports it from now on.
                markNotFound(this, filename);
                if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null)) {
                    cacheRegistry.remove(filename);
                }
                // A true result makes the loader receiver stamp a change, so the next
                // saveIfChanged writes the merged map to the current file.
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the map in use under currentFileName when it changed after the last acknowledged save.
     * With no file selected, the name is empty and startSaver returns without doing anything.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Sent in place of a download when the URL's file already exists in the map. FROM_URI and
     * TO_PATH are the same extras that the DOWNLOADED broadcast uses.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.alarm.clock.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.alarm.clock.extra.FROM_URI", url);
        intent.putExtra("com.garvevik.alarm.clock.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * lastSavedTime moves only when the saver reports SAVED for the file being saved, so a
     * cancelled or failed save leaves the changes counted as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSavedTime;
    }

    /**
     * Built once and reused, so every progress update rewrites the same notification; callers set
     * the content text and progress each time. On Android O and later, the "audio_cache" channel
     * it uses is created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                        .setContentTitle(getString(R.string.status_downloading))
                                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                        .setSmallIcon(android.R.drawable.stat_sys_download)
                                        .setTicker("")
                                        .setOnlyAlertOnce(true)
                                        .setOngoing(true)
                                        .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Sets the field back to null once the last URL leaves, keeping the rule that null means
     * nothing is pending.
     */
    private void removePendingDownload(String url) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(url);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    // Leaves the foreground state once no download is active.
    private void finishDownload() {
        // Example: with two downloads running the count is 2; the first to end leaves 1 and the
        // service stays in the foreground. The second brings it to 0, which starts a save if
        // needed and removes the notification with stopForeground(true).
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last '/', or after the last backslash when there is no '/'.
     * Example: "a/b/c.mp3" gives "c.mp3", "dir\x.ogg" gives "x.ogg", "tune.mp3" comes back whole,
     * a trailing separator gives "", and null gives "".
     */
    static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            return path.substring(index + 1);
        }
        return path;
    }

    /**
     * The set is created on first use; adding a URL that is already there leaves a single entry.
     */
    private void addPendingDownload(String url) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(url);
    }

    /**
     * Leaves the cache in use if it is the named one; selectCache opens the next.
     */
    final void closeCache(String filePath) {
        // The registry entry for filePath is not touched, so selecting the same name again later
        // finds the map without loading the file a second time.
        if (filePath != null && filePath.equals(this.currentFileName)) {
            this.cacheMap = AudioCacheMap.EMPTY;
            this.currentFileName = "";
        }
    }

    /**
     * Always writes the map in use, whatever name is passed; a name other than the current one
     * receives the current entries.
     */
    final void saveCache(String filePath) {
        startSaver(filePath, this.cacheMap);
    }

    /**
     * This setter and the two below only forward to the map in use. They do nothing when it is
     * null, which only happens after onDestroy.
     */
    public final void setItemSize(String url, int size) {
        if (this.cacheMap != null) {
            this.cacheMap.setSize(url, size);
        }
    }

    public final void setItemStatusAt(String url, int size, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatusAt(url, size, status);
        }
    }

    public final void setItemStatus(String url, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(url, status);
        }
    }

    /**
     * Sent both for downloads into the current map and for downloads that finish through the
     * updater for another file.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.alarm.clock.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.alarm.clock.extra.FROM_URI", url);
        intent.putExtra("com.garvevik.alarm.clock.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered under filePath, a fresh empty map is made current, registered and
     * loaded from the file. When LOADED arrives, this runs again and finds the registered map.
     * merge asks to merge the map in use into the found one. currentFileName is set on both paths.
     */
    final void selectCache(String filePath, boolean merge) {
        AudioCacheMap cacheMap = findCache(filePath);
        if (cacheMap == null) {
            // A fresh map needs the item listener attached by hand, because the constructor only
            // receives the eviction listener.
            this.cacheMap = new AudioCacheMap(defaultCapacity(), this.evictionListener);
            this.cacheMap.itemListener = this.itemListener;
            registerCache(filePath, this.cacheMap);
            // The load runs asynchronously. Until LOADED arrives, the current map is this empty
            // one and queries return nothing for the file's entries.
            loadFile(filePath);
        } else {
            cacheMap.evictionListener = this.evictionListener;
            cacheMap.itemListener = this.itemListener;
            if (merge && (this.cacheMap != null) && (cacheMap != this.cacheMap)) {
                // Without merge, the entries of the map in use are dropped when the found map
                // replaces it.
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        this.currentFileName = filePath;
    }

    /**
     * Returns true without another request if the URL is already pending. Unless overwrite is
     * set, an existing cached file is reused: it is marked READY and ALREADY_IN_CACHE is
     * broadcast. Returns false when no map is set, the path is empty or downloads are not allowed.
     * autoplay and pendingIntent travel with the request and return in the downloader's broadcasts.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // Checked before the notification is shown, so a repeated request for a running URL does
        // not raise the active count.
        if (isPendingDownload(url)) {
            return true;
        }
        // The notification is shown and counted before any check. Each early return below
        // therefore calls finishDownload to undo that count.
        Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);
        if ((this.cacheMap == null) || (url == null) || (url.length() <= 0)) {
            finishDownload();
            return false;
        }
        // Example: with overwrite false, a URL already in the map whose file exists is marked
        // READY, ALREADY_IN_CACHE is broadcast, and true is returned without a download. If the
        // file is missing, the request goes on and downloads it again.
        if (!overwrite && this.cacheMap.contains(url)) {
            String cachedPath = this.cacheMap.getPath(url);
            if (new File(cachedPath).exists()) {
                this.cacheMap.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url, cachedPath);
                finishDownload();
                return true;
            }
        }
        if (!DownloadSettings.isDownloadAllowed()) {
            finishDownload();
            return false;
        }
        // Setting QUEUED goes through itemListener, which stamps a change, so the new entry is
        // saved later.
        this.cacheMap.setStatus(url, CacheItem.Status.QUEUED);
        String saveDir = this.cacheMap.getDirectory();
        // Creates the map's directory when it is missing; the result of mkdirs is not checked.
        new File(saveDir).mkdirs();
        // The map picks and stores the file path before the intent is built, so TO_PATH matches
        // the map's entry.
        this.cacheMap.setPath(url, this.cacheMap.createFileName(url));
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.garvevik.alarm.clock.extra.FROM_URI", url);
        intent.putExtra("com.garvevik.alarm.clock.extra.TO_PATH", this.cacheMap.getPath(url));
        intent.putExtra("com.garvevik.alarm.clock.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.garvevik.alarm.clock.extra.AUTOPLAY", autoplay);
        // Names the file this map belongs to at request time, so FileDownloaderReceiver can tell
        // whether a reply still concerns the current map after another file has been selected.
        intent.putExtra("com.garvevik.alarm.clock.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        intent.putExtra("com.garvevik.alarm.clock.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            intent.putExtra("com.garvevik.alarm.clock.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        intent.putExtra("com.garvevik.alarm.clock.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.garvevik.alarm.clock.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // Recorded after the service starts; the downloader's DOWNLOADING reply adds it again, and
        // the set keeps a single entry.
        addPendingDownload(url);
        return true;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCacheDirectory() {
        String directory = "";
        if (this.cacheMap != null) {
            directory = this.cacheMap.getDirectory();
        }
        return directory;
    }

    final void loadFile(String filePath) {
        // Skips null or empty paths and a file already being loaded; loadingFileName is cleared by
        // the loader receiver's replies.
        if ((filePath == null) || (filePath.length() <= 0) || filePath.equals(this.loadingFileName)) {
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.garvevik.alarm.clock.extra.FILENAME", filePath);
        this.loadingFileName = filePath;
        startService(loaderIntent);
        // Clearing the queued name stops the saver receiver from starting the same load a second
        // time.
        if (filePath.equals(this.queuedFileName)) {
            this.queuedFileName = "";
        }
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.alarm.clock.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.alarm.clock.extra.FROM_URI", url);
        intent.putExtra("com.garvevik.alarm.clock.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing when there is no map. The flag set here is the one that deleteFile clears and
     * that a finished download sets.
     */
    public final void setItemFlag(String url, boolean saved) {
        if (this.cacheMap != null) {
            this.cacheMap.setFlag(url, saved);
        }
    }

    /**
     * Generic ERROR with an empty FILE extra and no message; broadcastErrorMessage below sends the
     * same action with both extras filled.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.alarm.clock.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.alarm.clock.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.alarm.clock.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.alarm.clock.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garvevik.alarm.clock.extra.FILE", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URL or while nothing is pending.
     */
    final boolean isPendingDownload(String url) {
        return (this.pendingDownloads != null) && (url != null) && (this.pendingDownloads.contains(url));
    }

    /**
     * Reuses a cached file when one exists, with no autoplay and no pending intent.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Deletes only the downloaded file; the entry stays, with its flag cleared and status READY.
     * Returns false unless downloads are allowed and the map contains url. The delete is
     * asynchronous, so a failure is reported later as an ERROR broadcast while this still returns
     * true.
     */
    public final boolean deleteFile(final String url) {
        boolean exists;
        if ((this.cacheMap == null) || (url == null) || (url.length() <= 0) || !DownloadSettings.isDownloadAllowed() || !this.cacheMap.contains(url)) {
            return false;
        }
        final String cachedPath = this.cacheMap.getPath(url);
        // An entry with an empty path is left as it is and the call still returns true.
        if ((cachedPath != null) && (cachedPath.length() > 0)) {
            exists = new File(cachedPath).exists();
            if (exists) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleted(boolean deleted) {
                        if (deleted) {
                            // Runs on the task's callback once the delete has finished, so the
                            // flag and status change only after the file is actually gone.
                            AudioCacheService.this.cacheMap.setFlag(url, false);
                            AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.READY);
                            AudioCacheService.this.broadcastDeleted(url, cachedPath);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, cachedPath));
                    }
                }).execute(cachedPath);
            } else {
                // The file is already gone, so the flag is cleared and READY set at once, without
                // a DELETED broadcast.
                this.cacheMap.setFlag(url, false);
                this.cacheMap.setStatus(url, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() when there is no map, never null from this method itself.
     */
    public final CacheItem getItem(String url) {
        CacheItem item;
        if (this.cacheMap != null) {
            item = this.cacheMap.getItem(url);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * False when there is no map; otherwise whatever the map's hasItem returns.
     */
    public final boolean hasItem(String url) {
        boolean found = false;
        if (this.cacheMap != null) {
            found = this.cacheMap.hasItem(url);
        }
        return found;
    }

    /**
     * Uses contains, the same test that startDownload and deleteFile apply before acting on a URL.
     */
    public final boolean isCached(String url) {
        boolean cached = false;
        if (this.cacheMap != null) {
            cached = this.cacheMap.contains(url);
        }
        return cached;
    }

    /**
     * Empty string when there is no map; otherwise the path the map has stored.
     */
    public final String getFilePath(String url) {
        String path = "";
        if (this.cacheMap != null) {
            path = this.cacheMap.getPath(url);
        }
        return path;
    }

    /**
     * Empty string when there is no map; otherwise the map's name for the URL.
     */
    public final String getItemName(String url) {
        String name = "";
        if (this.cacheMap != null) {
            name = this.cacheMap.getName(url);
        }
        return name;
    }

    /**
     * Sent once a loaded map has been adopted, either by selectCache or by mergeAndDelete.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.alarm.clock.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.alarm.clock.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves; the FILENAME extra names the file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.alarm.clock.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.alarm.clock.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service, through which clients call the
        // public methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any receiver is registered, because the receivers and the broadcast methods
        // use these fields.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this one has low importance, is hidden
        // on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // A map left as EMPTY by closeCache is replaced, and the item listener is attached here
        // because the field initializer does not attach it.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(defaultCapacity(), evictionListener);
        }
        cacheMap.itemListener = itemListener;
        // Each receiver is registered at most once. The saver and loader blocks also reset their
        // in-progress names so that no earlier name blocks the first request.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.alarm.clock.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvevik.alarm.clock.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvevik.alarm.clock.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvevik.alarm.clock.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.alarm.clock.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.alarm.clock.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvevik.alarm.clock.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvevik.alarm.clock.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.alarm.clock.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvevik.alarm.clock.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garvevik.alarm.clock.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.alarm.clock.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.alarm.clock.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garvevik.alarm.clock.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garvevik.alarm.clock.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no reply reaches this instance after teardown;
        // savingFileName and loadingFileName are reset along with them.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A save can still start here, but its SAVED reply is no longer received by this instance,
        // because the saver receiver is already gone.
        saveIfChanged();
        // Listeners are detached because the map may still be referenced from the static registry,
        // and its later changes must not call into this service.
        if (cacheMap != null) {
            cacheMap.itemListener = null;
            cacheMap.evictionListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null here; getAction is dereferenced without a
        // check.
        String action = intent.getAction();
        // START only brings the service up, so that bound or later calls find it running.
        if (action.equals("com.garvevik.alarm.clock.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.garvevik.alarm.clock.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.garvevik.alarm.clock.extra.FILENAME");
            // A missing FILENAME falls back to the current file. If both are empty, saveCache
            // passes the empty name on and startSaver ignores it.
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless there are changes newer than
            // the last acknowledged save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.garvevik.alarm.clock.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.garvevik.alarm.clock.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.garvevik.alarm.clock.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }
            // A null or empty name at this point makes loadFile return without starting anything.
            loadFile(fileName);
        } else {
            if (action.equals("com.garvevik.alarm.clock.AudioCache.action.SET_ITEM")) {
                // currently does nothing
            } else if (action.equals("com.garvevik.alarm.clock.AudioCache.action.DOWNLOAD")) {
                // The extras map one-to-one onto startDownload's parameters; the return value is
                // ignored.
                startDownload(intent.getStringExtra("com.garvevik.alarm.clock.extra.FROM_URI"),
                    intent.getBooleanExtra("com.garvevik.alarm.clock.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.garvevik.alarm.clock.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.garvevik.alarm.clock.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.garvevik.alarm.clock.AudioCache.action.DELETE")) {
                deleteFile(intent.getStringExtra("com.garvevik.alarm.clock.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY tells Android not to recreate the service after it is killed unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * A reply applies to the current map when it names the current file, or when the map already
     * holds the URL. Other replies are ignored, except DOWNLOADED, which is passed to
     * AudioCacheUpdater to be recorded in the file it names.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCurrentFile;
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.garvevik.alarm.clock.extra.AUDIO_CACHE_FILENAME");
            // Compared with currentFileName when the reply arrives, not when the request was made.
            isCurrentFile = (filename != null) && (filename.equals(AudioCacheService.this.currentFileName));
            if ("com.garvevik.alarm.clock.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String sourceUrl = intent.getStringExtra("com.garvevik.alarm.clock.extra.FROM_URI");
                if (sourceUrl != null && sourceUrl.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.hasItem(sourceUrl))) {
                    String filePath = intent.getStringExtra("com.garvevik.alarm.clock.extra.TO_PATH");
                    // The URL is recorded as pending here too, so a download started outside
                    // startDownload is still finished by the replies below.
                    AudioCacheService.this.cacheMap.setStatus(sourceUrl, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(sourceUrl);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.garvevik.alarm.clock.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.garvevik.alarm.clock.extra.FROM_URI", sourceUrl);
                    downloadingIntent.putExtra("com.garvevik.alarm.clock.extra.TO_PATH", filePath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.garvevik.alarm.clock.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String sourceUrl = intent.getStringExtra("com.garvevik.alarm.clock.extra.FROM_URI");
                if ((sourceUrl != null) && (sourceUrl.length() > 0)) {
                    if (isCurrentFile || AudioCacheService.this.cacheMap.hasItem(sourceUrl)) {
                        String filePath = intent.getStringExtra("com.garvevik.alarm.clock.extra.TO_PATH");
                        // The flag marks the file as present; deleteFile clears it again.
                        AudioCacheService.this.cacheMap.setFlag(sourceUrl, true);
                        AudioCacheService.this.cacheMap.setStatus(sourceUrl, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.garvevik.alarm.clock.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.garvevik.alarm.clock.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // The autoplay intent is fired as soon as the download is
                                    // recorded; a cancelled pending intent is ignored.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Pending intent was canceled
                                }
                            }
                        }
                        boolean isPendingDownload = false;
                        // A reply for the current file counts as pending even without a set entry.
                        // Example: the URL was dropped from the set earlier, yet the reply names
                        // the current file, so finishDownload still runs once.
                        if (isCurrentFile || AudioCacheService.this.isPendingDownload(sourceUrl)) {
                            isPendingDownload = true;
                        }
                        AudioCacheService.this.removePendingDownload(sourceUrl);
                        AudioCacheService.this.broadcastDownloaded(sourceUrl, filePath);
                        if (isPendingDownload) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    // For a reply naming another file, AudioCacheUpdater records the download in
                    // that file. Its SAVED reply then broadcasts DOWNLOADED and finishes the
                    // count. When the current map also holds the URL, both blocks run.
                    if (!isCurrentFile) {
                        String filePath = intent.getStringExtra("com.garvevik.alarm.clock.extra.TO_PATH");
                        if ((filename != null) && (filename.length() > 0) && (sourceUrl != null) && (sourceUrl.length() > 0) && (filePath != null) && (filePath.length() > 0)) {
                            Intent updaterIntent = new Intent("com.garvevik.alarm.clock.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied, so AUTOPLAY and
                                // AUTOPLAY_INTENT travel with the update request.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.garvevik.alarm.clock.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.garvevik.alarm.clock.extra.KEY", sourceUrl);
                            updaterIntent.putExtra("com.garvevik.alarm.clock.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.garvevik.alarm.clock.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String sourceUrl = intent.getStringExtra("com.garvevik.alarm.clock.extra.FROM_URI");
                if (sourceUrl == null || sourceUrl.length() <= 0) {
                } else if (!isCurrentFile && !AudioCacheService.this.cacheMap.hasItem(sourceUrl)) {
                } else {
                    long progressBytes = intent.getLongExtra("com.garvevik.alarm.clock.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.garvevik.alarm.clock.extra.TOTAL_BYTES", 0L);
                    String filePath = intent.getStringExtra("com.garvevik.alarm.clock.extra.TO_PATH");
                    String name = filePath != null ? AudioCacheService.fileNameOf(filePath) : "";
                    // Uses the same id as the foreground notification, so progress updates that
                    // notification rather than posting a new one. Byte counts are cast to int for
                    // setProgress.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.garvevik.alarm.clock.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sourceUrl = intent.getStringExtra("com.garvevik.alarm.clock.extra.FROM_URI");
                if (sourceUrl == null || (sourceUrl.length() <= 0) || (!isCurrentFile && !AudioCacheService.this.cacheMap.hasItem(sourceUrl))) {
                }
                else {
                    // Status becomes CANCELLED either way, but the active count drops only for
                    // downloads counted as pending or belonging to the current file.
                    AudioCacheService.this.cacheMap.setStatus(sourceUrl, CacheItem.Status.CANCELLED);
                    if (isCurrentFile || AudioCacheService.this.isPendingDownload(sourceUrl)) {
                        AudioCacheService.this.removePendingDownload(sourceUrl);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
            if ("com.garvevik.alarm.clock.FileDownloader.broadcast.ERROR".equals(action)) {
                String sourceUrl = intent.getStringExtra("com.garvevik.alarm.clock.extra.FROM_URI");
                if (sourceUrl == null || sourceUrl.length() <= 0) {
                }
                else if (!isCurrentFile && !AudioCacheService.this.cacheMap.hasItem(sourceUrl)) {
                }
                else {
                    // Sends a message-bearing ERROR when the downloader gave one, else the generic
                    // ERROR, then ends the pending download as for CANCELLED.
                    AudioCacheService.this.cacheMap.setStatus(sourceUrl, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.garvevik.alarm.clock.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(sourceUrl, errorMessage);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrentFile || AudioCacheService.this.isPendingDownload(sourceUrl)) {
                        AudioCacheService.this.removePendingDownload(sourceUrl);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Only replies for savingFileName are handled. Each one clears that name and starts any queued
     * load, so a queued load waits until the running save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.alarm.clock.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.alarm.clock.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    // Stamping the save time here makes hasUnsavedChanges false until the next
                    // item change.
                    AudioCacheService.this.lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.garvevik.alarm.clock.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.garvevik.alarm.clock.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
            if ("com.garvevik.alarm.clock.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.alarm.clock.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
            if ("com.garvevik.alarm.clock.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.alarm.clock.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED applies a load in one of two ways: merged and deleted when the MERGE_AND_DELETE extra
     * is set, or selected as the current map when it names the current file. Other outcomes clear
     * loadingFileName or report an error.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.alarm.clock.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.alarm.clock.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                }
                else if (intent.getBooleanExtra("com.garvevik.alarm.clock.extra.MERGE_AND_DELETE", false)) {
                    // Stamps a change and broadcasts LOADED only when the merge took place;
                    // loadingFileName is not cleared on this path.
                    if (AudioCacheService.this.mergeAndDelete(filename)) {
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                } else if (filename.equals(AudioCacheService.this.currentFileName)) {
                    // The map registered by the earlier selectCache call is now found and adopted,
                    // and merge true keeps any entries added while the load ran.
                    AudioCacheService.this.selectCache(filename, true);
                    if (filename.equals(AudioCacheService.this.queuedFileName)) {
                        AudioCacheService.this.queuedFileName = "";
                    }
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    AudioCacheService.this.loadingFileName = "";
                } else if (filename.equals(AudioCacheService.this.loadingFileName)) {
                    // A load of a file that is no longer current is not applied, but it has ended.
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            if ("com.garvevik.alarm.clock.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.alarm.clock.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            if ("com.garvevik.alarm.clock.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.alarm.clock.extra.FILENAME");
                // A missing file in a merge load is only marked not found; no error is broadcast
                // and loadingFileName is not touched.
                if (intent.getBooleanExtra("com.garvevik.alarm.clock.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            if ("com.garvevik.alarm.clock.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.alarm.clock.extra.FILENAME");
                // Errors in merge loads are ignored; other errors are broadcast only when they
                // concern the file being loaded.
                if (!intent.getBooleanExtra("com.garvevik.alarm.clock.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Replies from AudioCacheUpdater complete downloads that were recorded into files other than
     * the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.alarm.clock.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.alarm.clock.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.garvevik.alarm.clock.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.garvevik.alarm.clock.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.garvevik.alarm.clock.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a URL still pending also
                    // lowers the active count.
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.finishDownload();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.garvevik.alarm.clock.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.alarm.clock.extra.KEY");
                // A cancelled or failed update broadcasts nothing; it only ends the pending
                // download so that the foreground count can reach zero.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.finishDownload();
                }
            }
            if ("com.garvevik.alarm.clock.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.alarm.clock.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.finishDownload();
                }
            }
        }
    }
}
