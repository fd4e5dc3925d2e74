/*
 * Launches the screen through Host and checks its starting state: the toolbar title and the three
 * list rows with their texts. It also checks the saved load status, the toast from the go-to item
 * when nothing is playing, Glide's decode format, and two view behaviours. Each test builds its
 * own Host with the same argument.
 */
package com.garvevik.alarm.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screen starts with its rows, its menu's go-to item, Glide's
 * configuration and the screen's own views.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Reads the text of the given TextView inside a row. getChildAt indexes only attached child
     * views, so the row must already be laid out, as all three are here.
     */
    static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTitleAndTheExpandedRows() {
        Host host = new Host(1000);
        Audio73172 activity = host.launch().get();
        assertEquals("Alarm Clock Sounds", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        assertEquals("Beep", rowText(list, 0, android.R.id.text1));
        assertEquals("A harsh square buzz", rowText(list, 2, android.R.id.text2));
        assertEquals(LoadStatus.SAVED, Audio73172_PlaylistManager.readStatus(activity));
    }

    @Test
    public void goToCurrentTrackShowsAToast() {
        Audio73172 activity = new Host(1000).launch().get();
        // With no sound started there is no current track, so the go-to item shows a toast
        // instead.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifest() {
        Glide glide = Glide.get(new Host(1000).app);
        // The private decodeFormat field is read by reflection from the instance that Glide.get
        // builds for the app. It must match what the manifest's configuration sets.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    @Test
    public void listDropsItsAdapterOnDetachAndPanelReadsItsDuration() {
        Audio73172 activity = new Host(1000).launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        View panel = activity.findViewById(R.id.track_title);
        // The track title's parent is expected to hold a private duration field set to 500, read
        // by reflection.
        assertEquals(500, (int) ReflectionHelpers.getField(panel.getParent(), "duration"));
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        // Removing the list from its parent detaches it, and the list is expected to drop its
        // adapter then.
        assertNull(list.getAdapter());
    }
}
