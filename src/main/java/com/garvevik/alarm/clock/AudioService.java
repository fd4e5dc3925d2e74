/*
 * Every playback command (restart, skip, rewind, loadUrl) ends in play(), which releases the
 * previous MediaPlayer, announces the track change and prepares a new player asynchronously. Each
 * state change goes through setPlayerState, which starts, pauses or releases the player and takes
 * or drops audio focus; updatePlaybackState then broadcasts the new state. onCompletion picks what
 * plays next from the repeat mode and playlist. Errors from the player or from setup stop playback
 * and broadcast a message. Subclasses supply action names, notification types, focus requests and
 * playback callbacks.
 */
package com.garvevik.alarm.clock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the sounds of a playlist with a MediaPlayer, one at a time. The screen follows it through
 * local broadcasts; a foreground notification shows the playing title until playback stops.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlayerState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NoFocus, NoFocusCanDuck, Focused }

    /**
     * Controls of a media source played beside the sounds, such as an audio ad.
     */
    interface MediaControls {
        enum Capability { SEEK_TO }

        boolean supports(Capability capability);

        void seekTo(int positionMillis);
    }

    /**
     * Asks the AudioManager for focus and hands focus changes to the service.
     */
    final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

        /**
         * Obtained through the outer service's getSystemService when the helper is built, so the
         * helper can only be created once the service has a context, as onCreate does.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        /**
         * This overload uses the AudioFocusRequest API of Android O and later. The int overload
         * uses the older stream-based call, with this helper as listener. Both report true only on
         * AUDIOFOCUS_REQUEST_GRANTED.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            onFocusChange(focusChange);
        }
    }

    private static final String EXTRA_PREFIX = "com.garvevik.alarm.clock.extra.";
    private static final String BROADCAST_PREFIX = "com.garvevik.alarm.clock.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * A playlist handed out by the playlist manager, kept until a newer one replaces it.
     */
    private static Playlist retainedPlaylist;

    /**
     * Bound to the main looper, so position updates run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    MediaPlayer player;
    /**
     * play sets Preparing right before prepareAsync. setPlayerState leaves the player untouched
     * for that state.
     */
    PlayerState playerState = PlayerState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper audioFocusHelper;
    /**
     * Set only where an audio-ad SDK plays beside the sounds; this app has none.
     */
    MediaControls adManager;
    int playerType;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True by default, so a finished sound goes on to the next one even with repeat OFF.
     */
    private boolean keepPlaying = true;
    /**
     * Set only when a focus loss pauses playback, so a later AUDIOFOCUS_GAIN resumes those pauses
     * and not ones the user made.
     */
    private boolean pausedForFocus;
    /**
     * Read only when no playlist is set; once one is, the playlist's own repeatMode is used.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * Broadcasts the position about once a second while playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once the state leaves Playing, and releasePlayer also
            // cancels it.
            if (playerState == PlayerState.Playing && player != null) {
                int position = player.getCurrentPosition();
                Intent intent = broadcastIntent("POSITION_CHANGED");
                intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
                broadcaster.sendBroadcast(intent);
                onTrackTimeUpdate(currentItem.uri, position);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    protected abstract void onSourceChanged(String uri);

    protected abstract void onTrackTimeUpdate(String uri, long ms);

    abstract int getForegroundType();

    /**
     * Also the id of the service's notification.
     */
    abstract int getServiceType();

    protected abstract void onPlaybackStarted();

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackCompleted();

    abstract void requestAudioFocus();

    abstract AudioFocusRequest buildAudioFocusRequest();

    abstract void abandonAudioFocus();

    /**
     * retainedPlaylist is static, so the reference outlives any service instance.
     */
    static void retainPlaylist(Playlist playlist) {
        retainedPlaylist = playlist;
    }

    static void releasePlaylist(Playlist playlist) {
        // Compares by identity, so releasing an older playlist cannot drop a newer one retained
        // after it.
        if (retainedPlaylist == playlist) {
            retainedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper();
        // On Android O and later the channel must exist before a notification on CHANNEL_ID can
        // show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player and audio focus and removes the notification when the service goes
        // away.
        stop();
        super.onDestroy();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setKeepPlaying(boolean keepPlaying) {
        this.keepPlaying = keepPlaying;
    }

    /**
     * The playlist's mode, which the screen and setRepeatMode keep in step with its setting.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return playerState != PlayerState.Stopped && currentItem != null && currentItem.isRemote();
    }

    /**
     * Milliseconds into the sound, or -1 when nothing is playing or paused.
     */
    public int getCurrentPosition() {
        // Returns -1 here, while getDuration gives 0. Both query the player only in Playing or
        // Paused, never while it is preparing.
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return player != null && (isPlaying() || isPaused()) ? player.getDuration() : 0;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return currentItem != null ? getTrackTitle() : getString(R.string.no_track);
    }

    String getTrackTitle() {
        // Falls back to the address when the title is null or empty. Callers must make sure
        // currentItem is not null.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public int getQueueState() {
        return playlist != null ? playlist.queueState : 0;
    }

    public void resetPlayer() {
        // stop keeps currentItem. Clearing it here makes hasCurrentTrack false and makes the
        // now-playing text fall back to no_track.
        stop();
        currentItem = null;
    }

    /**
     * Plays the playlist item at TRACK_INDEX (the current one without it). A paused sound that is
     * asked for again resumes.
     */
    void restart(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Without TRACK_INDEX, the playlist's current index is used. An invalid index, such as 7
        // in a three-item list, falls back to 0.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        playlist.setCurrentIndex(index);
        // Resuming keeps the prepared player and its position instead of reopening the sound.
        if (isPaused() && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            setPlayerState(PlayerState.Playing);
            updatePlaybackState();
        } else {
            play(playlist.getItem(index));
        }
    }

    void loadUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            play(new AudioItem(url, intent.getStringExtra(EXTRA_PREFIX + "TITLE"), null, AudioItem.TrackType.REMOTE));
        }
    }

    /**
     * With abandonFocus the audio focus goes too, so regaining it does not resume.
     */
    void pause(boolean abandonFocus) {
        // Pausing when not playing changes nothing, but the focus handling below still runs.
        if (isPlaying()) {
            setPlayerState(PlayerState.Paused);
            updatePlaybackState();
        }
        if (abandonFocus) {
            // A deliberate pause clears pausedForFocus, so regaining focus later does not restart
            // playback.
            pausedForFocus = false;
            abandonAudioFocus();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            setPlayerState(PlayerState.Playing);
            updatePlaybackState();
        }
    }

    void stop() {
        setPlayerState(PlayerState.Stopped);
        updatePlaybackState();
    }

    void skip() {
        if (playlist != null && playlist.next(Playlist.ChangeReason.MANUAL)) {
            play(playlist.getCurrentItem());
        } else {
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    void rewind() {
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            play(playlist.getCurrentItem());
        } else {
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /**
     * Opens the item (an asset under the playlist folder, or a remote address) and prepares it;
     * onPrepared starts it.
     */
    private void play(AudioItem item) {
        // Releasing first also cancels the position loop, so the old player never reports against
        // the new item.
        releasePlayer();
        currentItem = item;
        broadcaster.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        broadcaster.sendBroadcast(broadcastIntent("NOW_PLAYING_TEXT_CHANGED"));
        onSourceChanged(item.uri);
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset addresses are relative to the playlist folder: folder "sounds" and uri
                // "bell.mp3" open "sounds/bell.mp3". With no folder, or an empty one, the uri is
                // used as it is.
                String folder = playlist != null ? playlist.folder : null;
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                // The descriptor is closed once setDataSource has returned.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // The state is set and broadcast before prepareAsync, so the screen shows Preparing
            // until the player is ready.
            setPlayerState(PlayerState.Preparing);
            updatePlaybackState();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void fail() {
        // Relies on currentItem being set, which play has done before any failure can reach here.
        String message = getString(R.string.error_unable_to_play, getTrackTitle());
        stop();
        broadcastError(message);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * One track repeats the sound; all tracks (or keepPlaying) go on to the next, wrapping only
     * for all tracks; otherwise playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        Playlist.RepeatMode repeat = getRepeatMode();
        // Replays by reopening the same item through play rather than by seeking.
        if (repeat == Playlist.RepeatMode.ONE_TRACK) {
            play(currentItem);
        } else if ((repeat == Playlist.RepeatMode.ALL_TRACKS || keepPlaying) && playlist != null
                && playlist.next(Playlist.ChangeReason.COMPLETED)) {
            // COMPLETED tells the playlist that a finished sound caused the change. When next
            // returns false, the else branch stops playback.
            play(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /**
     * Starts, pauses or releases the player for the new state.
     */
    void setPlayerState(PlayerState state) {
        playerState = state;
        switch (state) {
            case Playing:
                // Requires a non-null player. Removing the callback before posting keeps a single
                // position loop, even when Playing is entered twice.
                requestAudioFocus();
                player.start();
                handler.removeCallbacks(positionUpdater);
                handler.post(positionUpdater);
                onPlaybackStarted();
                break;
            case Paused:
                player.pause();
                onPlaybackPaused();
                break;
            case Stopped:
                releasePlayer();
                abandonAudioFocus();
                // true also removes the notification along with the foreground status.
                stopForeground(true);
                onPlaybackStopped();
                break;
            default:
                break;
        }
    }

    /**
     * Tells the screen the player's state.
     */
    void updatePlaybackState() {
        Intent intent = broadcastIntent("STATE_CHANGED");
        // The state is sent as its enum name, such as "Paused", with playerType alongside.
        intent.putExtra(EXTRA_PREFIX + "STATE", playerState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Shows the text in the service's foreground notification.
     */
    void updateNotification(String text) {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
        // Android Q added the overload that takes a foreground service type. Earlier versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(getServiceType(), notification, getForegroundType());
        } else {
            startForeground(getServiceType(), notification);
        }
    }

    /**
     * A transient loss with ducking lowers the volume; any other loss pauses until focus comes
     * back.
     */
    void onFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = FocusState.Focused;
            if (player != null) {
                player.setVolume(1.0f, 1.0f);
            }
            // Volume returns to full on every gain, but only a pause caused by a focus loss
            // resumes.
            if (pausedForFocus && isPaused()) {
                pausedForFocus = false;
                setPlayerState(PlayerState.Playing);
                updatePlaybackState();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            focusState = FocusState.NoFocusCanDuck;
            if (player != null) {
                // Ducks to 20% of full volume until focus comes back.
                player.setVolume(0.2f, 0.2f);
            }
        } else {
            focusState = FocusState.NoFocus;
            if (isPlaying()) {
                // pause(false) keeps the focus request so the system can hand focus back. The flag
                // is set afterwards because pause leaves it untouched when it does not abandon
                // focus.
                pause(false);
                pausedForFocus = true;
            }
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastError(String message) {
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }
}
