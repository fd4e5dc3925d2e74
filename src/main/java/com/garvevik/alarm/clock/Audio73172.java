package com.garvevik.alarm.clock;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ObjectsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio73172 extends AndromoActivity implements View.OnClickListener, TrackAdapter.ItemClickListener, TrackAdapter.ContextMenuListener {

  /**
   * Shared by every instance of the screen; isParentReachable uses it to ask whether the
   * "material" theme is active.
   */
  private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
  
  private static boolean enabled = true;
  /**
   * Group ids for context-menu entries. onContextItemSelected switches on the group id, while the
   * item id carries the playlist position, so two entries for the same row differ only in group.
   * The ringtone, notification and alarm groups are 1, 2 and 3, which are also the sound-type
   * codes passed to setSoundWithPermission.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_ENQUEUE = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_REMOVE_ALL = 18;
  private static final int MENU_GROUP_CACHE_PLAY = 11;
  private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
  private static final int MENU_GROUP_CACHE_CANCEL = 13;
  private static final int MENU_GROUP_CACHE_REMOVE = 19;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  /**
   * Position of this class in the activity_000_classes array, found in onCreate; -1 when the class
   * is not listed. It is passed to ScreenTitles.get to build fallback share text.
   */
  int activityIndex = -1;
  
  /**
   * A sound request held across the permission dialogs: the type is 1 for ringtone, 2 for
   * notification and 3 for alarm, and -1 in both fields means nothing is pending. The type is also
   * used as the runtime-permission request code, so onRequestPermissionsResult can tell which
   * sound type was asked for.
   */
  private int pendingType = -1;
  private int pendingPosition = -1;
  
  /**
   * Ids for the legacy managed dialogs: onCreateDialog builds each one and onPrepareDialog fills
   * it or starts its work each time showDialog is called.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  
  private PlayerType playerType = PlayerType.STREAM;

  private Toast toast = null;
  private int swatchPrimary = -536870913;
  private int swatchAccent = -536870913;
  /**
   * serviceBound becomes true in onServiceConnected; serviceBindRequested is set before
   * bindService, so a second onStart does not bind again while a connection is still pending.
   * onStop unbinds if either flag is set and then clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  
  /**
   * Switches for the context-menu entries. With shareAllowed false the share entry is never added
   * and the MENU_GROUP_SHARE branch does nothing.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = false;
  private CacheSyncTask cacheSyncTask;
  
  /**
   * When false, onCreateOptionsMenu removes the share action from the toolbar.
   */
  private boolean shareVisible = false;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Inflated in onCreateDialog for the track-info dialog; onPrepareDialog and onSaveInstanceState
   * search it for the section views and the scroll view.
   */
  private View trackInfoView;
  /**
   * Text shown in the track-info dialog. It is filled by showTrackInfo or by the TrackInfoTask
   * listener, read by onPrepareDialog, and saved under the "TrackInfo…" keys so that the dialog
   * content survives recreation of the activity.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoDescription;
  String trackInfoShoutcast;
  /**
   * Item whose details are being looked up; non-null means a lookup is pending. It is saved as a
   * parcelable, and when onCreate finds it restored it treats the track info as being restored.
   */
  AudioItem gettingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared against a stream URI by isNewBadHtml to decide whether a live stream's metadata is
   * fetched; it is saved and restored under the key "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True while the track-info dialog should be visible; the dialog's OK button and cancel clear
   * it, and onCreate reads the saved value.
   */
  boolean showingTrackInfo;

  private Playlist playlist;
  private CacheListener playlistLoader;
  /**
   * True when the playlist is handled by Audio73172_PlaylistManager (loaded from and saved to
   * JSON, expanded in the service) rather than built directly from resources; onStop saves and
   * onRestart reloads only in that case.
   */
  private boolean playlistExpandable;
  private boolean autoPlayOnStart;
  /**
   * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is torn down for a
   * configuration change, and reset in onPause. onDestroy and onUserLeaveHint stop playback only
   * while it is false, so a rotation does not cut the audio.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh-spinner state. startRefreshAnimation can run before the options menu exists; it then
   * only sets startProgressWhenReady, and onCreateOptionsMenu starts the spinner once
   * refreshMenuItem is found. refreshActionNeeded decides whether the refresh action stays in the
   * menu at all.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  private boolean refreshActionNeeded;
  private int toolbarColor;
  
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  /**
   * Last error or status line put into the title view; it is saved and shown again in onCreate
   * after recreation.
   */
  private String statusText;
  
  private boolean blinkState = false;
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate. onPause compares it with the current rotation to tell a
   * user leaving the screen from a rotation.
   */
  private int initialRotation = -1;
  /**
   * Track index from the "AutoPlayTrack" intent extra, -1 when absent. It is used once, either
   * when the service connects or in refreshList, and then reset to -1.
   */
  private int autoPlayTrack = -1;

  // Toggles the visibility of the current time text on every tick
  private Ticker blinkTask = new Ticker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        // blinkState starts false, so the first tick hides the time and the second shows it again;
        // the state flips only while the view exists.
        if (blinkState) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkState = !blinkState;
      }
    }
  });

  /**
   * Copies the service's playback position into the seek bar and time text, then posts itself
   * again on the seek bar after 1000 ms while the service is playing. Once playback stops it stops
   * re-posting and must be posted again to resume; nothing happens while the service or the seek
   * bar is null.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // A position of -1 is still written to the bar, but the text shows "0:00" instead of a
          // formatted -1.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Audio73172.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds the share text for one item, wrapped in the listening_to string. With a title, any
   * non-empty album, artist and year go in parentheses in that order, separated by commas; without
   * a title the URI is used instead, and a null item or an empty URI gives an empty description
   * that is still formatted.
   */
  private String describeItem(AudioItem item) {
    String desc = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Example: title "Bell", empty album, artist "Ann", year "1999" gives "Bell (Ann, 1999)";
        // with only a year it gives "Bell (1999)"; with none of the three it is just "Bell".
        if (hasAlbum || hasArtist || hasYear) {
          desc = title + " (";
          if (hasAlbum) {
            desc += album;
            if (hasArtist) {
              desc += ", " + artist;
            }
            if (hasYear) {
              desc += ", " + year;
            }
          } else {
            if (hasArtist) {
              desc += artist;
              if (hasYear) {
                desc += ", " + year;
              }
            } else if (hasYear) {
              desc += year;
            }
          }
          desc += ")";
        } else {
          desc = title;
        }
        if (item.isRemote()) {
          if (desc.length() > 0) {
            desc += " ";
          }
          desc += item.uri;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          desc = item.uri;
        } else {
          desc = "";
        }
      }
    }
    return getString(R.string.listening_to, desc);
  }
  
  /**
   * Second step of setting a sound, reached only after write-settings access is available. Without
   * storage permission it asks for it, first through a rationale dialog when the system says one
   * should be shown, and the answer arrives in onRequestPermissionsResult; with the permission it
   * maps type 1, 2 or 3 to a RingtoneManager type, calls setAsRingtoneOrSound and clears the
   * pending request. Other types are ignored but still clear it.
   */
  private void setSoundWithPermission(int type, int position) {
    pendingType = type;
    pendingPosition = position;
    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is pendingType (1 to 3), which onRequestPermissionsResult maps
                // back to the sound type; pendingPosition stays set until that result arrives.
                ActivityCompat.requestPermissions(Audio73172.this,
                                                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  pendingType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                // Cancel, or any button other than OK, drops the pending request, so a later
                // result cannot act on a stale position.
                pendingType = -1;
                pendingPosition = -1;
                break;
              default:
                pendingType = -1;
                pendingPosition = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingPosition = -1;
          }
        };
        showPermissionDialog(getString(R.string.file_save_permission_request), ocl, cl);
      } else {
        // No rationale needed: request straight away with the type as request code; pending fields
        // stay set for the result callback.
        ActivityCompat.requestPermissions(this,
                                          new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          type);
      }
    } else {
      switch (type) {
        case 1:
          setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingType = -1;
      pendingPosition = -1;
    }
  }
  
  /**
   * Asks Audio73172_PlaylistManager to load the saved playlist JSON, passing how old the saved
   * file may be. The reply comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
   * receiver falls back to expandPlaylist on the second.
   */
  private void loadPlaylist(long maxAgeMillis) {
    String fileName = "Audio73172_playlist.json";
    
    Intent intent = new Intent("com.garvevik.alarm.clock.Audio73172.PlaylistManager.action.LOAD", null, this,
            Audio73172_PlaylistManager.class);
    intent.putExtra("com.garvevik.alarm.clock.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.garvevik.alarm.clock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Runs when the playback service binds. If the service already holds a non-empty playlist that
   * isSameAs ours, the activity adopts the service's instance, keeping its current index and
   * state, and points the adapter at it; if the service has none or an empty one, it gets ours. A
   * different non-empty service playlist is left in place. Pending auto-play runs afterwards.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is expected to be LocalBinder; its service field holds a reference whose get()
      // yields the running service instance.
      LocalBinder binder = (LocalBinder) service;
      audioService = (AudioService) binder.service.get();
      serviceBound = true;
      if (playlist != null && audioService != null) {
        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null && svcPlaylist.size() != 0) {
          if (playlist.isSameAs(svcPlaylist)) {
            playlist = svcPlaylist;
            audioService.playerType = 1;
            audioService.setKeepPlaying(false);
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(svcPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setKeepPlaying(false);
        }
        
        // An explicit autoPlayTrack wins over autoPlayOnStart; both are cleared so auto-play
        // happens at most once per request.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
          playTrack(0);
          autoPlayOnStart = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };
  
  /**
   * Handles the transport buttons and the repeat indicator. Play, pause and stop are sent to the
   * service as start-service intents; prev and next go to the service only when this screen's
   * playlist is the one it is playing, and otherwise just move the local cursor and redraw the
   * list. Clicks arriving before the service is bound do nothing for play, pause and stop.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int viewId = v.getId();

      if (viewId == R.id.play) {
        
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // The current index is sent with the play request, or 0 when there is no playlist, so
          // the service starts at the selected row.
          int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.garvevik.alarm.clock.extra.TRACK_INDEX", index);
          intent.putExtra("com.garvevik.alarm.clock.extra.PLAYER_TYPE", 1);
          startService(intent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        
        // Service already playing this playlist: let it rewind so its state and the notifications
        // stay in step.
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.ChangeReason.MANUAL);
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {

        Playlist.ShuffleMode shuffle = getShuffleMode();
        if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffle = Playlist.ShuffleMode.SHUFFLE;
          getString(R.string.audio_shuffle_is_on);
        } else {
          shuffle = Playlist.ShuffleMode.SEQUENTIAL;
          getString(R.string.audio_shuffle_is_off);
        }
      } else if (viewId == R.id.indicator_repeat) {

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and each step shows its own
        // message through setRepeatMode.
        Playlist.RepeatMode repeat = getRepeatMode();
        switch (repeat) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }
  
  /**
   * Runs when the cache service binds. It makes "audio_cache.dat" the shared cache file: with no
   * cache map it selects that file with false; with a map but no current file name it selects it
   * with true; with a different file open it saves and closes that one before selecting. It then
   * merges this screen's own cache file into the shared one unless AudioCacheService.isNotFound
   * reports it or it is already current.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      LocalBinder binder = (LocalBinder) service;
      cacheService = (AudioCacheService) binder.service.get();
      cacheServiceBound = true;

      String cacheFileName = "audio_cache.dat";
      if (cacheFileName.length() > 0) {
        if (cacheService.cacheMap != null) {
          if (!cacheFileName.equals(cacheService.currentFileName)) {
            if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
              cacheService.selectCache(cacheFileName, true);
            } else {
              cacheService.saveCache(cacheService.currentFileName);
              cacheService.closeCache(cacheService.currentFileName);
              cacheService.selectCache(cacheFileName, false);
            }
          }
        } else {
          cacheService.selectCache(cacheFileName, false);
        }
      }

      // Merge this activity's own cache file into the shared one
      String mergeFileName = "Audio73172_cache.dat";
      if (mergeFileName.length() > 0 && !AudioCacheService.isNotFound(cacheService, mergeFileName)
              && !mergeFileName.equals(cacheService.currentFileName)) {
        // AudioCacheLoader is started from the cache service's context with MERGE_AND_DELETE, so
        // the merged file's entries go into the selected cache.
        Intent intent = new Intent(cacheService, AudioCacheLoader.class);
        intent.putExtra("com.garvevik.alarm.clock.extra.FILENAME", mergeFileName);
        intent.putExtra("com.garvevik.alarm.clock.extra.MERGE_AND_DELETE", true);
        cacheService.startService(intent);
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Dropping playlistLoader with the connection means it is not used after the service goes
      // away.
      cacheServiceBound = false;
      playlistLoader = null;
    }
  };
  
  /**
   * Reacts to playback broadcasts only while this screen's playlist is the one in the service,
   * which also guarantees audioService is non-null below. State changes redraw the list, position
   * changes move the seek bar and time text, errors go to the title line, and the now-playing and
   * track-changed broadcasts are accepted but change nothing.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistActive()) {
        return;
      }
      if ("com.garvevik.alarm.clock.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.garvevik.alarm.clock.extra.STATE");
        intent.getIntExtra("com.garvevik.alarm.clock.extra.PLAYER_TYPE", 0);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.garvevik.alarm.clock.broadcast.POSITION_CHANGED".equals(action)) {
        // onStop clears seekBar, so the view is looked up again on the first broadcast after a
        // restart.
        if (seekBar == null) {
          seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
          // The maximum is reset from the service's duration on every position update, so a track
          // change also rescales the bar.
          seekBar.setMax(audioService.getDuration());
          int seekPos = intent.getIntExtra("com.garvevik.alarm.clock.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            String timeString = TimeFormatter.format(seekPos);
            currentTimeView.setText(timeString);
          }
        }
      } else if ("com.garvevik.alarm.clock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Nothing to update
      } else if ("com.garvevik.alarm.clock.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to update
      } else if ("com.garvevik.alarm.clock.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.garvevik.alarm.clock.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          showStatusText(errorMessage);
        }
      }
    }
  }
  
  /**
   * Displays details for a live-stream item from ShoutcastInfo results. It clears the lookup state
   * at once, then posts the dialog work to the Handler created with the activity on the main
   * thread, since the listener may call it from elsewhere. Artist, album and year are blanked, so
   * only the title, metadata and description sections can show.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // Identity comparison: only the instance returned by empty(), or null, counts as "no
          // metadata"; then the title is the item title alone and the metadata section stays
          // empty.
          if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String lineSeparator = System.getProperty("line.separator");

            String trackTitle = info.getSongTitle();
            // A song title from the stream is shown under the station title after a blank line,
            // e.g. "Radio One", empty line, "Song A".
            if (trackTitle.length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // Metadata lines in order: online or offline, current listeners against the limit,
            // peak, maximum, bitrate, one per line with the platform line separator.
            trackInfoShoutcast = getString(info.online == 0 ? R.string.metadata_status_offline
                        : R.string.metadata_status_online)
                    + lineSeparator + getString(R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.listenerLimit) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
          }
          
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          
          showDialog(DIALOG_TRACK_INFO);
          
          isNewBadHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * Sets up the list, finds this screen's index, restores track-info and status state, reads the
   * auto-play extra, and then gets the playlist by one of three routes: load from the manager,
   * build from resources, or wait for a manager that is already running. It ends by loading an ad
   * and recording the display rotation.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio73172_activity_title);
    
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    // Finds this screen's position in activity_000_classes, whose entries are class names relative
    // to the package. The entry "Audio73172" matches com.garvevik.alarm.clock.Audio73172. Stays
    // -1 when not listed.
    if (activityIndex == -1) {
      String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
      String className = getClass().getName();
      String packageName = getPackageName() + ".";
      int nextIndex = 0;
      int currentIndex = -1;
      for (String nextClass : activityClassNames) {
        if (className.equals(packageName + nextClass)) {
          currentIndex = nextIndex;
          break;
        }
        nextIndex++;
      }
      activityIndex = currentIndex;
    }  
    
    // The track info counts as being restored when the dialog was showing or a lookup was pending;
    // it then affects the age limit passed to loadPlaylist below.
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Only a non-null saved status is shown again; the title view is looked up lazily by
      // showStatusText.
      if (statusText != null) {
        showStatusText(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayOnStart = false;
    
    // The manager is idle: an expandable playlist is loaded from its saved JSON, otherwise the
    // playlist is built directly from the track resources and shown. When the manager is already
    // running, its broadcasts will deliver the playlist, so only the flags and the spinner are set
    // here.
    if (!Audio73172_PlaylistManager.isRunning(this)) {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
          refreshActionNeeded = true;
          // Example: a fresh start passes DateUtils.DAY_IN_MILLIS (86 400 000 ms); if the
          // track-info dialog was open or a lookup was pending, 0 is passed instead.
          long ageLimit = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
          loadPlaylist(ageLimit);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same id, source type and owner class as the builder in expandPlaylist, so a playlist
        // made either way carries the same identity fields.
        builder.id = "Audio73172/playlist_0";
        builder.expandState = Playlist.PlaylistExpander.ExpandState.NOT_EXPANDABLE;
        Resources res = getResources();
        builder.setTracks(res.getStringArray(R.array.Audio73172_track_files),
                res.getStringArray(R.array.Audio73172_track_titles),
                res.getStringArray(R.array.Audio73172_track_descriptions),
                res.getStringArray(R.array.Audio73172_track_types));
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        // Only on a fresh start are the flags recomputed; after recreation the saved
        // NeedRefreshAction and PlaylistIsExpandable values are kept.
        refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this);
      }
      if (Audio73172_PlaylistManager.isExpanding(this)) {
        // Expanding the playlist
        startRefreshAnimation();
      }
    }
    // Volume keys adjust the music stream while this screen is in front, even when nothing is
    // playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    refreshAd();

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display d = wm.getDefaultDisplay();
    // Rotation is recorded only when a default display is available; otherwise it stays -1.
    if (d != null) {
      initialRotation = d.getRotation();
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio73172_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Returns the same array that onCreate searches to find activityIndex.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  private static String getAnalyticsEventName() {
    return "Soundboard".toLowerCase() + "_event";
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Whether the parent screen can be reached depends only on the active theme being "material".
    return themeHelper.isTheme(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * For the track-info dialog, copies the stored strings into the inflated view and shows each of
   * the artist, album, year, metadata and description sections, with heading and divider, only
   * when its text is non-empty; otherwise the section is GONE. For the progress dialog, preparing
   * it starts the lookup for gettingTrackInfoItem: live streams by metadata fetch, assets by
   * AssetTrackInfoTask on the asset's file descriptor, anything else by UrlTrackInfoTask.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
              if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                titleText.setText(trackInfoTitle);
              } else {
                // A null or empty title shows the track_has_no_title string rather than a blank
                // line.
                titleText.setText(getString(R.string.track_has_no_title));
              }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
              }
              if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
              }
            } else {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
              }
              if (artistText != null) {
                artistText.setVisibility(View.GONE);
              }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
              }
              if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
              }
            } else {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
              }
              if (albumText != null) {
                albumText.setVisibility(View.GONE);
              }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
              }
              if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
              }
            } else {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
              }
              if (yearText != null) {
                yearText.setVisibility(View.GONE);
              }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
              }
              if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
              }
            } else {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
              }
              if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
              }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
              }
              if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  // Scrolling is posted so it runs after the dialog's layout pass; before layout
                  // the scroll view has no content height and scrollTo would have no effect.
                  scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
              }
              if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      case DIALOG_GETTING_TRACK_INFO:
        final AudioItem item = gettingTrackInfoItem;
        if (item != null) {
          // Live streams: when isNewBadHtml is false (null URI, or the URI equals lastBadHtml) the
          // dialog opens at once with empty metadata; otherwise a ShoutcastInfoTask fetches it and
          // its callback calls showTrackInfo.
          if (item.trackType.isLiveStream()) {
            if (!isNewBadHtml(item.uri)) {
              showTrackInfo(item, ShoutcastInfo.empty());
            } else {
              gettingTrackInfoItem = item;
              ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                @Override
                public void onShoutcastInfo(ShoutcastInfo info) {
                  showTrackInfo(item, info);
                }
              });
              trackInfoTask = shoutcastTask;
              shoutcastTask.execute(item.uri);
            }
          } else {
            gettingTrackInfoItem = item;
            // Shared by the asset and URL tasks: it closes the progress dialog, falls back to the
            // item's own title when the task found none, clears the metadata section and opens the
            // track-info dialog at the top.
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(String title, String album, String artist, String year) {
                trackInfoTask = null;
                gettingTrackInfoItem = null;
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                trackInfoAlbum = album;
                trackInfoArtist = artist;
                trackInfoYear = year;
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
              }
            };
            // Asset path example: folder "sounds" and URI "bell.mp3" give "sounds/bell.mp3"; a
            // null or empty folder leaves just "bell.mp3". openFd throws IOException when the
            // asset cannot be opened this way, and the handler then clears the lookup and closes
            // the progress dialog.
            if (item.isAsset()) {
              AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
              trackInfoTask = assetTask;
              try {
                String fileName = item.uri;
                String folder = playlist.folder;
                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                assetTask.execute(getAssets().openFd(path));
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                gettingTrackInfoItem = null;
                if (handler != null) {
                  // The dismissal is posted so it runs after the current onPrepareDialog call for
                  // that same dialog has returned.
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                  });
                }
              }
            } else {
              UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
              trackInfoTask = urlTask;
              urlTask.execute(item.uri);
            }
          }
        } else {
          // No item to look up: the progress dialog is closed on the next message-loop turn.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }
        break;
    }
  }
  
  /**
   * True only for a non-null URL that differs from lastBadHtml; a null URL gives false.
   */
  private boolean isNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }
  
  /**
   * Builds the two managed dialogs once; later showDialog calls reuse them and only
   * onPrepareDialog runs again. The track-info view is kept in trackInfoView so that
   * onPrepareDialog and onSaveInstanceState can reach its children.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog,
                                            int which) {
                    // OK and cancel both clear showingTrackInfo, so the next saved state records
                    // the dialog as closed and onCreate does not treat it as being restored.
                    showingTrackInfo = false;
                  }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling the progress dialog interrupts the running lookup and forgets the item; when
        // no task is set, nothing is removed.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  gettingTrackInfoItem = null;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              }
            });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    refreshAd();
  }
  
  /**
   * Loads an ad into contentAdLayout; it runs from onCreate and again when the base class reports
   * a delayed ad load.
   */
  private void refreshAd() {
    LinearLayout adContainer = findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adContainer);
  }

  /**
   * Stops playback unless the activity is being recreated for a configuration change, cancels any
   * track lookup with interruption, and drops the service reference before the base class finishes
   * teardown.
   */
  @Override
  public void onDestroy() {
    if (audioService != null && !retainingInstance && audioService.isPlaying()) {
      Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(intent);
    }
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }
  
  /**
   * Handles toolbar actions; the result is true when the action was handled here, and only
   * otherwise is the base class consulted, because of short-circuit evaluation. The repeat entries
   * count as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    int itemId = item.getItemId();
    if (itemId == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    } else if (itemId == R.id.refresh) {
      saveScrollPosition();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    } else if (itemId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (itemId == R.id.share) {
      String desc = "";
      // Share text prefers what the service is playing: its now-playing text unless it is the
      // no_track placeholder, plus the URI of a remote item. Without a current service track it
      // uses the local current row through describeItem, and with nothing at all it falls back to
      // the screen title.
      if (audioService != null && audioService.hasCurrentTrack()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0
                && !title.equals(getString(R.string.no_track))) {
          desc = getString(R.string.listening_to, title);
        }
        AudioItem svcItem = audioService.getCurrentItem();
        if (svcItem != null && svcItem.isRemote()) {
          if (desc.length() > 0) {
            desc += " ";
          }
          desc += svcItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          desc = describeItem(playlist.getCurrentItem());
      }
      if (desc.length() == 0) {
        String screenTitle = ScreenTitles.get(this, activityIndex);
        desc = getString(R.string.listening_to, screenTitle);
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");

      intent.putExtra(Intent.EXTRA_TEXT, desc);
      startActivity(intent);
    } else if (itemId == R.id.shuffle_mode_off) {
      handled = false;
    } else if (itemId == R.id.shuffle_mode_on) {
      handled = false;
    } else if (itemId == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        handled = false;
      }
    } else if (itemId == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        handled = false;
      }
    } else if (itemId == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        handled = false;
      }
    } else {
      handled = false;
    }
    return handled || super.onOptionsItemSelected(item);
  }
  
  /**
   * Applies a repeat mode to the service and the local playlist and stores its name under
   * REPEAT_MODE in the SoundBoardActivity preferences, where loadRepeatModePref reads it back. A
   * null or empty message, as from the options menu, shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    }
    if (playlist != null) {
      playlist.repeatMode = repeat;
    }
    SharedPreferences prefs = getSharedPreferences("com.garvevik.alarm.clock.SoundBoardActivity",
            MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeat.name());
        // commit writes synchronously, so a getRepeatMode call right after already sees the new
        // mode.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      if (message != null && message.length() > 0) {
        // One toast object is reused, so rapid taps replace its text rather than queueing several
        // toasts.
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  /**
   * Stops playback when the screen is left while playing, unless the display rotation differs from
   * the one recorded in onCreate. Example: created at rotation 0 and paused at rotation 0 stops
   * the audio; paused at rotation 1 during a turn keeps it playing. Then it saves the list
   * position and clears retainingInstance.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (audioService != null && audioService.isPlaying()) {
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
        int rotation = display.getRotation();
        if (initialRotation == rotation) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
    }
    saveScrollPosition();
    retainingInstance = false;
  }

  /**
   * Ticks the repeat submenu entry matching the current mode; any mode other than ONE_TRACK or
   * ALL_TRACKS ticks the OFF entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatSubMenu = repeatItem.getSubMenu();
      if (repeatSubMenu != null) {
        Playlist.RepeatMode repeat = getRepeatMode();
        int checkItemId = R.id.repeat_mode_off;
        switch (repeat) {
          case ONE_TRACK:
            checkItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem menuItem = repeatSubMenu.findItem(checkItemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onResume() {
    super.onResume();
    
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Inflates the soundboard menu, then keeps the share action only when shareVisible is set and
   * the refresh action only when refreshActionNeeded is set. Keeping refreshMenuItem lets a
   * spinner requested before the menu existed start now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
  MenuInflater inflater = getMenuInflater();
  inflater.inflate(R.menu.soundboard_list_options_menu, menu);

  if (shareVisible) {
    MenuItem item = menu.findItem(R.id.share);
    if (item != null) {
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
  } else {
    menu.removeItem(R.id.share);
  }

  if (refreshActionNeeded) {
    refreshMenuItem = menu.findItem(R.id.refresh);
    if (startProgressWhenReady) {
      startRefreshAnimation();
    }
  } else {
    refreshMenuItem = null;
    menu.removeItem(R.id.refresh);
  }
   
  return super.onCreateOptionsMenu(inflater, menu, false);
}

  /**
   * On returning to a stopped screen with a manager-handled playlist, refreshes ads and acts on
   * the manager's last status: EXPANDED runs the expansion again, SAVED reloads the file accepting
   * an age of up to one day, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      LoadStatus status = Audio73172_PlaylistManager.readStatus(this);
      if (status == LoadStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == LoadStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks the coming teardown as a configuration change; onDestroy then leaves playback running.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchType) {
    // A swatch colour of -1 is ignored and the previous toolbar colour kept.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
    }
  }

  /**
   * Writes the same keys that onCreate reads. The scroll offset is read live from the dialog only
   * while it is showing; otherwise no TrackInfoScrollY is written and onCreate defaults it to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    if (gettingTrackInfoItem != null) {
      state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    state.putString("LastBad7Html", lastBadHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          state.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    state.putBoolean("NeedRefreshAction", refreshActionNeeded);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }

  /**
   * Request codes 1, 2 and 3 are the sound types from setSoundWithPermission; a grant applies the
   * pending position with the matching RingtoneManager type. An empty grantResults array, as from
   * an interrupted request, is treated as a denial, and other codes go to the base class. The
   * pending request is cleared after every result.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode
                                        , String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission granted
          setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission granted
          setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission granted
          setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingType = -1;
    pendingPosition = -1;
  }
  
  /**
   * Binds the soundboard playback service with player type 1 unless a binding exists or is
   * pending, then registers three local receivers: playback state, ringtone results and
   * playlist-manager results. Each receiver is created and registered only while its field is
   * null, so a repeated onStart does not register it twice; onStop unregisters each and sets the
   * field back to null.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.garvevik.alarm.clock.soundboard.action.START", null, this,
              SoundboardService.class);
      intent.putExtra("com.garvevik.alarm.clock.extra.PLAYER_TYPE", 1);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter =
              new IntentFilter("com.garvevik.alarm.clock.broadcast.STATE_CHANGED");
      filter.addAction("com.garvevik.alarm.clock.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.garvevik.alarm.clock.broadcast.POSITION_CHANGED");
      filter.addAction("com.garvevik.alarm.clock.broadcast.TRACK_CHANGED");
      filter.addAction("com.garvevik.alarm.clock.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    
    if (ringtoneReceiver == null) {
      IntentFilter filter =
              new IntentFilter("com.garvevik.alarm.clock.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.garvevik.alarm.clock.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter =
              new IntentFilter("com.garvevik.alarm.clock.Audio73172.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.garvevik.alarm.clock.Audio73172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.garvevik.alarm.clock.Audio73172.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.garvevik.alarm.clock.Audio73172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.garvevik.alarm.clock.Audio73172.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
  }

  /**
   * Saves a manager-handled playlist unless the manager is already saving or expanding, cancels
   * the cache sync task, unbinds the service, unregisters the receivers, drops the cached views so
   * they are looked up again after a restart, and removes any refresh spinner.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio73172_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || serviceBindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Called when the user moves away, e.g. with the Home key; playback stops unless a configuration
   * change is retaining the instance.
   */
  @Override
  protected void onUserLeaveHint() {
    if (audioService != null && !retainingInstance && audioService.isPlaying()) {
      Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(intent);
    }
  }

  /**
   * Reads the playlist position from the item id and the action from the group id. Sound groups
   * check write-settings access first and ask for it when missing, otherwise go on to the
   * storage-permission step. Cache groups download, play from cache, cancel or delete through the
   * bound cache service, or through AudioCacheService intents when it is not bound. Pause and stop
   * touch only the row that is current in the service's copy of this playlist; an id of -1 or an
   * unknown group goes to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    int position = item.getItemId();
    if (position != -1) {
      int menuGroup = item.getGroupId();
      switch (menuGroup) {
        case MENU_GROUP_RINGTONE:
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              setSoundWithPermission(1, position);
            } else {
              requestSettingsPermission(1, position);
            }
          }
          break;
        case MENU_GROUP_NOTIFICATION:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              setSoundWithPermission(2, position);
            } else {
              requestSettingsPermission(2, position);
            }
          }
          break;
        case MENU_GROUP_ALARM:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              setSoundWithPermission(3, position);
            } else {
              requestSettingsPermission(3, position);
            }
          }
          break;

        case MENU_GROUP_SHARE:
          if (shareAllowed) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String desc = describeItem(audioItem);
                if (desc.length() == 0) {
                  String screenTitle = ScreenTitles.get(this, activityIndex);
                  desc = getString(R.string.listening_to, screenTitle);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, desc);
              } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this,
                      R.string.error_no_playlist,
                      Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;

        case MENU_GROUP_CACHE_PLAY:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable()
                    && !audioItem.trackType.isLiveStream()) {
              // Each PendingIntent gets a fresh request code from RequestCodes.next();
              // PendingIntents that differ only in extras would otherwise match an existing one
              // and, with flags 0, reuse its old extras.
              int requestCode = RequestCodes.next();
              String title = audioItem.title;
              Intent playIntent = new Intent("com.garvevik.alarm.clock.audio.action.PLAY", null,
                      this, AudioService.class);
              playIntent.putExtra("com.garvevik.alarm.clock.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.garvevik.alarm.clock.extra.PLAYER_TYPE", 1);
              if (playlist != null) {
                playIntent.putExtra("com.garvevik.alarm.clock.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.garvevik.alarm.clock.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio73172_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.garvevik.alarm.clock.extra.TITLE", title);
              }
              // The play request carries a second PendingIntent that reloads
              // Audio73172_playlist.json, together with the playlist id and the manager's action
              // prefix.
              Intent serviceIntent = Audio73172_PlaylistManager.createLoadIntent(this,
                      "Audio73172_playlist.json");
              playIntent.putExtra("com.garvevik.alarm.clock.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this,
                              RequestCodes.next(),
                              serviceIntent, 0));
              PendingIntent autoPlayIntent = PendingIntent
                      .getService(
                              this,
                              requestCode,
                              playIntent,
                              0);
              if (autoPlayIntent != null) {
                // With the cache service bound, the download is queued directly with autoplay;
                // otherwise the same URI, autoplay flag and PendingIntent travel in a DOWNLOAD
                // intent to AudioCacheService.
                if (cacheService != null) {
                  cacheService.startDownload(audioItem.uri,
                          false, true, autoPlayIntent);
                } else {
                  Intent intent = new Intent("com.garvevik.alarm.clock.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.garvevik.alarm.clock.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.garvevik.alarm.clock.extra.AUTOPLAY", true);
                  intent.putExtra("com.garvevik.alarm.clock.extra.AUTOPLAY_INTENT", autoPlayIntent);
                  startService(intent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this,
                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                        .show();
              }
            }
          }
          break;

        case MENU_GROUP_CACHE_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable()
                    && !audioItem.trackType.isLiveStream()) {
              if (cacheService == null) {
                Intent intent = new Intent("com.garvevik.alarm.clock.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garvevik.alarm.clock.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.garvevik.alarm.clock.extra.AUTOPLAY", false);
                startService(intent);
              } else {
                cacheService.download(audioItem.uri);
              }
            }
          }
          break;

        case MENU_GROUP_CACHE_CANCEL:
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
                // Only QUEUED or DOWNLOADING items can be cancelled; the CANCEL intent names the
                // cache file so FileDownloader updates the right cache.
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                  Intent cancelIntent = new Intent("com.garvevik.alarm.clock.FileDownloader.action.CANCEL",
                          null, cacheService.getApplicationContext(), FileDownloader.class);
                  cancelIntent.putExtra("com.garvevik.alarm.clock.extra.FROM_URI", uri);
                  cancelIntent.putExtra("com.garvevik.alarm.clock.extra.TIMESTAMP", System.currentTimeMillis());
                  cancelIntent.putExtra("com.garvevik.alarm.clock.extra.AUDIO_CACHE_FILENAME",
                          cacheService.currentFileName);
                  cacheService.startService(cancelIntent);
                }
              }
            }
          }
          break;
        // Play and enqueue do the same thing here: the row is played at once.
        case MENU_GROUP_PLAY:
        case MENU_GROUP_ENQUEUE:
          playTrack(position);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case MENU_GROUP_PAUSE:
          if (audioService != null) {
            // Pause and stop act only when this screen's playlist is in the service and the
            // pressed row is its current index, so a long press on another row leaves the playing
            // track alone.
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.playerType = 1;
              audioService.setKeepPlaying(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case MENU_GROUP_STOP:
          if (audioService != null) {
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.playerType = 1;
              audioService.setKeepPlaying(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case MENU_GROUP_REMOVE_ALL:
          if (audioService != null) {
            if (playlist != null) {
              boolean changed = false;
              // If the row is playing, the player is reset and the cached size zeroed; otherwise
              // only the size is zeroed, and only with a bound cache service. The list is redrawn
              // only when one of these happened.
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 1;
                audioService.setKeepPlaying(false);
                audioService.resetPlayer();
                if (cacheService != null) {
                  cacheService.setItemSize(playlist.getItemUri(position), 0);
                }
                changed = true;
              } else if (cacheService != null) {
                cacheService.setItemSize(playlist.getItemUri(position), 0);
                changed = true;
              }
              if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
          }
          break;
        case MENU_GROUP_CACHE_REMOVE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (cacheService == null) {
                Intent intent = new Intent("com.garvevik.alarm.clock.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garvevik.alarm.clock.extra.FROM_URI", audioItem.uri);
                startService(intent);
              } else {
                cacheService.deleteFile(audioItem.uri);
              }
            }
          }
          break;
        case MENU_GROUP_TRACK_INFO:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // The item is stored before showDialog so that onPrepareDialog for the progress
              // dialog can start its lookup.
              gettingTrackInfoItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        default:
          // Something else was selected
          handled = false;
          break;
      }
    } else {
      handled = false;
    }
    if (handled) {
      return true;
    }
    // Call super when we don't handle the item
    return super.onContextItemSelected(item);
  }

  /**
   * Code 50 matches the startActivityForResult call in requestSettingsPermission. After the system
   * write-settings screen returns, the decision rests on canWriteSettings rather than resultCode:
   * with access the pending request continues at the storage-permission step, without it the
   * request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode,
                                                     int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingType != -1 && pendingPosition != -1) {
            setSoundWithPermission(pendingType, pendingPosition);
          }
        } else {
          pendingType = -1;
          pendingPosition = -1;
        }
        break;
    }
    super.onActivityResult(requestCode,  resultCode, data);
  }

  /**
   * Registered in onStart for the ringtone-set and error broadcasts; both are accepted without any
   * action.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.garvevik.alarm.clock.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Do nothing
      } else if ("com.garvevik.alarm.clock.SetRingtoneService.ERROR".equals(action)) {
        // Do nothing
      }
    }
  }

  /**
   * Final checks before SetRingtoneService gets the item, playlist folder and RingtoneManager
   * type. It refuses with a toast when external storage is not mounted read-write, the position is
   * invalid, the item is a live stream, or a ringtone is asked for on a device without telephony.
   */
  private void setAsRingtoneOrSound(int position, int type) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage,
                      getSoundTypeName(type)),
              Toast.LENGTH_LONG).show();
    } else {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony()
                  && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.garvevik.alarm.clock.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.garvevik.alarm.clock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.garvevik.alarm.clock.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Name of a sound type for the toasts; any type other than the three RingtoneManager constants
   * throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Handles Audio73172_PlaylistManager replies. LOADED and EXPANDED replace the playlist with the
   * manager's current one, reapply the stored repeat and shuffle modes, pass it to the service and
   * redraw the list; LOADED also saves it back, while EXPANDED stops the spinner. NOT_LOADED falls
   * back to expanding from resources, and SAVED needs no action.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.garvevik.alarm.clock.Audio73172.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean wasPlaying = false;

        if (audioService != null) {
          Playlist svcPlaylist = audioService.getPlaylist();
          // Computed before the playlist is replaced, because it compares the service's playlist
          // with the old local one; a service with no playlist also counts.
          wasPlaying = (svcPlaylist == null
                  || svcPlaylist.isSameAs(playlist));
        }
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist loadedPlaylist = Audio73172_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          updateServicePlaylist(playlist);
          refreshList();

          savePlaylist();

          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
      } else if ("com.garvevik.alarm.clock.Audio73172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.garvevik.alarm.clock.Audio73172.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean wasPlaying = false;
        if (audioService != null) {
          Playlist svcPlaylist = audioService.getPlaylist();
          wasPlaying = (svcPlaylist == null
                  || svcPlaylist.isSameAs(playlist));
        }
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist expandedPlaylist = Audio73172_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          updateServicePlaylist(playlist);
          refreshList();

          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }

        stopRefreshAnimation();
      } else if ("com.garvevik.alarm.clock.Audio73172.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Do nothing
      } else if ("com.garvevik.alarm.clock.Audio73172.PlaylistManager.broadcast.ERROR".equals(action)) {
        String errorName = intent.getStringExtra("com.garvevik.alarm.clock.PlaylistManager.extra.STATUS");
        if (errorName != null) {
          // valueOf throws if the status name is not a LoadStatus constant. Only
          // ERROR_EXPANDING stops the spinner.
          LoadStatus status = LoadStatus.valueOf(errorName);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  // Hands a newly loaded playlist to the service, keeping the service's current track selected
  private void updateServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
        Playlist.prepare();
        Playlist current = playlist;
        boolean same;
        // instanceof also yields false when the local playlist is null. When the local playlist is
        // the service's instance or equal field by field, the new playlist only takes over the
        // queue state.
        if (current != svcPlaylist) {
          same = current instanceof Playlist
                  && ObjectsCompat.equals(svcPlaylist.sourceType, current.sourceType)
                  && ObjectsCompat.equals(svcPlaylist.id, current.id)
                  && ObjectsCompat.equals(svcPlaylist.title, current.title)
                  && ObjectsCompat.equals(svcPlaylist.folder, current.folder)
                  && ObjectsCompat.equals(svcPlaylist.shuffleMode, current.shuffleMode)
                  && ObjectsCompat.equals(svcPlaylist.description, current.description)
                  && ObjectsCompat.equals(svcPlaylist.repeatMode, current.repeatMode)
                  && ObjectsCompat.equals(svcPlaylist.expandState, current.expandState)
                  && ObjectsCompat.equals(svcPlaylist.items, current.items)
                  && ObjectsCompat.equals(svcPlaylist.ownerClassName, current.ownerClassName);
        } else {
          same = true;
        }
        if (!same) {
          // The service holds an unrelated playlist: it is left untouched and nothing is handed
          // over.
          if (!svcPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int position = svcPlaylist.getCurrentIndex();
          // The service's own index is kept only when it points at the track the service is
          // actually on; otherwise the current item is searched in the new playlist, first by
          // equals and then by case-insensitive URI. Example: the service is on "Bell.MP3" and the
          // new list has "bell.mp3" at index 2, so position becomes 2; with no match it stays -1
          // and the index is not changed.
          if (position == -1
                  || !AudioItem.isSameTrack(svcPlaylist.getItem(position), audioService.getCurrentItem())) {
            AudioItem queuedItem = audioService.getCurrentItem();
            position = -1;
            if (queuedItem != null) {
              if (newPlaylist.items != null) {
                int size = newPlaylist.items.size();
                for (int i = 0; i < size; i++) {
                  if (queuedItem.equals(newPlaylist.items.get(i))) {
                    position = i;
                    break;
                  }
                }
              }
              if (position == -1) {
                String uri = queuedItem.uri;
                if (newPlaylist.items != null && uri != null) {
                  int size = newPlaylist.items.size();
                  for (int i = 0; i < size; i++) {
                    if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                      position = i;
                      break;
                    }
                  }
                }
              }
            }
          }
          if (newPlaylist.isValidIndex(position)) {
            newPlaylist.setCurrentIndex(position);
          }
        }
        newPlaylist.queueState = audioService.getQueueState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 1;
    }
  }

  /**
   * The stored preference wins, with OFF when the key is missing; the playlist, service and OFF
   * fallbacks apply only when no preference object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeat = loadRepeatModePref();
    if (repeat == null) {
      if (playlist != null) {
        repeat = playlist.repeatMode;
      } else if (audioService != null) {
        repeat = audioService.getRepeatMode();
      } else {
        repeat = Playlist.RepeatMode.OFF;
      }
    }
    return repeat;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffle == null) {
      if (playlist != null) {
        shuffle = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffle = audioService.getShuffleMode();
      } else {
        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffle;
  }

  private boolean isPlaylistActive() {
    return (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()));
  }
  
  private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

  /**
   * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
   */
  private Playlist.RepeatMode loadRepeatModePref() {
    Playlist.RepeatMode repeat = null;
    SharedPreferences prefs = getSharedPreferences("com.garvevik.alarm.clock.SoundBoardActivity",
            MODE_PRIVATE);
    if (prefs != null) {
      String defNameValue = Playlist.RepeatMode.OFF.name();
      String repeatName = prefs.getString(KEY_REPEAT_MODE, defNameValue);
      repeat = Playlist.RepeatMode.valueOf(repeatName);
    }
    return repeat;
  }

  /**
   * Scrolls to the row index saved as "listIndex" in this activity's private preferences, or to 0;
   * refreshList calls it after each adapter update.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int scrollIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollIndex);
      }
    }
  }

  private void saveScrollPosition() {
    if (layoutManager != null) {
      // The first completely visible row is stored; -1, when no row is fully visible, is stored as
      // 0.
      int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleIndex == -1) {
        firstVisibleIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleIndex);
          editor.commit();
        }
      }
    }
  }

  @Override
  public final void onItemContextMenu(ContextMenu menu, int position) {
    AudioItem item;
    // The playlist position becomes each entry's item id, so onContextItemSelected
    // can read it back. Nothing is added for an invalid position.
    if (playlist != null && playlist.isValidIndex(position)) {
      item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in setAsRingtoneOrSound.
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(MENU_GROUP_RINGTONE, position
                , 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(MENU_GROUP_NOTIFICATION, position
                , 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(MENU_GROUP_ALARM, position
                , 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(MENU_GROUP_SHARE, position
                , 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Moves the local cursor, then sends PLAY with the index only when the adapter returns an item
   * and the service is bound. The service first receives this playlist with player type 1 and
   * keep-playing off. titleView is cleared so that the next status update looks it up again, and a
   * missing binding is requested again with the same intent.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
      audioService.setKeepPlaying(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.garvevik.alarm.clock.extra.TRACK_INDEX", index);
      startService(intent);
      titleView = null;
      // The flag is set before bindService so onStart does not bind a second time.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }
  
  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  private void showStatusText(String text) {
    // Stored before the view update, so the text survives in saved state even when the title view
    // is not found.
    statusText = text;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * False when the cache service is unbound or the name is null or empty; otherwise the file is
   * checked at the cache service's path for that name.
   */
  private boolean cachedFileExists(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
  }
  
  /**
   * Reconciles each cache entry of the playlist with the files on storage and with the service's
   * playback state on a background thread, and returns a Boolean telling whether anything changed.
   * The activity field must be set before execute, as doInBackground dereferences it. onStop
   * cancels the task, and the loops check isCancelled before each item.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio73172 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean sdCardAvailable = false;
        String state = Environment.getExternalStorageState();
        // Read-only media still counts as available, since only file existence is checked.
        if (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
          sdCardAvailable = true;
        }
        boolean enableDownloads = DownloadSettings.isEnabled();
        if (activity.audioService != null) {
          boolean servicePlaying
                  = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service is on another playlist, the empty item stands in for the current
          // track, and servicePlaying keeps every row from being marked as playing.
          AudioItem svcItem
                  = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled())
              break;
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String url = item.uri;
              boolean sameTrack = false;
              if (svcItem != null && item.uri != null
                      && svcItem.uri != null) {
                // URIs are normalised and compared ignoring case, so two spellings of one address
                // match the service's track.
                String itemUrl = AudioItem.normalizeUri(item.uri);
                String svcUrl = AudioItem.normalizeUri(svcItem.uri);
                sameTrack = itemUrl.equalsIgnoreCase(svcUrl);
              }
              if (activity.cacheService.isCached(url)) {
                CacheItem cacheItem 
                        = activity.cacheService.getItem(url);
                // A saved entry whose file is gone loses its saved flag. A downloaded but unsaved
                // entry gains the flag when its file exists, or drops back to NONE when it does
                // not; either way that counts as a change.
                if (cacheItem.saved) {
                  if (!(sdCardAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.cacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  if (sdCardAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(url, true);
                  } else {
                    activity.cacheService.setItemStatus(url,
                            CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                CacheItem.Status status = cacheItem.status;
                // With downloads enabled, queued cacheable non-stream items start downloading;
                // rows still marked PLAYING or STREAMING that are no longer the service's track
                // become STOPPED.
                if (enableDownloads && status == CacheItem.Status.QUEUED) {
                  if (item.isCacheable() && !item.trackType.isLiveStream()) {
                    activity.cacheService.download(item.uri);
                  }
                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!servicePlaying || !sameTrack)) {
                  activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // The service's current row gets STREAMING, PLAYING or PAUSED from the live player
              // state; a stopped player leaves the row's status as it was.
              if (servicePlaying && sameTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(url,
                            CacheItem.Status.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(url,
                            CacheItem.Status.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(url,
                          CacheItem.Status.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a bound playback service, only the file reconciliation is done.
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled())
              break;
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.cacheService.isCached(url)) {
                CacheItem cacheItem
                        = activity.cacheService.getItem(url);
                if (cacheItem.saved) {
                  if (!(sdCardAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.cacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  if (sdCardAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(url, true);
                  } else {
                    activity.cacheService.setItemStatus(url,
                            CacheItem.Status.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      boolean changed = (Boolean) result;
      // A cancelled task does not touch the list; otherwise it is redrawn only when some status or
      // flag changed.
      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
  
  /**
   * Settings.System.canWrite exists from API 23; earlier versions grant WRITE_SETTINGS at install
   * time, so true is returned there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    // Only read-write storage counts; MEDIA_MOUNTED_READ_ONLY returns false.
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * First step of setting a sound when write-settings access is missing. It records the request,
   * then explains the need in a dialog; OK opens the system write-settings screen for this package
   * with request code 50, whose return is handled in onActivityResult, while cancel or back drops
   * the request.
   */
  private void requestSettingsPermission(final int type, int position) {
    pendingType = type;
    pendingPosition = position;

    DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.garvevik.alarm.clock"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingType = -1;
            pendingPosition = -1;
            break;
          default:
            pendingType = -1;
            pendingPosition = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingPosition = -1;
      }
    };
    showPermissionDialog(getString(R.string.write_settings_permission_request), ocl, cl);
  }

  /**
   * One click listener serves both buttons and tells them apart by the which value; the cancel
   * listener covers back and taps outside the dialog.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener ocl, DialogInterface.OnCancelListener cl) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, ocl).setNegativeButton(android.R.string.cancel, ocl).setOnCancelListener(cl)
            .create().show();
  }

  /**
   * Creates the adapter on the first call, with the activity as context and as both listeners, and
   * later only swaps in the current playlist, then restores the scroll position. Pending auto-play
   * starts only when the service is stopped, or paused on a different playlist, so a track of this
   * list that is already playing or paused is not restarted; autoPlayTrack is consumed whether or
   * not it plays.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    } else if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist));
    } else {
      TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        Playlist svcPlaylist = audioService.getPlaylist();
        boolean playlistsMatch = playlist.isSameAs(svcPlaylist);
        if ((audioService.isStopped()) || (audioService.isPaused() && !playlistsMatch)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayOnStart) {
        Playlist svcPlaylist = audioService.getPlaylist();
        boolean playlistsMatch = playlist.isSameAs(svcPlaylist);
        if ((audioService.isStopped()) || (audioService.isPaused() && !playlistsMatch)) {
          playTrack(0);
        }
      }
      autoPlayOnStart = false;
    }
  }

  /**
   * Seeds the manager with a playlist that has the identity fields, repeat and shuffle modes but
   * no tracks, then asks it to expand the four track resource arrays and save the result to
   * Audio73172_playlist.json. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
   * broadcast stops it.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.garvevik.alarm.clock.Audio73172.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio73172_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.id = "Audio73172/playlist_0";
    builder.sourceType = Playlist.SourceType.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio73172_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.garvevik.alarm.clock.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio73172_track_files);
    expandIntent.putExtra("com.garvevik.alarm.clock.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio73172_track_titles);
    expandIntent.putExtra("com.garvevik.alarm.clock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio73172_track_descriptions);
    expandIntent.putExtra("com.garvevik.alarm.clock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio73172_track_types);
    expandIntent.putExtra("com.garvevik.alarm.clock.PlaylistManager.extra.FILENAME"
            , "Audio73172_playlist.json");
    expandIntent.putExtra("com.garvevik.alarm.clock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);

    startRefreshAnimation();
  }

  /**
   * Without a refresh menu item, the request is only remembered, and onCreateOptionsMenu starts
   * the spinner once the item exists.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(new ProgressBar(this));
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Also clears any deferred start, so a later menu rebuild does not bring back a spinner for
   * finished work.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    startProgressWhenReady = false;
  }

  /**
   * The playlist is published through the manager's static setter before SAVE is sent, because the
   * save intent itself carries only the file name.
   */
  private void savePlaylist() {
    String fileName = "Audio73172_playlist.json";

    Intent intent = new Intent("com.garvevik.alarm.clock.Audio73172.PlaylistManager.action.SAVE", null,
            this, Audio73172_PlaylistManager.class);
    intent.putExtra("com.garvevik.alarm.clock.PlaylistManager.extra.FILENAME", fileName);
    Audio73172_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

}
