/*
 * Drives the repeat control of the Audio73172 screen under Robolectric and checks three things:
 * the toast each press shows, the checked item in the toolbar menu, and the mode surviving a
 * destroy and relaunch. It also checks what SoundboardService does when a sound ends in each mode.
 * pressRepeat clicks and waits for host.settle before reading the toast, while checked rebuilds
 * the menu before reading it.
 */
package com.garvevik.alarm.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The repeat mode, set from the button or the menu, kept across restarts and honoured by
 * the service at the end of a sound.
 */
@RunWith(RobolectricTestRunner.class)
public class RepeatTest {

    /**
     * JUnit creates a new RepeatTest for each test method, so each test starts from its own Host
     * rather than one shared across tests.
     */
    private final Host host = new Host(1000);

    /**
     * Each press moves to the next mode, which the tests trace as off, then current sound, then
     * all, then off again. The toast text identifies which mode the press reached.
     */
    private void pressRepeat(Audio73172 activity, String toast) {
        activity.findViewById(R.id.indicator_repeat).performClick();
        host.settle();
        // getTextOfLatestToast gives the most recent toast, so a press that showed none would be
        // compared with an earlier toast's text.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * The menu is invalidated and the main looper idled first, so that any menu rebuild posted to
     * the looper runs before the item's checked state is read.
     */
    private static boolean checked(Audio73172 activity, int item) {
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        return menu.findItem(item).isChecked();
    }

    @Test
    public void repeatCyclesWithToastsShowsInTheMenuAndSurvivesARestart() {
        ActivityController<Audio73172> screen = host.launch();
        Audio73172 activity = screen.get();
        assertTrue(checked(activity, R.id.repeat_mode_off));
        pressRepeat(activity, "Repeating the current sound");
        pressRepeat(activity, "Repeating all sounds");
        assertTrue(checked(activity, R.id.repeat_mode_all));
        pressRepeat(activity, "Repeat is off");
        // Choosing the item in the menu sets single-sound repeat directly, without cycling through
        // the button's order.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertTrue(checked(activity, R.id.repeat_mode_single));

        // The screen is torn down fully and a new one launched, so the single-sound mode must come
        // back from what was kept, and the service must report the same ONE_TRACK mode.
        screen.pause().stop().destroy();
        host.settle();
        Audio73172 again = host.launch().get();
        assertTrue(checked(again, R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(SoundboardService.class).getRepeatMode());
    }

    @Test
    public void theEndOfASoundReplaysGoesOnOrStopsByTheMode() {
        Audio73172 activity = host.launch().get();
        SoundboardService service = host.service(SoundboardService.class);
        RecyclerView list = activity.findViewById(R.id.recycler);

        pressRepeat(activity, "Repeating the current sound");
        // Row 2 is Buzzer, the last of the three rows. The 1500 ms idle is meant to reach the end
        // of the sound, and under single-sound repeat the same item is still current and playing.
        list.getChildAt(2).performClick();
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(service.isPlaying());
        assertEquals("Buzzer", service.getCurrentItem().title);

        // Under repeat-all, the end of Buzzer, the last row, wraps around to the first row, Beep.
        pressRepeat(activity, "Repeating all sounds");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isPlaying());
        assertEquals("Beep", service.getCurrentItem().title);

        // With repeat off, the end of Beep stops the service but leaves Beep as the current item.
        pressRepeat(activity, "Repeat is off");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
        assertEquals("Beep", service.getCurrentItem().title);
    }
}
