/*
 * Drives Audio73172_PlaylistManager through activity launches and direct intents. Each test checks
 * the local broadcasts it records (the action's last part plus the STATUS extra), the saved JSON
 * playlist file, and the status that readStatus reports. A missing or stale file is expanded from
 * the built-in list and saved; a valid file is loaded and then saved again.
 */
package com.garvevik.alarm.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist manager loads, expands and saves the screen's playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String FILE = "Audio73172_playlist.json";
    /**
     * The actions and broadcasts use the Audio73172.PlaylistManager prefix, but the STATUS extra
     * key below does not.
     */
    private static final String CANCEL = "com.garvevik.alarm.clock.Audio73172.PlaylistManager.action.CANCEL";
    /**
     * Must come before broadcasts: field initializers run in the order written, and record needs
     * host.
     */
    private final Host host = new Host(1000);
    private static final String PREFIX = "com.garvevik.alarm.clock.Audio73172.PlaylistManager.broadcast.";
    private final List<String> broadcasts = host.record("com.garvevik.alarm.clock.PlaylistManager.extra.STATUS",
            PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_NOT_LOADED", PREFIX + "PLAYLIST_EXPANDED",
            PREFIX + "PLAYLIST_SAVED", PREFIX + "ERROR");

    private JSONObject savedFile() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
    }

    private void writeFile(String text) throws IOException {
        try (FileWriter writer = new FileWriter(host.app.getFileStreamPath(FILE))) {
            writer.write(text);
        }
    }

    private static String firstRowTitle(Audio73172 activity) {
        return StartTest.rowText(activity.findViewById(R.id.recycler), 0, android.R.id.text1);
    }

    private LoadStatus status() {
        return Audio73172_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void firstStartExpandsAndSavesALaterStartLoadsTheFile() throws Exception {
        broadcasts.clear();
        ActivityController<Audio73172> first = host.launch();
        // With no file, the manager reports NOT_LOADED with NOT_FOUND, then expands the built-in
        // list and saves it: three items, with chime.wav second.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(LoadStatus.SAVED, status());
        JSONObject saved = savedFile();
        assertEquals(3, saved.getJSONArray("items").length());
        assertEquals("chime.wav", saved.getJSONArray("items").getJSONObject(1).getString("uri"));
        // The first screen is torn down and settled, so the second launch starts fresh against the
        // file on disk.
        first.pause().stop().destroy();
        host.settle();

        // Changing the first title in the file shows that the second launch displays the file's
        // contents rather than a fresh expansion.
        saved.getJSONArray("items").getJSONObject(0).put("title", "Saved beep");
        writeFile(saved.toString());
        broadcasts.clear();
        Audio73172 second = host.launch().get();
        // A loaded playlist is still saved again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals("Saved beep", firstRowTitle(second));
        assertEquals(3, ((RecyclerView) second.findViewById(R.id.recycler)).getChildCount());
    }

    @Test
    public void staleFileAndRefreshExpandAgainWithTheSpinner() throws Exception {
        host.launch().pause().stop().destroy();
        host.settle();
        JSONObject saved = savedFile();
        // Sets the timestamp two days back (2 × 86400000 ms). The next launch reports STALE,
        // ignores the file's "Old beep", shows the expanded "Beep" and writes a newer timestamp.
        saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        saved.getJSONArray("items").getJSONObject(0).put("title", "Old beep");
        writeFile(saved.toString());

        broadcasts.clear();
        Audio73172 activity = host.launch().get();
        assertEquals("PLAYLIST_NOT_LOADED STALE", broadcasts.get(0));
        assertEquals("Beep", firstRowTitle(activity));
        assertTrue(savedFile().getLong("timestamp") > saved.getLong("timestamp"));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Checked before settle: while the refresh intent is pending, the menu item shows a
        // ProgressBar, and after settle its action view is removed.
        assertTrue(toolbar.getMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.settle();
        assertNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
        assertEquals(LoadStatus.SAVED, status());
    }

    @Test
    public void corruptFileOrNoFileNameEndInErrorLoading() throws IOException {
        writeFile("{not json");
        broadcasts.clear();
        host.deliver(Audio73172_PlaylistManager.createLoadIntent(host.app, FILE));
        host.settle();
        // Unparseable JSON reports NOT_LOADED with ERROR_LOADING.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts);

        host.deliver(Audio73172_PlaylistManager.createLoadIntent(host.app, null));
        host.settle();
        // A load intent with no file name reports a plain ERROR with the same status.
        assertEquals("ERROR ERROR_LOADING", broadcasts.get(1));
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        // The load waits on a named pipe until the test writes the playlist into it.
        File pipe = host.app.getFileStreamPath(FILE);
        pipe.getParentFile().mkdirs();
        // Requires the mkfifo command; exit code 0 means the pipe was made. Opening a FIFO for
        // reading blocks until a writer opens it, which holds the load open.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.deliver(Audio73172_PlaylistManager.createLoadIntent(host.app, FILE));
        // Polls for up to about 10 s until the load has started, so the cancel lands while the
        // load is blocked.
        for (int i = 0; i < 1000 && !Audio73172_PlaylistManager.isLoading(host.app); i++) {
            Thread.sleep(10);
        }
        // The cancel arrives before anything is written; writeFile then unblocks the reader with a
        // valid empty playlist, and the load must still end with CANCELLED_LOADING rather than
        // loading it.
        host.deliver(new Intent(CANCEL, null, host.app, Audio73172_PlaylistManager.class));
        writeFile("{\"timestamp\":0,\"sourceType\":\"MANUAL\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\","
                + "\"expandState\":\"EXPANDED\",\"currentIndex\":-1,\"items\":[]}");
        broadcasts.clear();
        host.settle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts);
        // Once the work is settled, the manager no longer reports itself as running.
        assertFalse(Audio73172_PlaylistManager.isRunning(host.app));
    }
}
