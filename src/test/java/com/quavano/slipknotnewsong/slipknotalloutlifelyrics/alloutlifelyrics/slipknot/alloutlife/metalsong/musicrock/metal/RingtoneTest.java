/*
 * Drives Audio450348 under Robolectric through setting a bundled track as ringtone, notification
 * or alarm sound, sharing, and going to the current track. Results are checked through broadcasts,
 * media-store queries, started intents, dialogs and toasts. setUp allows writing settings, grants
 * storage, and registers a local receiver that appends each SetRingtoneService broadcast to
 * received as "ACTION extra", so tests read results in arrival order. Tests that need a refusal or
 * a prompt withdraw those grants before opening the menu. tearDown clears the shared track arrays
 * and closes the host.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Set as ringtone, notification or alarm sound through the permission flows to
 * SetRingtoneService; share; go to current track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistTest.TrackArrays.class)
public class RingtoneTest
{
    /**
     * Both the broadcast actions and their extra keys are the service class name, a dot and a
     * suffix; cutting this prefix off leaves words such as RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = SetRingtoneService.class.getName() + ".";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Host host = new Host();
    /** The service's broadcasts: the action's last word and its extra. */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp()
    {
        // Starting from full grants lets the plain test run with no dialogs; the other tests
        // withdraw only what they need.
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // One filter takes both answers the service can send, success and error.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");

        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // For an ERROR the MESSAGE extra is read, for anything else the URI extra; a
                // failed copy of the "Missing" track is stored as "ERROR Unable to set Missing:
                // ...".
                received.add(intent.getAction().substring(PREFIX.length()) + " "
                        + intent.getStringExtra(PREFIX + (intent.getAction().endsWith("ERROR") ? "MESSAGE" : "URI")));
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // TrackArrays.arrays is static and shared with PlaylistTest's shadow, so a playlist set by
        // tracks() would otherwise leak into the next test.
        PlaylistTest.TrackArrays.arrays.clear();
        host.close();
    }

    private void canWriteSettings(boolean allowed)
    {
        // MODE_ALLOWED lets the app write system settings; MODE_ERRORED denies it for this uid and
        // package, which is what brings up the write-settings request dialog.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Long-presses the row, picks the entry with that text from the context menu, then settles the
     * host.
     */
    private void menu(Audio450348 activity, int row, int textRes)
    {
        TrackInfoTest.pick(host, TrackInfoTest.longPress(activity, row), textRes);
    }

    private static AlertDialog dialog(String message)
    {
        // Asserting the message first makes sure a button is pressed on the intended dialog and
        // not on an older one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /** Runs until the service answers; returns the new sound's URI. */
    private String ringtoneSet()
    {
        // Takes the first broadcast off the list so the next call sees the one after it; if an
        // ERROR came first, its text becomes the failure message.
        host.until(() -> ! received.isEmpty());
        assertTrue(received.get(0), received.get(0).startsWith("RINGTONE_SET "));
        return received.remove(0).substring("RINGTONE_SET ".length());
    }

    @Test
    public void bundledTrackBecomesEachKindOfDefaultSound() throws Exception
    {
        Audio450348 activity = host.launch(null).get();
        int[] menus = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
            R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};

        // Index i lines up menus, types, folders and the IS_* flags; for i = 1 the notification
        // entry must give TYPE_NOTIFICATION, a copy in the Notifications folder and
        // IS_NOTIFICATION = 1.
        for (int i = 0; i < types.length; i++) {
            menu(activity, 0, menus[i]);
            String uri = ringtoneSet();

            // The system default for that type must now be the very URI the service broadcast.
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]).toString());
            try (Cursor entry = activity.getContentResolver().query(Uri.parse(uri), columns, null, null, null)) {
                assertTrue(entry.moveToFirst());
                // The DATA column holds the path of the copy made on external storage.
                File copy = new File(entry.getString(0));

                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), copy.getParentFile());
                assertArrayEquals(Host.asset("riff.wav"), Files.readAllBytes(copy.toPath()));
                assertEquals("Riff", entry.getString(1));
                // Columns 2, 3 and 4 are IS_RINGTONE, IS_NOTIFICATION and IS_ALARM in the same
                // order as types, so column 2 + j is the flag for types[j] and only j == i may be
                // 1.
                for (int j = 0; j < types.length; j++) {
                    assertEquals(i == j ? 1 : 0, entry.getInt(2 + j));
                }
            }
        }
    }

    /** Answers the system's storage permission request as the user would. */
    private void answerStorageRequest(ShadowActivity shadow, int result)
    {
        // The runtime request shows up as an activity started for result that carries the
        // requested names; only storage may be asked for.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);

        assertArrayEquals(new String[] {STORAGE}, names);
        // The grant is made before the result is delivered, so when the activity handles the
        // result the permission check already passes.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        // The result mirrors the system's reply: the names and one result code for each name.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        host.settle();
    }

    private void press(String message, int button)
    {
        dialog(message).getButton(button).performClick();
        host.settle();
    }

    @Test
    public void permissionFlowsResumeOrDropTheAction()
    {
        Audio450348 activity = host.launch(null).get();
        ShadowActivity shadow = shadowOf(activity);
        String writeSettings = activity.getString(R.string.write_settings_permission_request);
        String storage = activity.getString(R.string.file_save_permission_request);

        // Writing settings not allowed: request dialog, settings screen, its result resumes the
        // action; storage not granted and no rationale: the system's request, granted.
        canWriteSettings(false);
        // With storage also denied, returning from the settings screen must lead straight on to
        // the storage request.
        shadowOf(host.app).denyPermissions(STORAGE);
        menu(activity, 0, R.string.audio_context_menu_ringtone);
        press(writeSettings, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadow.getNextStartedActivityForResult().intent;

        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // A package: URI opens the settings screen for this app only.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // Settings must be writable before the result comes back, since the activity checks again
        // on that result before resuming.
        canWriteSettings(true);
        shadow.receiveResult(settings, Activity.RESULT_OK, null);
        answerStorageRequest(shadow, PackageManager.PERMISSION_GRANTED);
        ringtoneSet();

        // Where the system asks for it, the rationale dialog comes before the request.
        shadowOf(host.app).denyPermissions(STORAGE);
        // With a rationale wanted, the storage rationale dialog appears, and its positive button
        // leads to the system request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        menu(activity, 0, R.string.audio_context_menu_notification_sound);
        press(storage, DialogInterface.BUTTON_POSITIVE);
        answerStorageRequest(shadow, PackageManager.PERMISSION_GRANTED);
        ringtoneSet();

        // Declining the rationale, denying the request or cancelling the settings dialog drops it.
        shadowOf(host.app).denyPermissions(STORAGE);
        // Three drop paths follow: negative on the rationale, a denied request, then a cancelled
        // write-settings dialog.
        menu(activity, 0, R.string.audio_context_menu_alarm_sound);
        press(storage, DialogInterface.BUTTON_NEGATIVE);
        menu(activity, 0, R.string.audio_context_menu_alarm_sound);
        press(storage, DialogInterface.BUTTON_POSITIVE);
        answerStorageRequest(shadow, PackageManager.PERMISSION_DENIED);
        canWriteSettings(false);
        menu(activity, 0, R.string.audio_context_menu_alarm_sound);
        dialog(writeSettings).cancel();
        canWriteSettings(true);
        // Delivering the old settings result after a cancel must not bring the dropped alarm
        // action back.
        shadow.receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        // No broadcast and no started service prove that none of the three dropped actions reached
        // SetRingtoneService.
        assertEquals(List.of(), received);
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void liveStreamNoPhoneNoStorageAndFailedCopyAreRefused()
    {
        TrackInfoTest.tracks(new String[] {"riff.wav", "Riff", "A riff", "file"},
                new String[] {"http://127.0.0.1:1/live", "Radio", "Live", "live"},
                new String[] {"missing.wav", "Missing", "Not shipped", "file"});
        Audio450348 activity = host.launch(null).get();

        // Row 1 is the live stream; the toast names the kind of sound that was asked for.
        menu(activity, 1, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // The phone goes away while the menu is open.
        ListView open = TrackInfoTest.longPress(activity, 0);

        // The phone type changes after the menu is open, so the check is made when the entry is
        // picked, not when the menu opens.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        TrackInfoTest.pick(host, open, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        menu(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Refusals end in toasts only; the service is never asked.
        assertEquals(List.of(), received);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 2 names an asset that is not shipped, so the service starts but answers with an
        // ERROR naming the track.
        menu(activity, 2, R.string.audio_context_menu_alarm_sound);
        host.until(() -> ! received.isEmpty());
        assertTrue(received.get(0), received.get(0).startsWith("ERROR Unable to set Missing: "));
    }

    private static String shared(Activity activity)
    {
        // Sharing starts a plain-text ACTION_SEND; the shared words are its EXTRA_TEXT.
        Intent send = shadowOf(activity).getNextStartedActivity();

        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromTheMenuAndFromTheContextMenu()
    {
        Audio450348 activity = host.launch(null).get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // With nothing playing, the toolbar share uses "Metal Songs"; the context-menu share uses
        // the row's title and file, "Riff riff.wav".
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.share));
        assertEquals(activity.getString(R.string.listening_to, "Metal Songs"), shared(activity));
        menu(activity, 0, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, "Riff riff.wav"), shared(activity));

        // Playing the second track: the service's now-playing text and the track's URI.
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.settle();
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.share));
        assertEquals(activity.getString(R.string.listening_to, host.audioService.getNowPlayingText()) + " drums.wav",
                shared(activity));
    }

    @Test
    public void gotoCurrentTrackShowsItsToast()
    {
        Audio450348 activity = host.launch(null).get();

        // Nothing has been played, so going to the current track can only show the
        // no-current-track toast.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
