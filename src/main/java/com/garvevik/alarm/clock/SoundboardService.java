/*
 * Runs soundboard playback as a media-playback foreground service on top of AudioService, and
 * onStartCommand turns intent actions into calls to the base class's playback methods. Audio focus
 * goes through audioFocusHelper, and focusState records whether focus is held. On Android O and
 * later one cached AudioFocusRequest is used, and older releases use the STREAM_MUSIC form. A
 * receiver registered in onCreate and removed in onDestroy turns the "audio becoming noisy"
 * broadcast into a PAUSE command. Once the player is prepared, the state becomes Playing and the
 * notification and playback state are refreshed.
 */
package com.garvevik.alarm.clock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	
	/**
	 * These action strings must match the literals compared in onStartCommand.
	 */
	@Override
	public final String getPlayAction()   { return "com.garvevik.alarm.clock.soundboard.action.PLAY";   }
	@Override
	public final String getPauseAction()  { return "com.garvevik.alarm.clock.soundboard.action.PAUSE";  }
	@Override
	public final String getStopAction()   { return "com.garvevik.alarm.clock.soundboard.action.STOP";   }
	@Override
	public final String getSkipAction()   { return "com.garvevik.alarm.clock.soundboard.action.SKIP";   }
	@Override
	public final String getRewindAction() { return "com.garvevik.alarm.clock.soundboard.action.REWIND"; }

	@Override
	protected final void onSourceChanged(String uri) {
	}

	@Override
	protected final void onTrackTimeUpdate(String uri, long ms) {
	}

	@Override
	final int getForegroundType()  {
		return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
	}

	@Override
	final int getServiceType()  {
		return 1;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a LocalBinder built around this service instance.
		return new LocalBinder<>(this);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no action to dispatch, and START_NOT_STICKY keeps the system
        // from recreating the service after it is killed.
        if (intent == null)
            return Service.START_NOT_STICKY;

		String action = intent.getAction();
		
        // Each comparison calls equals on the constant, so a null action matches nothing; unknown
        // actions fall through and do nothing.
        if ("com.garvevik.alarm.clock.soundboard.action.PLAY".equals(action))
			restart(intent);
		else if ("com.garvevik.alarm.clock.soundboard.action.PAUSE".equals(action))
			pause(true);
		else if ("com.garvevik.alarm.clock.soundboard.action.SKIP".equals(action))
			skip();
		else if ("com.garvevik.alarm.clock.soundboard.action.STOP".equals(action))
			stop();
		else if ("com.garvevik.alarm.clock.soundboard.action.REWIND".equals(action))
			rewind();
		else if ("com.garvevik.alarm.clock.soundboard.action.URL".equals(action))
			loadUrl(intent);
		else if ("com.garvevik.alarm.clock.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			pauseIfPlaying();
		else if ("com.garvevik.alarm.clock.soundboard.action.PLAY_IF_PAUSED".equals(action))
			playIfPaused(intent);

        return Service.START_NOT_STICKY;
    }

	@Override
	protected final void onPlaybackStarted() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	protected final void onPlaybackCompleted() {
	}

	@Override
	final void restart(Intent i) {
		// Sending PLAY during playback first seeks adManager back to 0 when it supports SEEK_TO,
		// and then the base restart runs.
		if (playerState == PlayerState.Playing && adManager != null && adManager.supports(MediaControls.Capability.SEEK_TO))
			adManager.seekTo(0);
		super.restart(i);
	}
    
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    // The intent is passed straight to onStartCommand rather than started, so only
                    // its action and extra matter, not its AudioService target.
                    Intent i = new Intent("com.garvevik.alarm.clock.soundboard.action.PAUSE", null, context, AudioService.class);
					i.putExtra("com.garvevik.alarm.clock.extra.IGNORE_PAUSE_IF_STOPPED", true);
					SoundboardService.this.onStartCommand(i, 0, 0);
                }
            }
        };
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Any exception here is swallowed, so a failed registration does not stop the service
			// from being created.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception ex) {
		}
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
		// unregister the receiver
		try {
			// unregisterReceiver throws if the receiver was never registered, and swallowing that
			// keeps onDestroy from failing.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception ex) {
		}
	}

	/**
	 * The request is cached so that requesting and abandoning focus on O and later use the same
	 * object.
	 */
	protected AudioFocusRequest audioFocusRequest = null;

	@Override
	final void requestAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Focus is only requested when it is not already held, and focusState changes only
			// when the helper reports success.
			if (focusState != FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(buildAudioFocusRequest())) {
				focusState = FocusState.Focused;
			}
		} else {
			if (focusState != FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(android.media.AudioManager.STREAM_MUSIC)) {
				focusState = FocusState.Focused;
			}
		}
	}

	@Override
	final AudioFocusRequest buildAudioFocusRequest() {
		if (audioFocusRequest == null) {
			// Because setWillPauseWhenDucked is true, the system does not lower the volume itself;
			// the listener gets the duck change instead.
			audioFocusRequest = new AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(getAudioAttributes())
				.setAcceptsDelayedFocusGain(true)
				.setWillPauseWhenDucked(true)
				.setOnAudioFocusChangeListener(audioFocusHelper)
				.build();
		}
		return audioFocusRequest;
	}

	@Override
	final void abandonAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Focus is only abandoned when it is currently held, and on success focusState goes
			// back to NoFocus.
			if (focusState == FocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus(buildAudioFocusRequest()))
				focusState = FocusState.NoFocus;
		} else if (focusState == FocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
			focusState = FocusState.NoFocus;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
        // The state is set to Playing before the notification and playback state are refreshed.
        setPlayerState(PlayerState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updatePlaybackState();
	}
}
