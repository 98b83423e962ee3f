/*
 * Robolectric tests that drive the playback screen Audio450348 and AudioService together through
 * one Host, by clicking views, choosing menu items and letting time pass on the main looper. Each
 * test checks the views, the service's state and the order of the state broadcasts the service
 * sends. setUp registers a receiver that appends the STATE extra of every local STATE_CHANGED
 * broadcast to `states`, so a test can assert the exact sequence, for example Preparing then
 * Playing for each started track. Every helper that acts on the screen calls host.settle
 * afterwards, so posted work has run before the next assertion.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of playback, through Audio450348 and AudioService as the app joins them.
 * The bundled tracks are WAVs of 2000 ms (riff, drums) and 3000 ms (outro).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * Broadcast action and extra names are built from this class's package name, so moving the
     * test to another package changes the names it listens for.
     */
    private static final String PACKAGE = PlaybackTest.class.getPackage().getName();

    /**
     * JUnit makes a new instance for each test method, so each test gets its own Host and its own
     * service reference.
     */
    private final Host host = new Host();
    private final AudioService service = host.audioService;
    /**
     * Entries are kept in arrival order and never trimmed; a test that checks one stretch of
     * playback clears the list first.
     */
    private final List<String> states = new ArrayList<>();
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A broadcast without the STATE extra adds null here.
            states.add(intent.getStringExtra(PACKAGE + ".extra.STATE"));
        }
    };
    /**
     * Kept so tests can run the screen through pause, stop, destroy, restart or recreate.
     */
    private ActivityController<Audio450348> controller;
    private Audio450348 activity;

    @Before
    public void setUp()
    {
        IntentFilter filter = new IntentFilter(PACKAGE + ".broadcast.STATE_CHANGED");

        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any launch, so the first Preparing of a test is not missed.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(stateReceiver, filter);
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(stateReceiver);
        host.close();
    }

    private void launch(Intent intent)
    {
        controller = host.launch(intent);
        activity = controller.get();
    }

    private void tap(int id)
    {
        // The click runs synchronously; settling afterwards lets posted work finish before the
        // caller asserts.
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void tapRow(int position)
    {
        row(position).performClick();
        host.settle();
    }

    private View row(int position)
    {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // throws NullPointerException for an off-screen position.
        return ((RecyclerView) activity.findViewById(R.id.recycler))
            .findViewHolderForAdapterPosition(position).itemView;
    }

    private void menu(int id)
    {
        // The shadow dispatches the click to the activity's options item handling, as a menu
        // choice would.
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    /** Lets the given time pass on the device. */
    private void run(long ms)
    {
        // idleFor moves the looper clock forward by ms and runs every task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void playButtonAndRowsPlayTheirTrack()
    {
        // With no row chosen, the play button starts the first track, Riff.
        launch(null);
        tap(R.id.play);
        assertEquals("Riff", text(R.id.track_title));
        tapRow(1);
        // Two started tracks give two Preparing then Playing pairs.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states);
        assertEquals("Drums", text(R.id.track_title));
        // The 2000 ms Drums track is shown as 0:02, and the seek bar's maximum is the duration in
        // milliseconds.
        assertEquals("0:02", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);

        assertTrue(seekBar.isEnabled());
        assertEquals(2000, seekBar.getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        run(1500);
        assertTrue(row(1).isActivated());
        // After 1500 ms the current time reads 0:01, so the shown seconds are truncated, not
        // rounded.
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);
    }

    @Test
    public void pauseBlinksTheTimeUntilPlayResumes()
    {
        launch(null);
        tapRow(0);
        run(600);
        tap(R.id.pause);
        // The position is taken right after pausing, to prove below that it does not move while
        // paused.
        int pausedAt = service.getCurrentPosition();
        View time = activity.findViewById(R.id.time_current);

        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        run(500);
        // The asserts show the time label hidden after 500 ms and shown again after 1000 ms, a
        // blink of 500 ms per phase.
        assertEquals(View.INVISIBLE, time.getVisibility());
        run(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(pausedAt, service.getCurrentPosition());
        run(500);
        tap(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
        // Resuming makes the label visible straight away and it stays visible 500 ms later, so the
        // blinking stops.
        assertEquals(View.VISIBLE, time.getVisibility());
        run(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(service.getCurrentPosition() > pausedAt);
    }

    @Test
    public void stopFromTheMenuResetsTheControls()
    {
        launch(null);
        tapRow(2);
        run(1200);
        menu(R.id.stop);
        // The latest broadcast state is Stopped, whatever came before it.
        assertEquals("Stopped", states.get(states.size() - 1));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPreviousMoveTheServiceOrOnlyTheSelection()
    {
        launch(null);
        tapRow(0);
        // Next moves from row 0 to row 1, Drums.
        tap(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Drums", text(R.id.track_title));
        tap(R.id.prev);
        // Two presses of previous go 1 to 0, then wrap from 0 to the last row, index 2, Outro.
        tap(R.id.prev);
        assertEquals("Outro", text(R.id.track_title));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // While the service plays another playlist, only the list's selection moves.
        Playlist other = new Playlist.PlaylistExpander("Other/list", "Other")
            .setTracks(new String[] {"x.wav"}, new String[] {"X"}, new String[] {""}, new String[] {"file"})
            .build();

        // The service now holds a playlist of this screen's own making, so the buttons must not
        // reach it.
        service.setPlaylist(other);
        // Next wraps the selection from row 2 to row 0, while the service keeps reporting Outro.
        tap(R.id.next);
        run(50);
        assertTrue(row(0).isActivated());
        assertEquals("Outro", service.getNowPlayingText());
    }

    @Test
    public void draggingTheSeekBarSeeksTheService()
    {
        launch(null);
        tapRow(2);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);

        // fromUser is true, as for a drag, so the listener seeks the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2200, true);
        host.settle();
        assertTrue(service.getCurrentPosition() >= 2200);
        // 2200 ms is shown as 0:02.
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatAndShuffleModes()
    {
        launch(null);
        tapRow(2);
        // 3100 ms runs past the 3000 ms Outro; with repeat off playback stops and the index stays
        // on the last track.
        run(3100);
        assertTrue(service.isStopped());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        // Taps cycle the repeat mode; the toasts show off, then one song, then all songs, then off
        // again.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        tapRow(0);
        states.clear();
        // With repeat one, 2100 ms runs past the 2000 ms Riff and it starts again: one more
        // Preparing, Playing pair, index still 0.
        run(2100);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        tapRow(2);
        // With repeat all, the end of Outro, the last track, wraps to Riff.
        run(3100);
        assertTrue(service.isPlaying());
        assertEquals("Riff", service.getNowPlayingText());

        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Playlist playlist = service.getPlaylist();
        List<Integer> order = playlist.shuffleOrder;

        tapRow(order.get(1));
        // The track at order[1] lasts 3000 ms if it is Outro, index 2, else 2000 ms, so 100 ms
        // past its end is waited; for an order of 2, 0, 1 that is 3100 ms and the index then
        // becomes 0.
        run(2000 + (order.get(1) == 2 ? 1100 : 100));
        assertEquals((int) order.get(2), playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // A new screen reads the saved modes: its taps turn them off.
        controller.pause().stop().destroy();
        // The new screen starts from repeat all and shuffle on, so one tap each turns them off.
        launch(null);
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoplayPlaysTheTrackOnce()
    {
        // The AutoPlayTrack extra of 2 starts Outro as the screen opens.
        launch(new Intent(host.app, Audio450348.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals("Outro", text(R.id.track_title));
        menu(R.id.stop);
        // Stopping and then resuming the same screen, or recreating it below, must not start the
        // autoplay track a second time.
        controller.pause().stop().start().resume();
        host.settle();
        assertTrue(service.isStopped());
        // So does a rotation.
        activity = controller.recreate().get();
        host.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError()
    {
        launch(null);
        // A bundled track whose file is missing
        service.getPlaylist().items.get(1).uri = "missing.wav";
        tapRow(1);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Drums", text(R.id.track_title));

        // A remote page that no decoder reads
        service.getPlaylist().items.get(2).uri = host.serve("/page.html", "<html></html>".getBytes(), "text/html");
        tapRow(2);
        // A failed remote track also leaves the foreground state, besides stopping the player.
        assertTrue(service.isStopped() && shadowOf(service).isForegroundStopped());
        assertEquals("Unable to play Outro", text(R.id.track_title));
    }

    @Test
    public void theNotificationNamesTheTrackWhilePlaying()
    {
        launch(null);
        tapRow(1);
        Notification notification = shadowOf(service).getLastForegroundNotification();

        assertEquals("Drums", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        try {
            // Sending the content intent is what tapping the notification does.
            notification.contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        Intent opened = shadowOf(host.app).getNextStartedActivity();

        assertEquals(Audio450348.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
        menu(R.id.stop);
        // Stopping removes the foreground notification, so the shadow reports none.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void downloadThenPlayLoadsTheOtherPlaylistAndPlaysTheTrack() throws IOException
    {
        launch(null);
        Playlist playlist = service.getPlaylist();

        // Drums now points at the served WAV, giving the download something to fetch.
        playlist.items.get(1).uri = host.serve("/drums.wav", Host.asset("drums.wav"), "audio/wav");
        // The playlist file is written and closed before the menu choice, so the screen's playlist
        // can be read from it.
        try (DataOutputStream out = new DataOutputStream(
                host.app.openFileOutput("Audio450348_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
        // The service holds another screen's playlist when the download finishes.
        service.setPlaylist(new Playlist.PlaylistExpander("Other/list", "Other").build());
        // The position set here must carry over: playback of the downloaded file starts at 1000 ms
        // or later.
        service.startPosition = 1000;
        RoboMenuItem downloadAndPlay = new RoboMenuItem(1);

        // The item with id 1 in group 11 is passed straight to onContextItemSelected, with no menu
        // shown.
        downloadAndPlay.setGroupId(11);
        activity.onContextItemSelected(downloadAndPlay);
        host.until(service::isPlaying);
        assertEquals(playlist.playlistId, service.getPlaylist().playlistId);
        assertEquals("Drums", service.getNowPlayingText());
        // After the download the track plays from the local copy, not as a stream.
        assertFalse(service.isStreaming());
        assertTrue(service.getCurrentPosition() >= 1000);
    }

    @Test
    public void comingBackShowsTheTrackPlaying()
    {
        launch(null);
        tapRow(1);
        // Destroying the screen does not stop the service, which is still playing 500 ms later.
        controller.pause().stop().destroy();
        run(500);
        assertTrue(service.isPlaying());
        launch(null);
        // A short wait lets the new screen pick up the playing track before its views are read.
        run(50);
        assertEquals("Drums", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertTrue(row(1).isActivated());
    }
}
