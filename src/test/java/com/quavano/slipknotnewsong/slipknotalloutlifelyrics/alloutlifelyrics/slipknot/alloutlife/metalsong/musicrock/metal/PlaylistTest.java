/*
 * Robolectric tests of how Audio450348 and its playlist manager build the track list, expand
 * remote M3U playlists, save the result to a JSON file, load it on the next start, and report
 * staleness, cancels and failures. remotePlaylist starts a loopback HttpServer whose handler
 * counts each fetch and waits on `gate` before answering, so a test can hold an expansion open by
 * swapping in a latch of count 1. The TrackArrays shadow replaces the track arrays with ones
 * naming the server's URL. The manager's broadcasts are recorded in `received` as "ACTION:STATUS",
 * and its current status is polled with readStatus.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import static com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The playlist as Audio450348 and its playlist manager build, expand, save and load it. Remote
 * playlists come from an HTTP server on a free local port; TrackArrays puts its URL in the track
 * arrays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistTest.TrackArrays.class)
public class PlaylistTest
{
    /**
     * Name of the file the manager saves the playlist to, read back by saved().
     */
    private static final String FILE = "Audio450348_playlist.json";
    private static final String EXTRA = PlaylistTest.class.getPackage().getName() + ".PlaylistManager.extra.";
    private final Host host = new Host();
    private final List<String> received = new ArrayList<>();
    /**
     * Incremented on the server's threads, so it is atomic.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads it; a count of 0 makes await return at
     * once, so fetches answer immediately unless a test swaps the latch.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;

    /** Records the manager's broadcasts as "ACTION:STATUS". */
    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter();
        // Each action is this prefix plus a name; the receiver strips the prefix, so a saved
        // broadcast with no status is recorded as "PLAYLIST_SAVED:null".
        String prefix = Audio450348_PlaylistManager.getPrefix() + "broadcast.";

        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent.getAction().substring(prefix.length()) + ":" + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // Releasing the gate first frees any handler still waiting, which would otherwise hold its
        // thread for up to 20 seconds.
        gate.countDown();
        // The map is static and shared by all tests, so it is emptied to let the next test see the
        // real arrays.
        TrackArrays.arrays.clear();
        if (server != null) {
            server.stop(0);
        }
        host.close();
    }

    /** Serves an M3U of n songs at /list.m3u and names it, after riff.wav, in the track arrays. */
    private String remotePlaylist(int n) throws Exception
    {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");

        // For n = 2 the body is "#EXTM3U", then "#EXTINF:60,Song 1" and "song1.wav", then
        // "#EXTINF:60,Song 2" and "song2.wav", each on its own line.
        for (int i = 1; i <= n; i++) {
            m3u.append("#EXTINF:60,Song ").append(i).append("\nsong").append(i).append(".wav\n");
        }
        byte[] body = m3u.toString().getBytes(StandardCharsets.UTF_8);

        // Port 0 lets the system pick a free port, read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            fetches.incrementAndGet();
            try {
                // The wait is bounded, so if the gate is never opened the handler still answers
                // after 20 seconds.
                gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Two tracks: the local riff.wav and the remote list, typed "playlist", which expands into
        // n songs after Riff.
        TrackArrays.arrays.put(R.array.Audio450348_track_files, new String[] {"riff.wav", base + "/list.m3u"});
        TrackArrays.arrays.put(R.array.Audio450348_track_titles, new String[] {"Riff", "Radio"});
        TrackArrays.arrays.put(R.array.Audio450348_track_descriptions, new String[] {"A low riff", "Live set"});
        TrackArrays.arrays.put(R.array.Audio450348_track_types, new String[] {"file", "playlist"});
        return base;
    }

    private JSONObject saved() throws Exception
    {
        // The whole file is read as UTF-8 and parsed as one JSON object.
        return new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()),
                StandardCharsets.UTF_8));
    }

    private PlaylistStatus status()
    {
        return Audio450348_PlaylistManager.readStatus(host.app);
    }

    private void until(PlaylistStatus status)
    {
        host.until(() -> status() == status);
    }

    private void untilReceived(String broadcast)
    {
        host.until(() -> received.contains(broadcast));
    }

    private static RecyclerView list(Audio450348 activity)
    {
        return activity.findViewById(R.id.recycler);
    }

    /** The rows' texts, and the rows whose current-track marker shows. */
    private static List<String> rows(Audio450348 activity)
    {
        List<String> rows = new ArrayList<>();

        // Only child views are visited, so rows that are not laid out are left out.
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            rows.add(Start.texts(list(activity).getChildAt(i)));
        }
        return rows;
    }

    private static List<Integer> marked(Audio450348 activity)
    {
        List<Integer> marked = new ArrayList<>();

        for (int i = 0; i < list(activity).getChildCount(); i++) {
            // The indexes are child positions, which equal adapter positions only while the list
            // is not scrolled.
            if (list(activity).getChildAt(i).findViewById(R.id.playlist_row_now_playing).getVisibility() == View.VISIBLE) {
                marked.add(i);
            }
        }
        return marked;
    }

    private static MenuItem refreshItem(Audio450348 activity)
    {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private Intent managerIntent(String action, String filename)
    {
        // An explicit intent to the manager, with an action of prefix, "action." and the given
        // name; the filename extra may be null.
        return new Intent(Audio450348_PlaylistManager.getPrefix() + "action." + action, null, host.app,
                Audio450348_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void listShowsOneRowPerTrackInArrayOrderAndMarksTheCurrentOne()
    {
        Audio450348 activity = host.launch(null).get();
        Resources res = activity.getResources();
        String[] titles = res.getStringArray(R.array.Audio450348_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio450348_track_descriptions);
        List<String> expected = new ArrayList<>();

        for (int i = 0; i < titles.length; i++) {
            expected.add(titles[i] + " | " + descriptions[i]);
        }
        assertEquals(expected, rows(activity));
        // No row is marked before one is played; clicking row 1 then marks exactly that row.
        assertEquals(List.of(), marked(activity));
        list(activity).getChildAt(1).performClick();
        host.settle();
        assertEquals(List.of(1), marked(activity));

        // A long press opens the activity's context menu for that row; its choice reaches the activity.
        assertTrue(list(activity).getChildAt(0).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();

        // The dialog's title is the long-pressed row's title and its last item is Share, which
        // starts a share activity carrying that title.
        assertEquals(titles[0], shadowOf(menu).getTitle());
        assertEquals("Share", items.getItem(items.getCount() - 1).toString());
        shadowOf(menu).clickOnItem(items.getCount() - 1);
        host.settle();
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(titles[0]));
    }

    @Test
    public void remotePlaylistIsExpandedSavedAndLoadedOnTheNextStart() throws Exception
    {
        remotePlaylist(2);
        ActivityController<Audio450348> first = host.launch(null);

        until(SAVED);
        List<String> expanded = List.of("Riff | A low riff", "Song 1 | Live set", "Song 2 | Live set");

        assertEquals(expanded, rows(first.get()));
        // On the first start there is no saved file, so loading fails with NOT_FOUND, then the
        // list is expanded and saved.
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null"), received);
        JSONObject saved = saved();

        assertEquals(3, saved.getJSONArray("items").length());
        // The timestamp is the time of the expansion, so it is less than a minute old here.
        assertTrue(System.currentTimeMillis() - saved.getLong("timestamp") < 60000);
        first.pause().stop().destroy();
        host.settle();
        received.clear();

        Audio450348 second = host.launch(null).get();

        // The second start loads the file and saves it again, without fetching the M3U: the fetch
        // count stays 1.
        untilReceived("PLAYLIST_SAVED:null");
        assertEquals("PLAYLIST_LOADED:null", received.get(0));
        assertEquals(expanded, rows(second));
        assertEquals(1, fetches.get());
        assertEquals("Audio450348", ((PlaylistAdapter) list(second).getAdapter()).playlist.folder);
    }

    @Test
    public void refreshShowsProgressUntilTheExpansionEnds() throws Exception
    {
        remotePlaylist(2);
        Audio450348 activity = host.launch(null).get();

        until(SAVED);
        assertFalse(refreshItem(activity).isActionViewExpanded());
        // Only fetches started from now on are held at the gate.
        gate = new CountDownLatch(1);
        activity.onOptionsItemSelected(refreshItem(activity));
        // Waiting for the second fetch means the refresh is inside its expansion when the
        // assertions run.
        host.until(() -> fetches.get() == 2);
        // While the expansion runs, the refresh item's action view is expanded as a progress sign;
        // it collapses once the list is saved.
        assertTrue(refreshItem(activity).isActionViewExpanded());
        assertTrue(Audio450348_PlaylistManager.isExpanding(host.app));
        gate.countDown();
        until(SAVED);
        assertFalse(refreshItem(activity).isActionViewExpanded());
        assertTrue(received.contains("PLAYLIST_EXPANDED:null"));
    }

    @Test
    public void failedFetchOrSaveAndStaleFileAreReported() throws Exception
    {
        String base = remotePlaylist(2);
        // The saved file cannot be written where a directory stands.
        File file = host.app.getFileStreamPath(FILE);

        // A directory at the file's path makes writing the file fail, which the manager reports as
        // ERROR_SAVING.
        assertTrue(file.mkdirs());
        ActivityController<Audio450348> first = host.launch(null);

        until(ERROR_SAVING);
        assertTrue(received.contains("ERROR:ERROR_SAVING"));
        first.pause().stop().destroy();
        host.settle();
        assertTrue(file.delete());

        // Expanded 23 hours ago: loaded with no fetch, and saved again with the time of its expansion.
        ActivityController<Audio450348> second = host.launch(null);

        until(SAVED);
        second.pause().stop().destroy();
        host.settle();
        JSONObject saved = saved();
        // 23 × 3,600,000 ms = 82,800,000 ms, under a day.
        long expanded = System.currentTimeMillis() - 23 * 3600000L;

        Files.write(file.toPath(), saved.put("timestamp", expanded).toString().getBytes(StandardCharsets.UTF_8));
        received.clear();
        int fetched = fetches.get();
        ActivityController<Audio450348> young = host.launch(null);

        untilReceived("PLAYLIST_SAVED:null");
        assertEquals("PLAYLIST_LOADED:null", received.get(0));
        young.pause().stop().destroy();
        host.settle();
        assertEquals(fetched, fetches.get());
        // The load and save keep the saved time of the expansion rather than writing the time of
        // the save.
        assertEquals(expanded, saved().getLong("timestamp"));

        // Two hours later it is a day and an hour old: stale, and expanded again.
        saved = saved().put("timestamp", expanded - 2 * 3600000L);
        Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        received.clear();
        Audio450348 stale = host.launch(null).get();

        untilReceived("PLAYLIST_SAVED:null");
        assertEquals("PLAYLIST_NOT_LOADED:STALE", received.get(0));
        assertEquals(fetched + 1, fetches.get());

        // A playlist URL that is not found ends in ERROR_EXPANDING, and the refresh stops.
        TrackArrays.arrays.get(R.array.Audio450348_track_files)[1] = base + "/missing.m3u";
        stale.onOptionsItemSelected(refreshItem(stale));
        until(ERROR_EXPANDING);
        assertTrue(received.contains("ERROR:ERROR_EXPANDING"));
        assertFalse(refreshItem(stale).isActionViewExpanded());
    }

    @Test
    public void cancelStopsALoadOrAnExpandAndRestartRepeatsTheLastStep() throws Exception
    {
        remotePlaylist(2);
        gate = new CountDownLatch(1);
        ActivityController<Audio450348> controller = host.launch(null);

        // The first fetch is held at the gate, so the manager stays in its expansion.
        host.until(() -> fetches.get() == 1);
        assertEquals(EXPANDING, status());
        // During that expansion isLoading and isSaving also report true.
        assertTrue(Audio450348_PlaylistManager.isLoading(host.app) && Audio450348_PlaylistManager.isSaving(host.app));
        host.app.startService(managerIntent("CANCEL", null));
        until(CANCELLED_EXPANDING);
        assertTrue(received.contains("ERROR:CANCELLED_EXPANDING"));
        // Releasing the gate frees the handler that the cancelled expansion left waiting.
        gate.countDown();

        // After a save, a restart loads the file; after an expand, it expands again.
        controller.get().onOptionsItemSelected(refreshItem(controller.get()));
        until(SAVED);
        received.clear();
        // The last step was a save, so the restart loads the file and the fetch count stays 2.
        controller.pause().stop().restart().start().resume();
        untilReceived("PLAYLIST_LOADED:null");
        assertEquals(2, fetches.get());
        controller.pause().stop();
        until(SAVED);
        // An EXPAND sent straight to the manager, with the array resource ids, becomes the last
        // step, so the next restart expands again: a third fetch here and a fourth after it.
        host.app.startService(managerIntent("EXPAND", null)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio450348_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio450348_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio450348_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio450348_track_types));
        until(EXPANDED);
        controller.restart().start().resume();
        host.until(() -> fetches.get() == 4 && status() == SAVED);

        // A load held open (the file is a pipe nobody writes yet) is cancelled.
        File pipe = host.app.getFileStreamPath("pipe.json");

        // mkfifo creates a named pipe; a reader of it waits until something is written, which
        // holds the load open.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.app.startService(managerIntent("LOAD", "pipe.json"));
        until(LOADING);
        assertTrue(Audio450348_PlaylistManager.isLoading(host.app));
        // While only loading, the manager reports neither expanding nor saving.
        assertFalse(Audio450348_PlaylistManager.isExpanding(host.app) || Audio450348_PlaylistManager.isSaving(host.app));
        host.app.startService(managerIntent("CANCEL", null));
        host.settle();
        // Writing the saved playlist into the pipe lets the held read finish, after which the
        // cancel is reported as CANCELLED_LOADING.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()));
        }
        until(CANCELLED_LOADING);
        assertTrue(received.contains("ERROR:CANCELLED_LOADING"));
    }

    @Test
    public void aPlayWaitingForTheListPlaysItsTrackOnceTheListIsExpandedAgain() throws Exception
    {
        remotePlaylist(2);
        // song1.wav is served with the bytes of the bundled riff.wav.
        server.createContext("/song1.wav", exchange -> {
            byte[] body = Host.asset("riff.wav");

            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        Audio450348 activity = host.launch(null).get();

        until(SAVED);
        // The saved file is gone and the service holds another list when the download ends.
        assertTrue(host.app.deleteFile(FILE));
        host.audioService.setPlaylist(new Playlist.PlaylistExpander("Other/list", "Other").build());
        RoboMenuItem downloadAndPlay = new RoboMenuItem(1);

        downloadAndPlay.setGroupId(11);
        activity.onContextItemSelected(downloadAndPlay);
        host.until(() -> fetches.get() == 2 && status() == SAVED);
        assertEquals("Song 1", host.audioService.getNowPlayingText());
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void firstFullyVisibleRowIsShownAgainOnTheNextStart() throws Exception
    {
        // 40 songs plus Riff give 41 rows, enough to scroll.
        remotePlaylist(40);
        ActivityController<Audio450348> first = host.launch(null);

        until(SAVED);
        LinearLayoutManager layout = (LinearLayoutManager) list(first.get()).getLayoutManager();

        // Adapter position 20 is Song 20, since position 0 is Riff.
        layout.scrollToPositionWithOffset(20, 0);
        host.settle();
        assertEquals(20, layout.findFirstCompletelyVisibleItemPosition());
        first.pause().stop().destroy();
        host.settle();
        received.clear();

        Audio450348 second = host.launch(null).get();

        untilReceived("PLAYLIST_LOADED:null");
        assertEquals(20, ((LinearLayoutManager) list(second).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // The first child of the restored list is therefore the Song 20 row.
        assertTrue(rows(second).get(0).startsWith("Song 20 "));
    }

    /** Resources whose track arrays a test can replace. */
    @Implements(Resources.class)
    public static class TrackArrays extends ShadowResources
    {
        /**
         * Replacement arrays by resource id; ids not in the map use the real resources.
         */
        static final Map<Integer, String[]> arrays = new HashMap<>();
        @RealObject
        private Resources realResources;

        @Implementation
        protected String[] getStringArray(int id)
        {
            String[] array = arrays.get(id);

            // A clone is returned, so a caller changing its copy does not change the map; a test
            // changes what later calls see only by changing the array held in the map.
            return array != null ? array.clone()
                    : reflector(ResourcesReflector.class, realResources).getStringArray(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector
        {
            @Direct
            String[] getStringArray(int id);
        }
    }
}
