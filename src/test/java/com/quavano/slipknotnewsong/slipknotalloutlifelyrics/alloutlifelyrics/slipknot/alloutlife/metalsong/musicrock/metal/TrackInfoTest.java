/*
 * Tests the context menu's Track info dialog for bundled files, remote files read over HTTP, live
 * streams, and the failure paths. tracks() replaces the playlist through the
 * PlaylistTest.TrackArrays shadow before launch; RingtoneTest shares longPress() and pick(), which
 * drive the row's context menu. trackInfo() waits past any progress dialog until the info dialog
 * with its title view is the latest one. Remote data comes from host.serve or a ShoutcastServer on
 * a free port, while plain sockets stand in for a silent or a closed server.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import shoutcast.ShoutcastServer;

/**
 * The context menu's "Track info" dialog for bundled, remote and live tracks. Remote files come
 * from the host's HTTP server, live streams from the Shoutcast stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistTest.TrackArrays.class)
public class TrackInfoTest
{
    /**
     * The dialog's text is compared line by line using the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");
    private final Host host = new Host();

    @After
    public void tearDown()
    {
        PlaylistTest.TrackArrays.arrays.clear();
        host.close();
    }

    /** Makes the playlist these tracks, each {file, title, description, type}. */
    static void tracks(String[]... tracks)
    {
        // Transposes the tracks into one array per field, in the order of ids, so each track must
        // have four entries; {"a","A","x","file"} and {"b","B","y","live"} become files {"a","b"},
        // titles {"A","B"} and so on.
        int[] ids = {R.array.Audio450348_track_files, R.array.Audio450348_track_titles,
            R.array.Audio450348_track_descriptions, R.array.Audio450348_track_types};

        for (int field = 0; field < ids.length; field++) {
            String[] array = new String[tracks.length];

            for (int i = 0; i < tracks.length; i++) {
                array[i] = tracks[i][field];
            }
            PlaylistTest.TrackArrays.arrays.put(ids[field], array);
        }
    }

    /** Long-presses the row; returns its context menu's list. */
    static ListView longPress(Audio450348 activity, int row)
    {
        RecyclerView recycler = activity.findViewById(R.id.recycler);

        // The row is a child index of the recycler, so only rows currently laid out can be
        // pressed; the long click must be handled.
        assertTrue(recycler.getChildAt(row).performLongClick());
        // The context menu is a framework AlertDialog, not the support one used for other dialogs.
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Picks the entry with that text from a context menu's list. */
    static void pick(Host host, ListView menu, int textRes)
    {
        String text = menu.getContext().getString(textRes);

        // Items are compared as strings and the first match is clicked; if none matches, the test
        // fails naming the missing text.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
                menu.performItemClick(menu, i, menu.getAdapter().getItemId(i));
                host.settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + text);
    }

    private Dialog trackInfo(Audio450348 activity, int row)
    {
        pick(host, longPress(activity, row), R.string.audio_context_menu_track_info);
        // A progress dialog may come first, so the wait goes on until the latest dialog has a
        // title_text view.
        host.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);

        // A hidden view gives null, so tests can assert that a section is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** riff.wav with artist, album and year INFO tags added. */
    private static byte[] taggedWav()
    {
        // Builds a RIFF INFO list: each tag is its 4-letter id, a little-endian 4-byte size and a
        // NUL-terminated ASCII value, padded to an even length.
        ByteArrayOutputStream info = new ByteArrayOutputStream();

        info.writeBytes("INFO".getBytes(StandardCharsets.US_ASCII));
        for (String[] tag : new String[][] {{"IART", "Test Band"}, {"IPRD", "Test Album"}, {"ICRD", "2024"}}) {
            byte[] value = (tag[1] + "\0").getBytes(StandardCharsets.US_ASCII);

            info.writeBytes(tag[0].getBytes(StandardCharsets.US_ASCII));
            info.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value.length).array());
            info.writeBytes(value);
            // The size field counts only the value; "Test Album" plus NUL is 11 bytes, so one pad
            // byte follows it, while "Test Band" plus NUL is 10 and needs none.
            if (value.length % 2 == 1) {
                info.write(0);
            }
        }
        byte[] riff = Host.asset("riff.wav");
        // The LIST chunk goes after the original bytes: 8 header bytes ("LIST" and its size) plus
        // the INFO body.
        ByteBuffer wav = ByteBuffer.allocate(riff.length + 8 + info.size()).order(ByteOrder.LITTLE_ENDIAN);

        wav.put(riff).put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt(info.size()).put(info.toByteArray());
        // The RIFF size at offset 4 counts everything after the "RIFF" id and that size field,
        // hence the total minus 8.
        wav.putInt(4, wav.capacity() - 8);
        return wav.array();
    }

    @Test
    public void bundledTrackShowsTitleWithItsTagsAndDescription()
    {
        Audio450348 activity = host.launch(null).get();
        // The expected title adds only the tags riff.wav actually has: the first after a blank
        // line, each later one on its own line, so an artist alone gives "Riff" + NL + NL +
        // artist.
        Map<Integer, String> tags = Host.Wav.read(Host.asset("riff.wav")).tags;
        StringBuilder extra = new StringBuilder();

        for (int key : new int[] {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR}) {
            if (tags.get(key) != null) {
                extra.append(extra.length() == 0 ? NL + NL : NL).append(tags.get(key));
            }
        }
        Dialog dialog = trackInfo(activity, 0);

        assertEquals("Riff" + extra, text(dialog, R.id.title_text));
        assertEquals("A low guitar-like riff", text(dialog, R.id.description_text));

        // Asked again for another track, the dialog shows that track's text.
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(dialog.isShowing());
        dialog = trackInfo(activity, 1);
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, R.id.title_text).startsWith("Drums"));
    }

    @Test
    public void remoteFileShowsTheTagsReadAtItsUrl()
    {
        // host.serve gives the URL used as the file field; the title must carry the three INFO
        // tags read from it.
        tracks(new String[] {host.serve("/tagged.wav", taggedWav(), "audio/wav"), "Web song", "From the web", "remote"});
        Dialog dialog = trackInfo(host.launch(null).get(), 0);

        assertEquals("Web song" + NL + NL + "Test Band" + NL + "Test Album" + NL + "2024", text(dialog, R.id.title_text));
        assertEquals("From the web", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsServersStatusPage() throws Exception
    {
        File audio = File.createTempFile("stream", ".wav");

        Files.write(audio.toPath(), Host.asset("riff.wav"));
        // Port 0 picks a free port; the status page checked below reports the values passed here:
        // bitrate 64, max listeners 20 and the song "Band - Song, live".
        try (ShoutcastServer radio = new ShoutcastServer(0, audio, "Test radio", 64, 20, "Band - Song, live").start()) {
            String url = "http://127.0.0.1:" + radio.getPort() + "/stream";
            InputStream listener = new URL(url).openStream();

            // Reading one byte makes sure the listener is connected, so the status page counts one
            // listener.
            assertTrue(listener.read() >= 0);
            tracks(new String[] {url, "Radio", "Live all day", "live"});
            Audio450348 activity = host.launch(null).get();
            Dialog dialog = trackInfo(activity, 0);

            assertEquals("Radio" + NL + NL + "Band - Song, live", text(dialog, R.id.title_text));
            assertEquals(activity.getString(R.string.metadata_status_online) + NL
                    + "Listeners: 1 (1 unique)" + NL
                    + activity.getString(R.string.metadata_peak_listeners, 1) + NL
                    + activity.getString(R.string.metadata_max_listeners, 20) + NL
                    + activity.getString(R.string.metadata_bitrate, 64), text(dialog, R.id.shoutcast_text));
            assertEquals("Live all day", text(dialog, R.id.description_text));
            // The listener is closed inside the try so the server shuts down with no open client;
            // the temporary file is deleted even when an assertion fails.
            listener.close();
        } finally {
            audio.delete();
        }
    }

    @Test
    public void missingAssetCancelAndFailedFetchTakeTheirCodedPaths() throws Exception
    {
        Audio450348 activity;
        int closedPort;

        // Binding a free port and closing it at once leaves a port where connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        try (ServerSocket silent = new ServerSocket(0)) {
            // The silent server accepts but never answers; the timeout keeps accept from blocking
            // the test for ever.
            silent.setSoTimeout(20000);
            tracks(new String[] {"missing.wav", "Missing", "Not shipped", "file"},
                    new String[] {"http://127.0.0.1:" + silent.getLocalPort() + "/", "Silent", "Never answers", "live"},
                    new String[] {"http://127.0.0.1:" + closedPort + "/", "Down", "Server is down", "live"});
            activity = host.launch(null).get();

            // A bundled file that is not there: the toast, and no dialog.
            pick(host, longPress(activity, 0), R.string.audio_context_menu_track_info);
            // A missing asset shows the toast, and the latest dialog stays the dismissed progress
            // dialog, so no info dialog is shown.
            assertEquals(activity.getString(R.string.unable_to_read_asset, "missing.wav"), ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            // Cancelling the progress dialog while the server is silent: no dialog follows.
            pick(host, longPress(activity, 1), R.string.audio_context_menu_track_info);
            Dialog progress = ShadowDialog.getLatestDialog();

            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            // Accepting the app's connection keeps its request in flight while the progress dialog
            // is cancelled; closing the socket then ends the request.
            Socket request = silent.accept();

            progress.cancel();
            request.close();
            host.settle();
            assertFalse(progress.isShowing());
            // No newer dialog appeared after the cancel.
            assertEquals(progress, ShadowDialog.getLatestDialog());
        }
        // A fetch that fails: title and description only.
        Dialog dialog = trackInfo(activity, 2);

        assertEquals("Down", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals("Server is down", text(dialog, R.id.description_text));
    }

    @Test
    public void openDialogComesBackAfterRotationWithTextAndScroll()
    {
        // Two hundred extra lines make the description tall enough to scroll 300 pixels.
        String description = "A very long description" + "\nline".repeat(200);

        tracks(new String[] {"riff.wav", "Riff", description, "file"});
        ActivityController<Audio450348> controller = host.launch(null);
        Dialog before = trackInfo(controller.get(), 0);
        String title = text(before, R.id.title_text);
        ScrollView scroll = before.findViewById(R.id.scrollview);

        // Scrolling before layout would leave the offset at zero, so the test waits for the scroll
        // view to have a height.
        host.until(() -> scroll.getHeight() > 0);
        scroll.scrollTo(0, 300);
        assertEquals(300, scroll.getScrollY());
        // Recreating builds a new activity; the dialog must come back as new views with the same
        // text and scroll offset.
        controller.recreate();
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ScrollView restored = dialog.findViewById(R.id.scrollview);

        assertFalse(before.isShowing());
        assertTrue(dialog.isShowing() && restored != scroll);
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(description, text(dialog, R.id.description_text));
        assertEquals(300, restored.getScrollY());
    }
}
