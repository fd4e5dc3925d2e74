/*
 * Runs playlist load, expand and save jobs for the audio player as queued intents on
 * IntentService's single worker thread, one at a time. Each job records its progress as a
 * LoadStatus both in a field and in private SharedPreferences, so static helpers such as isLoading
 * can read it from other components without a service instance. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. The playlist being played lives in a static
 * field, which a LOAD or EXPAND job replaces, and SAVE and EXPAND read it. Cancellation arrives
 * through onStartCommand on the main thread, ahead of the queue, and flips shared volatile flags
 * that the worker checks after each job.
 */
package com.garvevik.alarm.clock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService creates this on the first start request and stops it once its queue is empty or
 * stopSelf is called, so instance fields last only for that lifetime while the static fields
 * persist for the process.
 */
public class Audio73172_PlaylistManager extends IntentService {
    // Constants
    // Prefixes
    private static final String ACTION_PREFIX = "com.garvevik.alarm.clock.Audio73172.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.garvevik.alarm.clock.PlaylistManager.extra.";
    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Intent-Extra Constants
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Carries the LoadStatus name on error and not-loaded broadcasts, so receivers learn why a job
     * ended.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // Broadcast Intent Actions
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends with no playlist: file not found, stale, read error, or a store that
     * failed.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    // Shared Preferences
    private static final String SHARED_PREFS = "com.garvevik.alarm.clock.Audio73172.PlaylistManager";

