/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome to local broadcast receivers. Every stage writes its
 * PlaylistStatus both to a field and to private shared preferences, so the static isLoading,
 * isExpanding and isSaving helpers can query progress from any context. The static current
 * playlist is shared by all instances: a successful load or expansion replaces it, and expand and
 * save read from it, so a load normally has to come first. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running loader or expander while the worker
 * thread is still busy.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio450348_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from this prefix, which getPrefix returns unchanged.
     */
    private static final String BROADCAST_PREFIX = "com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal.Audio450348.PlaylistManager.";
    /**
     * Name of the private preferences file holding the STATUS key; readStatus and updateStatus
     * must open the same name or they will not see each other's value.
     */
    private static final String PREFS_NAME = "com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal.Audio450348.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal.PlaylistManager.extra.";
    private static final String ACTION_LOAD = BROADCAST_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = BROADCAST_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = BROADCAST_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = BROADCAST_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    /**
     * Key under which updateStatus stores the status as its enum constant name.
     */
    private static final String STATUS = "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX
            + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX
            + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";
    /**
     * Read as a long; a value of 0 or less switches off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";

    // Current playlist. Re-used by all instances of the service.
    private static Playlist currentPlaylist = null;

    /**
     * Last status set by this instance; broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile; it is never reset, so it lasts for the life of this
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Holds the PlaylistFile of the latest load or save so onStartCommand and onDestroy can reach
     * it from another thread.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Set during expansion and kept afterwards; the load branch of onHandleIntent also consults
     * its cancelled flag.
     */
    private volatile Playlist.PlaylistExpander expander;

    public static String getPrefix() {
        return BROADCAST_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets the max age to 0, so loadPlaylist skips the age check and accepts a cached file of any
     * age; an intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio450348_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored value is turned back into the
     * enum by name, so it has to match a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusName = null;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if(sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            statusName = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so one expansion shows up in
     * both checks.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns a Playlist only when the cached file was read and is young enough; otherwise returns
     * null with the reason left in status as STALE, NOT_FOUND or ERROR_LOADING, or with status
     * unchanged when the loader was cancelled or ended in its ERROR state.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Assigned to the field before reading starts so a cancel or onDestroy can mark it
        // cancelled while read is still running.
        loader = new Playlist.PlaylistFile();

        if (loader == null) {
            return playlist;
        }

        try {
            long millis = System.currentTimeMillis();

            loader.read(this, filename);

            if (loader.isCancelled() || loader.state == Playlist.PlaylistFile.FileState.ERROR) {
                // Reading was cancelled or failed
                return playlist;
            }

            // With maxAge 86,400,000 (one day) and a file stamped 90,000,000 ms before the read
            // began, age exceeds maxAge and the file is STALE, so null is returned. A negative age
            // means the stored timestamp is later than now and is treated as stale as well.
            long age = millis - loader.timestamp;

            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                // File is stale.
                updateStatus(PlaylistStatus.STALE);
            }
            else {
                // File is young enough that we can use the cached data.
                playlist = new Playlist(loader, this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent checks for
                // cancellation, so it is told even when the load is then reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e) {
            // No copy in local storage
            updateStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistFile into app-private storage under filename,
     * replacing any existing file, then broadcasts PLAYLIST_SAVED; a null playlist, a null or
     * empty filename, or any IOException instead ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist aPlaylist, String filename) {
        if (aPlaylist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Guaranteed not-null playlist with non-null, non-empty filename
        updateStatus(PlaylistStatus.SAVING);

        // Kept in the field so onDestroy can see it in the WRITING state; onDestroy leaves it
        // alone while status is SAVING.
        loader = new Playlist.PlaylistFile(aPlaylist);

        if (loader == null) {
            return;
        }

        try {
            loader.state = Playlist.PlaylistFile.FileState.WRITING;

            DataOutputStream dataOut = null;

            try {
                dataOut = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(filename, Context.MODE_PRIVATE)));

                loader.write(dataOut);

                loader.state = Playlist.PlaylistFile.FileState.DONE;
            }
            catch (IOException e) {
                loader.state = Playlist.PlaylistFile.FileState.ERROR;
                throw e;
            }
            finally {
                // Flush and close are nested so the stream is closed even when flush throws; an
                // exception from either one still reaches the outer catch.
                if (null != dataOut) {
                    try {
                        dataOut.flush();
                    }
                    catch (IOException e) {
                        throw e;
                    }
                    finally {
                        dataOut.close();
                    }
                }
            }

            // Reached only after write, flush and close have all succeeded.
            updateStatus(PlaylistStatus.SAVED);

            Intent playlistSavedIntent = new Intent();

            playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast(playlistSavedIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field first, then the preference; commit writes synchronously, so readStatus
     * elsewhere in the process sees the new value once this returns.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(STATUS, newStatus.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * The broadcast carries the name of the current status field, so the failure status must
     * already be set; every caller here calls updateStatus just before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent failureIntent = new Intent();

        failureIntent.setAction(BROADCAST_ERROR);
        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
        failureIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            failureIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            failureIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(failureIntent);
    }

    public Audio450348_PlaylistManager() {
        super("Audio450348_PlaylistManager");
    }

    /**
     * Handles one queued intent on the worker thread; LOAD and EXPAND replace the current playlist
     * on success, SAVE writes it out, and each path ends in exactly one result broadcast, plus a
     * second one when an expansion is followed by a save.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoading reports true
                // even for an intent that is about to fail.
                updateStatus(PlaylistStatus.LOADING);

                // The one-day default below applies only when the extra is absent;
                // createLoadIntent always supplies 0.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, max_age);

                // Cancellation takes precedence over the result: a playlist read just before the
                // cancel is dropped here and CANCELLED_LOADING is broadcast instead.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (null != playlist) {
                    // Save playlistId with intent
                    if (null != playlist) {
                        Intent playlistLoadedIntent = new Intent();

                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast so receivers calling getCurrentPlaylist get
                        // this playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.playlistId);
                        broadcaster.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // Reached when no playlist came back and nothing was cancelled; EXTRA_STATUS
                    // then carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
                    // ended in its ERROR state.
                    Intent playlistNotLoadedIntent = new Intent();

                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from four string-array resources, using the
                // current playlist's identity and prefixes.
                updateStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = getCurrentPlaylist();

                if (null != playlist) {
                    final String playlistId = playlist.playlistId;
                    // All four array ids are expected in the intent; a missing one arrives as 0,
                    // which is not a valid resource id.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist newPlaylist = null;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs the flag set and a filename other than ""; a null filename
                    // passes this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this point stops the work before any resources
                    // are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    } else {
                        // Guaranteed playlist is non-null, status is not cancelled
                        final Resources resources = getResources();
                        if (null != resources) {
                            // Stored in the field before expand runs so a cancel from
                            // onStartCommand can stop it mid-way.
                            expander = new Playlist.PlaylistExpander(playlist.playlistId,
                                    playlist.name);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(files_res_id);
                                final String[] titles = resources.getStringArray(titles_res_id);
                                final String[] descriptions = resources
                                        .getStringArray(descriptions_res_id);
                                final String[] track_types = resources
                                        .getStringArray(track_types_res_id);

                                // These playlist-level fields are copied from the current playlist
                                // onto the expander before expand runs.
                                expander.producerId = playlist.producerId;
                                expander.descriptionPrefix = playlist.descriptionPrefix;
                                expander.titlePrefix = playlist.titlePrefix;
                                expander.albumTitle = playlist.albumTitle;

                                newPlaylist = expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        track_types).build();
                            }
                        }
                    }

                    // As with loading, a cancel is checked before the result, so a finished but
                    // cancelled expansion is reported as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (null != newPlaylist) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Save playlistId with intent
                        if (null != newPlaylist) {
                            Intent playlistExpandedIntent = new Intent();

                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so receivers see the expanded
                            // playlist; the optional save below writes this same object.
                            currentPlaylist = newPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    newPlaylist.playlistId);
                            broadcaster.sendBroadcast(playlistExpandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get that first
                        // and then either SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null playlist or filename
                // turns it into ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast in this class goes through this manager, so they are delivered only
        // within the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread for each start, before the intent is queued, which lets a cancel
     * reach work already running on the worker thread; stopSelf then leads to onDestroy, which
     * cancels whatever is still marked as running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // CANCEL intents also go to super, so they are queued and reach onHandleIntent, which does
        // nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loader is marked cancelled only when status is not SAVING, so a write that is under way
     * is left to finish; the expander is cancelled only while it is STARTED or RUNNING.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.state == Playlist.PlaylistFile.FileState.READING || loader.state == Playlist.PlaylistFile.FileState.WRITING)) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.STARTED || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

}
