/*
 * Launches the screen with 3000 ms sounds, keeps the SoundboardService instance Host bound to it,
 * and drives it through row taps, button clicks, menu items, a noisy-audio broadcast and audio
 * focus changes. Time moves only when wait idles the main looper over a span, which advances the
 * shadow player and runs the delayed main-thread posts.
 */
package com.garvevik.alarm.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Playing a sound from the list, following it on the screen, and the transport
 * controls.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Host host;
    private ActivityController<Audio73172> screen;
    private Audio73172 activity;
    private SoundboardService service;

    @Before
    public void start() {
        // Every sound lasts 3000 ms, so the first test reaches the end after 1100 + 2000 ms of
        // waiting.
        host = new Host(3000);
        screen = host.launch();
        activity = screen.get();
        service = host.service(SoundboardService.class);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private void tapRow(int row) {
        // The click goes through the row's ViewHolder to the screen's item click listener.
        list().getChildAt(row).performClick();
        host.settle();
    }

    private void press(int button) {
        activity.findViewById(button).performClick();
        host.settle();
    }

    /**
     * Moves the main looper's clock forward by millis and runs everything that falls due in that
     * time.
     */
    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tappingARowPlaysItsSoundUntilItEnds() {
        // Row 1 is Chime: only that row is activated, and the foreground notification text begins
        // with its title.
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getCurrentItem().title);
        assertTrue(list().getChildAt(1).isActivated());
        assertFalse(list().getChildAt(0).isActivated());
        assertTrue(shadowOf(service).getLastForegroundNotification().extras.getString("android.text").startsWith("Chime"));

        wait(1100);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        // After 1100 ms the seek bar's max is the 3000 ms duration and its progress lies in [1000,
        // 1100); 1000 ms formats as 0:01.
        assertTrue(seekBar.getProgress() >= 1000 && seekBar.getProgress() < 1100);
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

        // 2000 ms more passes the 3000 ms end, so the service stops and leaves the foreground.
        wait(2000);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void transportButtonsMenuAndLeavingActOnTheService() {
        tapRow(0);
        press(R.id.pause);
        assertTrue(service.isPaused());
        press(R.id.play);
        assertTrue(service.isPlaying());
        // From Beep, next gives Chime; two presses of prev go back past Beep to Buzzer, so prev
        // wraps from the first item to the last.
        press(R.id.next);
        assertEquals("Chime", service.getCurrentItem().title);
        press(R.id.prev);
        press(R.id.prev);
        assertEquals("Buzzer", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        press(R.id.stop);
        assertTrue(service.isStopped());

        tapRow(0);
        // The system-wide noisy broadcast pauses playback rather than stopping it.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.settle();
        assertTrue(service.isPaused());

        press(R.id.play);
        // The menu item uses the same stop id as the button and has the same effect.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());

        tapRow(2);
        // userLeaving alone, without pausing the activity, is enough to stop playback.
        screen.userLeaving();
        host.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void aSoundThatCannotBeOpenedShowsAnError() {
        // The first item's uri is replaced in the service's own playlist, so the tap tries to open
        // that name.
        service.getPlaylist().items.get(0).uri = "missing.wav";
        tapRow(0);
        assertTrue(service.isStopped());
        // The error appears in the title view and includes the failed track's title.
        assertEquals("Unable to play Beep", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void losingAudioFocusPausesAndRegainingItResumes() {
        tapRow(0);
        AudioManager audioManager = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        AudioFocusRequest request = shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.getFocusGain());
        AudioManager.OnAudioFocusChangeListener focus = request.getOnAudioFocusChangeListener();
        // A duckable loss keeps playing at volume 0.2, a transient loss pauses, and regaining
        // focus resumes at full volume 1.0.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        assertEquals(0.2f, shadowOf(service.player).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        assertEquals(1.0f, shadowOf(service.player).getLeftVolume(), 0.001f);
    }
}
