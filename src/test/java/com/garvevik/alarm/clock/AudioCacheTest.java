/*
 * Tests AudioCacheService and FileDownloader against a loopback HttpServer whose /sounds/ handler
 * answers by path suffix. A .html path gets text/html, missing.wav gets a 404, slow.wav sends half
 * its declared length and then waits on a latch, and every other path sends SOUND. Host delivers
 * the intents and settles the services, and its record list collects each local broadcast as the
 * action's last part plus any error message. AsyncTasks run inline, and each test starts with the
 * cache selected on INDEX and an empty broadcast list.
 */
package com.garvevik.alarm.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache downloads addresses from an HTTP server on loopback into its folder,
 * keeps its index file, and deletes, refuses and cancels.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefixes of the cache's actions, broadcasts and extras; the tests build full names by
     * appending the last part, such as DOWNLOAD or FROM_URI.
     */
    private static final String ACTION = "com.garvevik.alarm.clock.AudioCache.action.";
    private static final String BROADCAST = "com.garvevik.alarm.clock.AudioCache.broadcast.";
    private static final String EXTRA = "com.garvevik.alarm.clock.extra.";
    private static final String INDEX = "audio_cache.dat";
    /**
     * Arbitrary bytes: downloads are checked by byte equality, never decoded as audio.
     */
    private static final byte[] SOUND = "RIFF-not-really-a-wave-but-bytes".getBytes(StandardCharsets.US_ASCII);

    private final Host host = new Host(1000);
    /**
     * Registered when the test object is built, so every broadcast of these six actions is kept;
     * entries read like "DOWNLOADED" or "ERROR <message>", using the ERROR_MESSAGE extra.
     */
    private final List<String> broadcasts = host.record(EXTRA + "ERROR_MESSAGE", BROADCAST + "DOWNLOADED",
            BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "ERROR");
    /**
     * Holds back the second half of slow.wav until the test opens it; stop also counts it down, so
     * the handler thread never sits through its full 10-second wait.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void start() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs AsyncTask work on the calling thread, so background steps finish inside deliver and
        // settle rather than on a thread pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port; url reads the actual port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/x-wav");
            if (path.endsWith("missing.wav")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // slow.wav declares twice SOUND's length, so the client keeps waiting for more
                // bytes after the first half and stays mid-download until the latch opens.
                exchange.sendResponseHeaders(200, path.endsWith("slow.wav") ? SOUND.length * 2 : SOUND.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(SOUND);
                    if (path.endsWith("slow.wav")) {
                        out.flush();
                        slowRelease.await(10, TimeUnit.SECONDS);
                        out.write(SOUND);
                    }
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            exchange.close();
        });
        server.start();
        cache = host.service(AudioCacheService.class);
        // The service is created and pointed at INDEX before any test intent is sent.
        cache.selectCache(INDEX, false);
        host.settle();
        // Drops the broadcasts caused by the setup, so each test's assertions see only its own.
        broadcasts.clear();
    }

    @After
    public void stop() {
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/" + name;
    }

    private Intent cacheIntent(String action, String url) {
        // An explicit component is required, because Host.deliver finds the service class through
        // it.
        return new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url);
    }

    private void send(String action, String url) {
        // After the one command, settle also delivers any intents the service starts in turn, and
        // waits until all of that work and its broadcasts are done.
        host.deliver(cacheIntent(action, url));
        host.settle();
    }

    @Test
    public void downloadKeepsTheFileAndTheIndexThenAnswersFromCacheAndDeletes() throws Exception {
        String url = url("bell.wav");
        send("DOWNLOAD", url);
        // getFilePath gives where the cache stores this URL; the path must lie under
        // getCacheDirectory.
        File file = new File(cache.getFilePath(url));
        assertTrue(file.getPath().startsWith(cache.getCacheDirectory()));
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
        // One successful download broadcasts DOWNLOADED and then SAVED, in that order, as the
        // index file is written.
        assertEquals(Arrays.asList("DOWNLOADED", "SAVED"), broadcasts);
        // The index in the app's files directory is a JSON array whose entries store the status by
        // name.
        JSONArray index = new JSONArray(new String(Files.readAllBytes(host.app.getFileStreamPath(INDEX).toPath()), StandardCharsets.UTF_8));
        assertEquals("DOWNLOADED", index.getJSONObject(0).getString("status"));

        AudioCacheMap before = AudioCacheService.findCache(INDEX);
        // Clearing the registered map and sending LOAD_CACHE makes the service rebuild it from the
        // file; assertNotSame proves a new map was read, and the status survives the round trip.
        AudioCacheService.registerCache(INDEX, null);
        host.deliver(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertNotSame(before, AudioCacheService.findCache(INDEX));
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheService.findCache(INDEX).getStatus(url));
        assertTrue(AudioCacheService.findCache(INDEX).contains(url));

        broadcasts.clear();
        // A repeat download of a cached URL broadcasts ALREADY_IN_CACHE first, leaves the item
        // READY and ends foreground mode.
        send("DOWNLOAD", url);
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(0));
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // DELETE removes the stored file as well as the entry.
        send("DELETE", url);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertTrue(broadcasts.contains("DELETED"));
    }

    @Test
    public void badAddressesEndInError() {
        // Both failures end in ERROR, and each is followed by a SAVED broadcast; the message
        // carries the cause and the URL.
        send("DOWNLOAD", url("page.html"));
        send("DOWNLOAD", url("missing.wav"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url("page.html")).status);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url("missing.wav")).status);
        assertEquals(Arrays.asList("ERROR Unacceptable content type text/html for " + url("page.html"), "SAVED",
                "ERROR HTTP 404 for " + url("missing.wav"), "SAVED"), broadcasts);

        // Drives FileDownloader directly with three intents: a URL with no action, no extras at
        // all, and a cancel for a URL that is not downloading. Together they broadcast exactly two
        // Invalid parameters errors.
        List<String> downloader = host.record(FileDownloader.EXTRA_ERROR_MESSAGE, FileDownloader.BROADCAST_ERROR);
        host.deliver(new Intent(host.app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, url("bell.wav")));
        host.deliver(new Intent(host.app, FileDownloader.class));
        host.deliver(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url("other.wav")));
        host.settle();
        assertEquals(Arrays.asList("ERROR Invalid parameters", "ERROR Invalid parameters"), downloader);
    }

    @Test
    public void cancelEndsARunningDownload() throws Exception {
        String url = url("slow.wav");
        // The cache intent is delivered without settling, and the download intent it started is
        // then delivered by hand, so the download runs while the test keeps control.
        host.deliver(cacheIntent("DOWNLOAD", url));
        // Recording starts before the download so its first PROGRESS broadcast is caught; with a
        // null key, bare action tails are recorded.
        List<String> progress = host.record(null, FileDownloader.BROADCAST_PROGRESS);
        host.deliver(shadowOf(host.app).getNextStartedService());
        // Cancels once the first bytes are in and the download waits for the rest.
        for (int i = 0; i < 1000 && progress.isEmpty(); i++) {
            // Idling the main looper lets posted progress broadcasts reach the receiver; the loop
            // gives up after about 1000 × 10 ms, or 10 s.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        host.deliver(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url));
        // Opening the latch after the cancel lets the server send the rest and close the response,
        // so nothing stays blocked on the socket.
        slowRelease.countDown();
        host.settle();
        // A cancelled download leaves CANCELLED status and no file on disk.
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void anotherIndexFileIsMergedOrRecordsTheDownloadTaggedWithIt() throws Exception {
        // Capacity 4 and no eviction listener; the map is saved under a second index file name.
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setStatus(url("old.wav"), CacheItem.Status.STOPPED);
        other.save(host.app.getFileStreamPath("Audio73172_cache.dat"));
        // With MERGE_AND_DELETE, AudioCacheLoader copies that file's entries into the current
        // cache, deletes the file, and afterwards reports the name as not found.
        host.deliver(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "Audio73172_cache.dat")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.settle();
        assertTrue(cache.hasItem(url("old.wav")));
        assertFalse(host.app.getFileStreamPath("Audio73172_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio73172_cache.dat"));

        String url = url("bell.wav");
        host.deliver(cacheIntent("DOWNLOAD", url));
        // The download intent is captured before the selection switches to other.dat and is
        // delivered afterwards.
        Intent download = shadowOf(host.app).getNextStartedService();
        cache.selectCache("other.dat", false);
        host.deliver(download);
        host.settle();
        // The result goes to INDEX, the cache selected when the download was requested, not to the
        // newly selected one.
        assertFalse(cache.hasItem(url));
        AudioCacheMap recorded = new AudioCacheMap(4, null);
        recorded.load(host.app.getFileStreamPath(INDEX));
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getStatus(url));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(recorded.getPath(url)).toPath()));
    }

    @Test
    public void anotherIndexFileIsReadEachTimeItIsLoaded() throws Exception {
        AudioCacheMap other = new AudioCacheMap(4, null);
        // Each round adds one more entry and saves the file again; finding the new entry shows
        // that LOAD_CACHE rereads the file rather than keeping its first copy.
        for (String name : new String[]{"first.wav", "second.wav"}) {
            other.setStatus(url(name), CacheItem.Status.STOPPED);
            other.save(host.app.getFileStreamPath("other.dat"));
            host.deliver(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class)
                    .putExtra(EXTRA + "FILENAME", "other.dat"));
            host.settle();
            assertTrue(AudioCacheService.findCache("other.dat").hasItem(url(name)));
        }
    }

    @Test
    public void theEldestItemIsEvictedWithItsFile() throws IOException {
        List<String> evicted = new ArrayList<>();
        // Capacity 1: setting a second key evicts the first, and the listener gets the key, the
        // path and whether the file was deleted, giving "first true".
        AudioCacheMap map = new AudioCacheMap(1, (key, path, deleted) -> evicted.add(key + " " + deleted));
        File file = File.createTempFile("first", ".wav");
        map.setPath("first", file.getPath());
        map.setStatus("second", CacheItem.Status.QUEUED);
        assertEquals(Arrays.asList("first true"), evicted);
        assertFalse(file.exists());
        assertFalse(map.hasItem("first"));
    }
}
