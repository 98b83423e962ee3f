/*
 * Drives the cache by selecting context actions on Audio450348 and checks item states in the cache
 * service, files on disk, the broadcasts a LocalBroadcastManager receiver catches, and the hit
 * counts and Accept headers a local HttpServer records. Each test serves riff.wav at its own
 * paths, adds rows for them, selects an action and waits with Host.until on a broadcast or a
 * state. A gated reply stops halfway until gate opens, so a test can act on a download in
 * progress; tearDown opens it so no handler stays blocked.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * The download cache through the activity's context actions 11-19 and the cache services: the
 * index, download, download and play, cancel/delete/rewind/play controls, the updater of another
 * index, the sync task and download errors. Tracks come from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    /**
     * Prefix shared by the broadcast actions and the extra keys that the receiver and the asserts
     * match.
     */
    private static final String PKG = "com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal";
    private Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Requests per path, written on the server's pool threads, hence a concurrent map; no entry
     * means the path was never requested.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final Map<String, String> accepts = new ConcurrentHashMap<>();
    /**
     * A single count shared by every gated reply, so one countDown releases all of them together.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private ActivityController<Audio450348> controller;

    @Before
    public void setUp() throws IOException
    {
        // The registry is static: a test starts as a new process would.
        for (String name : new String[] {"audio_cache.dat", "Audio450348_cache.dat", "other.dat"}) {
            AudioCacheService.registerMap(name, null);
        }
        // Port 0 takes a free port that url reads back; the cached pool gives each request its own
        // thread, so a gated reply waiting on gate does not hold up the other paths.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter(PKG + ".FileDownloader.broadcast.PROGRESS");

        for (String name : new String[] {"SAVED", "DOWNLOADED", "DOWNLOADING", "DELETED", "CANCELLED", "ERROR"}) {
            filter.addAction(PKG + ".AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver keeps every matching intent in arrival order, so received returns the
        // earliest match.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // The gate opens before the server stops, so a handler still waiting on it can finish its
        // reply.
        gate.countDown();
        server.stop(0);
        host.close();
        PlaylistTest.TrackArrays.arrays.clear();
    }

    /** Serves riff.wav as the type; a gated reply sends half, then waits for the gate. */
    private String serve(String path, String type, boolean gated)
    {
        // Each call adds a context, and createContext refuses a path it already has, so a test
        // serves each path once.
        byte[] body = Host.asset("riff.wav");

        server.createContext(path, exchange -> {
            hits.merge(path, 1, Integer::sum);
            // String.valueOf turns a missing Accept header into the text "null", as a
            // ConcurrentHashMap takes no null values.
            accepts.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            exchange.getResponseHeaders().add("Content-Type", type);
            // The full length is announced first, so after the first half the client keeps waiting
            // for the rest instead of seeing the end of the body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The split rounds down: a 1001-byte body goes out as 500 bytes, then the
                // remaining 501.
                out.write(body, 0, body.length / 2);
                out.flush();
                if (gated) {
                    gate.await();
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return url(path);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void launch()
    {
        controller = host.launch(null);
    }

    /** The next process: a new service loads audio_cache.dat when the activity binds it. */
    private void coldStart()
    {
        // The activity is taken down fully before host.close destroys the services; only
        // audio_cache.dat is unregistered, so the new service has to load that index from its
        // file.
        controller.pause().stop().destroy();
        host.close();
        AudioCacheService.registerMap("audio_cache.dat", null);
        host = new Host();
        launch();
    }

    /** Restarts the activity, which binds the cache service again. */
    private void restart()
    {
        // The same activity stops and comes back, binding the cache service again without a new
        // Host; settle runs what the restart posts.
        controller.pause().stop();
        controller.start().resume();
        host.settle();
    }

    /** Adds a remote track to the shown playlist and returns its row. */
    private int addRemote(String url)
    {
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        // The item goes straight into the adapter's playlist and the adapter is notified, so the
        // new row is the playlist's last index.
        Playlist playlist = ((PlaylistAdapter) recycler.getAdapter()).playlist;

        playlist.items.add(new AudioItem(url, "Remote", "", false));
        recycler.getAdapter().notifyDataSetChanged();
        return playlist.size() - 1;
    }

    /** A context menu item: the group id is the action, the item id the row. */
    private void select(int action, int row)
    {
        RoboMenuItem item = new RoboMenuItem(row);

        item.setGroupId(action);
        // settle runs whatever the selection posts before the test goes on, so an action's
        // immediate effects can be asserted right away.
        controller.get().onContextItemSelected(item);
        host.settle();
    }

    /**
     * The first kept broadcast whose action ends in the name and, when uri is not null, whose
     * FROM_URI extra equals it; null until one arrives, which Host.until polls on.
     */
    private Intent received(String name, String uri)
    {
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("." + name)
                    && (uri == null || uri.equals(intent.getStringExtra(PKG + ".extra.FROM_URI")))) {
                return intent;
            }
        }
        return null;
    }

    private CacheItem.CacheState state(String uri)
    {
        return host.cacheService.getItem(uri).state;
    }

    @Test
    public void indexIsLoadedMergedWithTheOldFileAndSavedForTheNextStart() throws IOException
    {
        // An index under the old file name, holding one CANCELLED entry, exists before launch; the
        // asserts expect it merged into audio_cache.dat and the old file gone.
        AudioCacheMap old = new AudioCacheMap(null);

        old.setState("http://old/track.wav", CacheItem.CacheState.CANCELLED);
        AudioCacheSaver.write(host.app, "Audio450348_cache.dat", old);
        launch();
        assertEquals("audio_cache.dat", host.cacheService.currentFileName);
        assertEquals(CacheItem.CacheState.CANCELLED, state("http://old/track.wav"));
        assertFalse(host.app.getFileStreamPath("Audio450348_cache.dat").exists());
        String url = serve("/kept.wav", "audio/wav", false);

        select(12, addRemote(url));
        // SAVED means the index was written, so the cold start below must find the new track in
        // audio_cache.dat.
        host.until(() -> received("SAVED", null) != null);
        coldStart();
        assertTrue(host.cacheService.isInCache(url));
        assertEquals(CacheItem.CacheState.CANCELLED, state("http://old/track.wav"));
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheFolderOnce() throws IOException
    {
        launch();
        // Gated: the download stops halfway, leaving time to check its DOWNLOADING state and
        // progress notification.
        String url = serve("/track.wav", "audio/wav", true);
        int row = addRemote(url);

        select(12, row);
        host.until(() -> received("PROGRESS", url) != null);
        assertEquals(CacheItem.CacheState.DOWNLOADING, state(url));
        Notification progress = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);

        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // A second download request while the first runs starts no new fetch; hits stays at 1
        // through all three selections.
        select(12, row);
        gate.countDown();
        host.until(() -> received("DOWNLOADED", url) != null);
        String path = host.cacheService.getFilePath(url);

        assertTrue(received("DOWNLOADING", url) != null);
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(url));
        assertTrue(host.cacheService.isInCache(url));
        assertEquals(host.app.getExternalFilesDir("audio_cache"), new File(path).getParentFile());
        assertArrayEquals(Host.asset("riff.wav"), Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accepts.get("/track.wav"));
        // Asked again, the cached track is not fetched, and the service leaves the foreground.
        select(12, row);
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
        assertEquals(1, (int) hits.get("/track.wav"));
    }

    @Test
    public void downloadThenPlayPlaysTheDownloadedFile()
    {
        launch();
        String url = serve("/play.wav", "audio/wav", false);

        // Action 11 downloads and then plays: the player gets the cached file, so it is not
        // streaming, and the server was hit once.
        select(11, addRemote(url));
        host.until(() -> host.audioService.isPlaying());
        assertEquals(url, host.audioService.getCurrentItem().uri);
        assertTrue(host.cacheService.isInCache(url));
        assertFalse(host.audioService.isStreaming());
        assertEquals(1, (int) hits.get("/play.wav"));
    }

    @Test
    public void cancelDeleteRewindAndPlayControlsActOnTheRow()
    {
        launch();
        String running = serve("/running.wav", "audio/wav", true);
        String queued = serve("/queued.wav", "audio/wav", false);
        int runningRow = addRemote(running);
        int queuedRow = addRemote(queued);

        select(12, runningRow);
        host.until(() -> received("PROGRESS", running) != null);
        select(12, queuedRow);
        assertEquals(CacheItem.CacheState.QUEUED, state(queued));
        // Both are cancelled while the gate still holds the first, so its half-written file is
        // removed and the queued one never reaches the server.
        select(13, runningRow);
        select(13, queuedRow);
        gate.countDown();
        host.until(() -> state(running) == CacheItem.CacheState.CANCELLED
                && state(queued) == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(host.cacheService.getFilePath(running)).exists());
        assertNull(hits.get("/queued.wav"));

        String kept = serve("/kept.wav", "audio/wav", false);
        int keptRow = addRemote(kept);

        select(12, keptRow);
        host.until(() -> host.cacheService.isInCache(kept));
        String path = host.cacheService.getFilePath(kept);

        select(19, keptRow);
        host.until(() -> received("DELETED", kept) != null);
        assertFalse(new File(path).exists());
        assertFalse(host.cacheService.isInCache(kept));
        // After the delete a position of 5000 is set, and action 18 puts it back to 0.
        host.cacheService.setPlaybackPosition(kept, 5000);
        select(18, keptRow);
        assertEquals(0, host.cacheService.getItem(kept).playbackPosition);

        select(14, keptRow);
        host.until(() -> host.audioService.isPlaying());
        assertEquals(kept, host.audioService.getCurrentItem().uri);
        select(16, keptRow);
        assertTrue(host.audioService.isPaused());
        select(15, keptRow);
        host.until(() -> host.audioService.isPlaying());
        select(17, keptRow);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void downloadOfAnotherIndexIsRecordedThereAndThenPlays() throws IOException
    {
        launch();
        String url = serve("/other.wav", "audio/wav", true);
        int row = addRemote(url);

        // Another activity's index is current when the download starts.
        host.cacheService.setCurrentFile("other.dat", false);
        select(11, row);
        host.until(() -> state(url) == CacheItem.CacheState.DOWNLOADING);
        // The restart binds the cache service again, which switches its current index back to
        // audio_cache.dat while the gate still holds the download.
        restart();
        assertEquals("audio_cache.dat", host.cacheService.currentFileName);
        // Released only now, the download is recorded in other.dat, not in the current index, and
        // then plays.
        gate.countDown();
        host.until(() -> host.audioService.getCurrentItem() != null
                && url.equals(host.audioService.getCurrentItem().uri));
        AudioCacheMap other = AudioCacheLoader.read(host.app, "other.dat");

        assertTrue(other.isCached(url));
        assertTrue(new File(other.getFilePath(url)).exists());
        assertFalse(host.cacheService.hasItem(url));
    }

    @Test
    @Config(shadows = PlaylistTest.TrackArrays.class)
    public void syncTaskMarksEntriesWhoseFilesAreGoneOnAColdStartAndOnReturn()
    {
        String gone = serve("/gone.wav", "audio/wav", true);
        String stays = serve("/stays.wav", "audio/wav", true);

        // Rows 0 and 1 are expected to be gone and stays; both replies are gated, so both
        // downloads start before either can finish.
        TrackInfoTest.tracks(new String[] {gone, "Gone", "", "remote"}, new String[] {stays, "Stays", "", "remote"});
        launch();
        select(12, 0);
        select(12, 1);
        gate.countDown();
        host.until(() -> received("SAVED", null) != null);
        assertTrue(host.cacheService.isInCache(gone) && host.cacheService.isInCache(stays));
        // Deleting gone's file behind the cache leaves an entry whose file is missing; after the
        // cold start it must turn NONE while stays keeps DOWNLOADED.
        assertTrue(new File(host.cacheService.getFilePath(gone)).delete());
        coldStart();
        host.until(() -> state(gone) == CacheItem.CacheState.NONE);
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(stays));

        // The marked track is streamed from its URL.
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.until(() -> host.audioService.isPlaying());
        assertTrue(host.audioService.isStreaming());

        assertTrue(new File(host.cacheService.getFilePath(stays)).delete());
        restart();
        host.until(() -> state(stays) == CacheItem.CacheState.NONE);
    }

    @Test
    public void htmlRepliesAndHttpErrorsEndInError()
    {
        launch();
        // Two ways to fail: a reply typed text/html, and a path the server never registered, which
        // answers 404.
        String page = serve("/page.html", "text/html; charset=utf-8", false);
        String missing = url("/missing.wav");

        select(12, addRemote(page));
        select(12, addRemote(missing));
        host.until(() -> state(page) == CacheItem.CacheState.ERROR && state(missing) == CacheItem.CacheState.ERROR);
        List<String> messages = new ArrayList<>();

        // Each ERROR broadcast becomes "file | message", so the asserts can match the URL and look
        // for the reason in the text.
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".ERROR")) {
                messages.add(intent.getStringExtra(PKG + ".extra.FILE") + " | " + intent.getStringExtra(PKG + ".extra.ERROR_MESSAGE"));
            }
        }
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.startsWith(page + " | ") && m.contains("text/html")));
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.startsWith(missing + " | ") && m.contains("404")));
        assertFalse(host.cacheService.isInCache(page));
    }
}