    // Variables
    // IntentService Variables
    private LocalBroadcastManager broadcaster;
    // Status Variables
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    // Async Task Variables
    private volatile Playlist.PlaylistStore store;
    /**
     * Replaced by each EXPAND job and read by the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    // Cancel Flag Variables
    private volatile boolean cancelled;
    // Now-Playing Playlist Variables
    private static Playlist currentPlaylist;
    // True while an instance of the service lives
    private static volatile boolean running;

    public Audio73172_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audio73172_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio73172_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a saved playlist of any age, unlike an intent that omits the
        // extra and gets the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns the playlist and sets FRESH only when the file reads fully, the store was not
     * cancelled or marked FAILED, and the age test passes; for a cancelled or FAILED store it
     * returns null without changing the status, leaving LOADING as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        store = new Playlist.PlaylistStore();
        if(store != null) {
            try {
                // Taken before the read, so time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if(!store.isCancelled()
                        && store.state != Playlist.PlaylistStore.LoadState.FAILED) {
                    long age = now - store.timestamp;
                    // With maxAge of one day (86,400,000 ms) and a file saved two hours ago, age
                    // is 7,200,000 and the playlist is fresh; a timestamp in the future gives a
                    // negative age and is STALE whenever maxAge is positive.
                    if(maxAge <= 0L
                            || age >= 0L && age <= maxAge) {
                        result = new Playlist(store, this);
                        setStatus(LoadStatus.FRESH);
                        // The new playlist is handed to AudioService.retainPlaylist before the
                        // caller broadcasts it.
                        AudioService.retainPlaylist(result);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                }
            } catch(FileNotFoundException fnf) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status last committed by setStatus; with no stored key it returns UNKNOWN, and a
     * stored name that matches no LoadStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences sp;

        sp = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if(sp != null) {
            if(sp.contains("STATUS")) {
                result = LoadStatus.valueOf(sp.getString("STATUS", LoadStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Reads the static flag set in onCreate and cleared in onDestroy; the context argument is not
     * used.
     */
    static boolean isRunning(Context context) {
        return running;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that later SAVE and EXPAND jobs operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, skips writing and goes straight to
     * ERROR_SAVING with an error broadcast, as does an IOException from the store.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null
                && filename != null
                && !"".equals(filename)) {
            // Set before the write so onDestroy sees SAVING and leaves the store's state alone
            // while the file is written.
            setStatus(LoadStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if(store != null) {
                try {
                    store.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;  // *** EARLY-RETURN POINT ***
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached both for rejected arguments and for a failed write, since the success path
        // returns early.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Each change is written through to SharedPreferences at once, so readStatus in another
     * component sees the same value as the field.
     */
    private void setStatus(LoadStatus newStatus) {
        this.status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    private void writeStatus(String key, LoadStatus value) {
        SharedPreferences sp;
        SharedPreferences.Editor spe;

        sp = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if(sp != null) {
            spe = sp.edit();
            if(spe != null) {
                spe.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows is sent.
                spe.commit();
            }
        }
    }
    private void broadcastError(String filename, String playlistId) {
        Intent intent;
        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the current status field, so callers must call setStatus before this to report the
        // right reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Like the helpers below it, this reads the persisted status, not the field, so it works from
     * a static context while the service is stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING
                || status == LoadStatus.EXPANDING;
    }
    /**
     * Passes for SAVING or EXPANDING, either of which can lead to a write, since an expand may be
     * followed by a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING
                || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, which the framework calls on the main thread.
        running = true;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A store is marked cancelled only while it is PENDING or RUNNING and no save is under
        // way, so a save in progress is allowed to finish.
        if(status != LoadStatus.SAVING) {
            if(store != null) {
                if(store.state == Playlist.PlaylistStore.LoadState.PENDING
                        || store.state == Playlist.PlaylistStore.LoadState.RUNNING) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
            }
        }
        // An expander that is PENDING or RUNNING is cancelled whatever the status; the worker then
        // sees isCancelled and reports CANCELLED_EXPANDING.
        if(expander != null) {
            if(expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                    || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
                expander.cancel();
            }
        }
        running = false;
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; every branch ends by setting a status and
     * sending exactly one result broadcast, except where an expand is followed by a save, which
     * adds the save's own result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        Intent broadcast;
        if(intent != null) {
            action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // Stored before any work so that isLoading reports true during the read.
                setStatus(LoadStatus.LOADING);
                // With the extra omitted, the max age below defaults to one day.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default is one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if(filename == null
                        || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    // *** BROADCAST ERROR ******************************************************************************************************
                    broadcastError(filename, null);
                    return;  // *** EARLY-RETURN POINT ***
                }
                Playlist loaded = loadPlaylist(filename, maxAge);
                // Checked after the read: a cancel request, a cancelled store, or a cancelled
                // expander all override any loaded result.
                if(cancelled
                        || (store != null
                            && store.isCancelled())
                        || (expander != null
                            && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    // *** BROADCAST ERROR ******************************************************************************************************
                    broadcastError(filename, null);
                    return;  // *** EARLY-RETURN POINT ***
                }
                if(loaded != null) {
                    if(loaded != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the current one before receivers hear of it,
                        // so a receiver that calls getCurrentPlaylist gets the new one.
                        currentPlaylist = loaded;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    return;  // *** EARLY-RETURN POINT ***
                }
                // *** BROADCAST NOT LOADED *****************************************************************************************************
                broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Holds the reason set by loadPlaylist: NOT_FOUND, STALE, ERROR_LOADING, or
                // LOADING when the store failed.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            } else if(ACTION_EXPAND.equals(action)) {
                // Works on the static current playlist; the caller must have loaded or set one, or
                // the job fails with ERROR_EXPANDING.
                setStatus(LoadStatus.EXPANDING);
                String playlistId;
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding;
                Resources resources;
                String[] files, titles, descriptions, trackTypes;

                if(playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    // *** BROADCAST ERROR ******************************************************************************************************
                    broadcastError(null, null);
                    return;  // *** EARLY-RETURN POINT ***
                }
                playlistId = playlist.id;
                // All four resource ids must be supplied: 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving; a missing (null) filename still passes this
                // test, after which savePlaylist rejects it with ERROR_SAVING after the EXPANDED
                // broadcast.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if(cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    // *** BROADCAST ERROR ******************************************************************************************************
                    broadcastError(null, playlist.id);
                    return;  // *** EARLY-RETURN POINT ***
                } else if(playlist != null) {
                    resources = getResources();
                    if(resources != null) {
                        // The expander takes the source playlist's id and name, and the four
                        // copied fields below carry its flags, metadata, attributes and settings
                        // over to the expanded result.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if(expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            expander.flags = playlist.flags;
                            expander.metadata = playlist.metadata;
                            expander.attributes = playlist.attributes;
                            expander.settings = playlist.settings;
                            // The four resource arrays are passed in the order files, titles,
                            // descriptions, track types, and complete() yields the new Playlist.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).complete();
                        }
                    }
                }
                if(expander != null
                        && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    // *** BROADCAST ERROR ******************************************************************************************************
                    broadcastError(null, playlistId);
                    return;  // *** EARLY-RETURN POINT ***
                }
                // On success the old playlist is released in AudioService and the expanded one
                // replaces it as current before the broadcast.
                if(expandedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    AudioService.releasePlaylist(playlist);
                    if(expandedPlaylist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // The save follows the EXPANDED broadcast, so receivers see EXPANDED first and
                    // then SAVED or an error for the file.
                    if(saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;  // *** EARLY-RETURN POINT ***
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and then reads the current playlist, which may be
                // null when no load or expand has run.
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    /**
     * Called on the main thread for every start request before the intent joins the worker queue,
     * so a cancel takes effect while an earlier job is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if(intent != null) {
            action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // The worker reads this flag after a load or before an expand; marking the store
                // CANCELLED and cancelling the expander reach a job already in progress.
                cancelled = true;
                if(store != null) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any pending or running
                // store and expander again and clears the running flag.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
