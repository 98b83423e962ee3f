/*
 * Shows a playlist of audio tracks with transport controls, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built
 * directly from four parallel string-array resources or, when it is expandable, loaded, expanded
 * and saved by the Audio450348_PlaylistManager service, which reports back with local broadcasts.
 * onStart binds both services and registers the broadcast receivers, and onStop unbinds and
 * unregisters them. Between those two calls, currentPlaylist, audioService and cacheService are
 * the shared state that the receivers, the service connections and the click handlers all read and
 * replace. Context-menu actions set a track as a system sound after a two-step permission flow,
 * show a track-info dialog filled by background metadata tasks, and manage cached downloads.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control buttons and as both listeners of the
 * PlaylistAdapter. updatePlaylistView passes this activity three times when it creates the
 * adapter.
 */
public class Audio450348 extends AndromoActivity
        implements View.OnClickListener,
            PlaylistAdapter.OnItemClickListener,
            PlaylistAdapter.OnContextMenuListener
{
    // Requested menu option IDs
    private static final int MENUITEM_SETASRINGTONE = 1;
    /**
     * These values are the group IDs of the context-menu entries that onCreateContextMenu adds.
     * The three sound-setting values are also used as permission request codes, which is why
     * onRequestPermissionsResult switches on the same constants.
     */
    private static final int MENUITEM_SETASNOTIFICATIONSOUND = 2;
    private static final int MENUITEM_SETASALARMSOUND = 3;
    private static final int MENUITEM_SHARE = 4;
    private static final int MENUITEM_TRACKINFO = 6;

    /**
     * Every intent action, extra key and preference file name below is built from this prefix. The
     * services and receivers match full action strings, so the prefix has to agree with what those
     * services send and expect.
     */
    private static final String PACKAGE_NAME =
        "com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal";
    /**
     * Each receiver compares incoming actions against these prefixes plus a fixed suffix. For
     * example, AudioServiceReceiver handles BROADCAST_PREFIX + "STATE_CHANGED".
     */
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".extra.";
    private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".broadcast.";
    private static final String PLAYLIST_MANAGER_PREFIX = PACKAGE_NAME + ".Audio450348.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
    private static final String RINGTONE_SERVICE_PREFIX = PACKAGE_NAME + ".SetRingtoneService.";
    private static final String AUDIO_CACHE_ACTION_PREFIX = PACKAGE_NAME + ".AudioCache.action.";

    /**
     * Stays -1 until onCreate finds this class's position in the activity_000_classes array. It is
     * used to look up the activity title when share text falls back to that title.
     */
    int activityIndex = -1;
    private static boolean enabled = true;
    /**
     * Used only by isParentReachable to decide whether the parent activity can be navigated to.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * These are keys into the saved-instance-state Bundle. Each key written in onSaveInstanceState
     * is read back under the same key in onCreate.
     */
    private static final String LAST_TRACK_URL = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_EXTRA = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LISTINDEX_EXTRA = "listIndex";
    private static final String PLAYERSTATE_EXTRA = "playerState";
    private static final String CURRENTTRACK_EXTRA = "currentTrack";
    private static final String AUTOPLAY_EXTRA = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String START_PROGRESS_WHEN_ACTIONBAR_READY = "StartProgressWhenActionReady";
    /**
     * Preference keys in the getPlayerPreferences file. The repeat and playlist modes are stored
     * as enum constant names and read back with valueOf.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * This is the cache index file that cacheConnection makes current in AudioCacheService. The
     * next file is handed to AudioCacheLoader to be merged into the open index and then deleted.
     */
    private static final String CACHE_INDEX_FILENAME = "audio_cache.dat";
    private static final String MERGE_CACHE_FILENAME = "Audio450348_cache.dat";
    /**
     * This playlist file name is passed to the playlist manager on every load, save and expand
     * request. PLAYLIST_ID identifies the playlist built by each PlaylistExpander here.
     */
    private static final String PLAYLIST_INDEX_FILENAME = "Audio450348_playlist.json";
    private static final String PLAYLIST_ID = "Audio450348/playlist_876787_681005_450348";
    /**
     * IDs for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog share.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * These hold the chosen sound action and track position across the permission dialogs and the
     * trip to the system settings screen. A value of -1 means nothing is pending, and every
     * completion or cancellation path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Request code for the write-settings screen opened by startActivityForResult. It is kept
     * apart from the menu IDs 1 to 3, which are used as permission request codes.
     */
    private static final int REQUESTCODE_WRITESETTINGSSTORAGEPERMISSION = 50;
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private Toast toast = null;
    /**
     * These are placeholder tints until applyThemeColors replaces them. The shuffle and repeat
     * indicators use activeIconColor when shuffle is sequential or repeat is off, and iconColor
     * when that mode is on.
     */
    private int iconColor = -536870913;
    private int activeIconColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect.
     * serviceBindRequested stops onStart and playTrack from issuing a second bindService while a
     * bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Stays null until the audio connection delivers the service, and onDestroy clears it again.
     * Almost every path checks it for null before use.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheController cacheController;
    /**
     * Each receiver field is non-null only while that receiver is registered with
     * localBroadcastManager, from onStart until onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These flags decide which entries onCreateContextMenu adds, and the matching handlers in
     * onContextItemSelected check them again.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * The visibility that the next blink run will apply to the current-time view; each run flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Holds the most recently started sync task so that onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The content view of the track-info dialog. onCreateDialog inflates it, onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The URL that isNewTrack compares against. It is saved in and restored from the instance
     * state.
     */
    volatile String lastTrackUrl;
    /**
     * Everything the track-info dialog displays. All of it survives recreation through
     * onSaveInstanceState and onCreate, so an open dialog can be shown again with the same text
     * and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose information is being fetched. It is saved as a Parcelable, and a non-null
     * value in onCreate means a fetch was in progress before recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask metadataTask;
    // Track info as the track info request and details callbacks fill it in.
    String statusMessage, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
    /**
     * updateShowingTrackInfo copies this flag into showingTrackInfo.
     */
    boolean infoReady;
    /**
     * Set when the refresh spinner is requested before the options menu has created refreshItem.
     * onCreateOptionsMenu then starts the spinner, and the flag survives recreation in the saved
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Bound to the thread that constructs the activity, the main thread. Callbacks post dialog and
     * toast work through it.
     */
    private final Handler handler = new Handler();
    /**
     * playlistExpandable says the playlist comes from the playlist manager rather than straight
     * from resources. needRefreshAction keeps the refresh item in the options menu.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Read by updatePlaylistView and onServiceConnected to start track 0 automatically; onCreate
     * clears it.
     */
    private boolean playFirstTrack;
    /**
     * Set during configuration-change retention and cleared again in onPause.
     */
    private boolean isRetaining;
    private int displayRotation = -1;
    /**
     * The track index from the launching intent's autoplay extra, with -1 meaning none.
     * updatePlaylistView or onServiceConnected consumes it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null until the menu is created, or when the menu has no refresh
     * action.
     */
    private MenuItem refreshItem;
    /**
     * The playlist being displayed. The playlist-manager broadcasts replace it, and
     * onServiceConnected swaps it for the service's own instance when the two match, so both then
     * share one object.
     */
    private Playlist currentPlaylist;
    /**
     * These views are looked up lazily with findViewById. onStop drops trackTitleView and seekBar
     * so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Toggles the current time view while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run()
        {
            // Does nothing until the time view has been looked up. Each run flips blinkVisible, so
            // successive runs alternate between visible and invisible. startBlink and stopBlink
            // schedule and remove this runnable.
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Builds the share sentence by formatting listening_to with title, parenthesized details and
     * URI. Example: title "T", no album, artist "A", year "Y", URI "u" gives "T (A, Y) u". A null
     * item formats an empty string.
     */
    private String getListeningText(AudioItem item)
    {
        String trackTitle = "";

        if (item != null) {
            trackTitle = item.title;

            if (trackTitle != null  &&  trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, and the parts present are joined with ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // The URI follows the title and details after a single space.
                if (item.hasUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                // An untitled item is described by its URI alone, or by an empty string when it
                // has no URI either.
                String url = item.uri;

                trackTitle = "";
                if (url != null  &&  url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Maps a RingtoneManager type to its localized name for toast messages. Any value other than
     * the three handled types throws IllegalArgumentException, so callers pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringResId);
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid track index, a non-live
     * track and, for ringtones, a phone. The first check that fails shows a toast and stops. When
     * every check passes, the work goes to SetRingtoneService, whose result actions
     * SetRingtoneReceiver listens for.
     */
    private void setTrackAsSound(int trackIndex, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item = null;

                // An out-of-range index leaves item null, which leads to the
                // could-not-get-selected-item toast.
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream has no fixed file to store, so it is refused for every sound
                    // type.
                    if (item.streamInfo.isLive()) {
                        Toast.makeText(this,
                                        getString(R.string.unable_to_set_live_stream,
                                                getRingtoneTypeName(soundType)),
                                        Toast.LENGTH_LONG)
                                        .show();
                    } else if (!isPhone()  &&  soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Can only set ringtones for phones
                        Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG)
                                        .show();
                    } else {
                        // The service receives the item, the playlist folder used to resolve local
                        // asset paths, and the RingtoneManager type, all under
                        // RINGTONE_SERVICE_PREFIX keys.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                        serviceIntent.putExtra(RINGTONE_SERVICE_PREFIX + "AUDIO_ITEM", item);
                        serviceIntent.putExtra(
                                RINGTONE_SERVICE_PREFIX + "AUDIO_FOLDER",
                                currentPlaylist.folder);
                        serviceIntent.putExtra(RINGTONE_SERVICE_PREFIX + "RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                            getString(R.string.unable_to_set_no_external_storage,
                                            getRingtoneTypeName(soundType)),
                            Toast.LENGTH_LONG)
                            .show();
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE marks the device as
     * unable to take a ringtone.
     */
    private boolean isPhone()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The same click listener handles both buttons and tells them apart by the which argument. A
     * cancel, such as a back press, goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending action and track, then asks whether to open the system write-settings
     * screen. Confirming starts that screen for a result, and onActivityResult continues the flow
     * with applyWithStoragePermission. Declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int action, int trackIndex)
    {
        pendingRequestCode = action;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent permIntent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package: URI opens the settings page for this app rather
                                // than the general list.
                                permIntent.setData(Uri.parse("package:" + PACKAGE_NAME));
                                startActivityForResult(
                                        permIntent,
                                        REQUESTCODE_WRITESETTINGSSTORAGEPERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. If the permission is
     * already granted, the action runs at once and pending state is cleared. Otherwise the
     * permission is requested, after a rationale dialog when the platform asks for one, and
     * onRequestPermissionsResult finishes the job using pendingTrackIndex.
     */
    private void applyWithStoragePermission(int action, int trackIndex)
    {
        pendingRequestCode = action;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending menu action is the request code, so
                                        // onRequestPermissionsResult can tell which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio450348.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt is shown straight away with the
                // action as its request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        action);
            }
        } else {
            // With the permission already held, the action maps directly to its RingtoneManager
            // type. Any other action value does nothing and only clears the pending state.
            switch (action) {
                case MENUITEM_SETASRINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENUITEM_SETASNOTIFICATIONSOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENUITEM_SETASALARMSOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A value of -1 means no override, so iconColor comes from the primary text color of the
     * toolbar theme. Any other value is used as iconColor directly. activeIconColor is then
     * derived from the toolbar theme through ThemeUtils.getIconColor and falls back to iconColor.
     * Every control present in the layout is tinted, with the two indicators taking
     * activeIconColor.
     */
    private void applyThemeColors(int overrideBackgroundColor)
    {
        if (overrideBackgroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            // A theme attribute that resolves to 0 leaves iconColor at its previous value.
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getPrimaryTextColor(
                    ThemeUtils.getThemeContext(this, toolbarTheme));
            }
        } else {
            iconColor = overrideBackgroundColor;
        }
        activeIconColor = iconColor;

        // activeIconColor starts equal to iconColor and changes only when the toolbar theme
        // resolves.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            activeIconColor = ThemeUtils.getIconColor(
                ThemeUtils.getThemeContext(this, toolbarTheme), iconColor);
        }
        ImageView iconView = findViewById(R.id.play);

        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView timeView = findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
        iconView = findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
    }

    /**
     * Shows the shuffle drawable tinted with activeIconColor for SEQUENTIAL and iconColor for
     * SHUFFLE. The SHUFFLE case keeps whatever drawable is already set.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode)
    {
        ImageView indicator = findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat drawable in activeIconColor, ONE_TRACK shows the repeat-one
     * drawable in iconColor, and ALL_TRACKS shows the plain repeat drawable in iconColor. Any
     * other value is treated like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast instance, so rapid toggling replaces the text on screen instead of queuing
     * one toast per tap. Null or empty text shows nothing.
     */
    private void showToast(String toastText)
    {
        if (toastText != null  &&  toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Applies the repeat mode everywhere it is kept: the service, the displayed playlist, the
     * indicator and the preferences. commit writes synchronously, so a following getRepeatMode
     * call reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeat = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null  &&  toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on both the displayed playlist and the service's playlist. When switching to
     * shuffle, the displayed playlist is reshuffled and its order is copied to the service's
     * playlist if the sizes agree or the service's list is empty. Example: an order of 10 entries
     * is copied to a 10-item service list, but a 12-item service list is reshuffled on its own.
     */
    private void setPlaybackMode(Playlist.PlaylistMode playlistMode, String toastText)
    {
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (currentPlaylist != null) {
            currentPlaylist.mode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.mode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE  ) {
                boolean useShuffleOrder = false;

                if (currentPlaylist != null) {
                    if (currentPlaylist != null  &&  currentPlaylist.shuffleOrder != null
                        &&  (audioServicePlaylist.items == null  ||  audioServicePlaylist.items.size() == 0
                            ||  currentPlaylist.shuffleOrder.size() == audioServicePlaylist.items.size())) {
                        // A new ArrayList is created so the two playlists do not share one mutable
                        // order list.
                        audioServicePlaylist.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
                        useShuffleOrder = true;
                    }
                }
                // Only shuffle if shuffleOrder unavailable
                if (! useShuffleOrder) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, playlistMode.name());
                editor.commit();
            }
        }
        if (toastText != null  &&  toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL when the key is absent. The fallback
     * chain of playlist, then service, then SEQUENTIAL runs only when there is no preferences
     * object. A stored name that matches no enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(
                prefs.getString(PLAYLIST_MODE_PREF, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (currentPlaylist != null) {
                playlistMode = currentPlaylist.mode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Works the same way as getPlaylistMode, with OFF as the default for a missing key.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeat;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * A preferences file of its own for the player modes, separate from the getPreferences file
     * that holds the list position and playback state.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences(PACKAGE_NAME + ".AudioActivity", MODE_PRIVATE);
    }

    /**
     * statusText keeps the last text shown. Other methods compare it with the no_track string to
     * decide whether to overwrite or clear the title, and it is saved across recreation.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView !=null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The first call creates the adapter, and later calls only swap in currentPlaylist. It
     * restores the scroll position that savePlaybackState stored. If an autoplay request is
     * pending, that track plays when the service is stopped, or paused on a different playlist. An
     * active playback is never interrupted.
     */
    private void updatePlaylistView()
    {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist));
        } else {
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int topIndex = prefs.getInt(LISTINDEX_EXTRA, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
        if (currentPlaylist != null  &&  audioService != null) {
            boolean sameAsPlaying;

            // An explicit autoplay index wins over playFirstTrack and is consumed even when the
            // player is busy. Example: autoPlayTrack 3 with the service stopped plays track 3;
            // with the service playing, nothing plays, and autoPlayTrack still becomes -1.
            if (autoPlayTrack >= 0) {
                sameAsPlaying = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! sameAsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                sameAsPlaying = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! sameAsPlaying)) {
                    playTrack(0);
                }
            } else {
                // When neither request is pending, it returns before clearing playFirstTrack.
                return;
            }
            playFirstTrack = false;
        }
    }

    /**
     * Moves the playlist cursor, then hands the whole playlist to the service and starts it with
     * the play action and TRACK_INDEX extra. Nothing plays unless the adapter's playlist has an
     * item at that index and the service is known. If the service is not bound, binding it lets
     * onServiceConnected refresh the UI; otherwise the UI refreshes immediately.
     */
    private void playTrack(int trackIndex)
    {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        // recycler is set in onCreate before any track can be played.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;

        if (adapter != null  &&  adapter.playlist != null) {
            item = adapter.playlist.getItem(trackIndex);
        }
        if (item != null  &&  audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle call look it up again.
            trackTitleView = null;
            if (! serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Takes the service from the binder's serviceRef. If the service already holds a playlist
     * matching ours, its instance replaces currentPlaylist and goes into the adapter, so both
     * sides share one object. If the service's playlist is missing or empty, ours is handed over
     * instead. Pending autoplay requests run next, and the indicators are refreshed from
     * preferences last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();
            // A service left paused on this playlist makes the time display blink straight away.
            if (audioService != null  &&  isPlayingPlaylist()
                &&  audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }
            if (currentPlaylist != null  &&  audioService != null) {
                Playlist playlist = audioService.getPlaylist();

                if (playlist != null  &&  playlist.size() != 0) {
                    if (currentPlaylist.matches(playlist)) {
                        currentPlaylist = playlist;
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter;
                        adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service has no or an empty playlist
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag changes; audioService keeps the last reference.
            serviceBound = false;
        }
    };

    /**
     * Makes CACHE_INDEX_FILENAME the service's current index. A different index that is already
     * open is saved and closed first. The merge file is then queued for AudioCacheLoader unless it
     * is already loading or current. If our index has finished loading, the cache sync starts now;
     * otherwise AudioCacheServiceReceiver starts it after the load.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            cacheServiceBound = true;

            AudioCacheService service = cacheService;

            if (CACHE_INDEX_FILENAME.length() > 0) {
                if (service.cacheMap != null) {
                    if (! CACHE_INDEX_FILENAME.equals(service.currentFileName)) {
                        // When no file name is recorded, setCurrentFile gets true. After a
                        // different index has been saved and closed, it gets false.
                        if (service.currentFileName == null  ||  service.currentFileName.length() <= 0) {
                            service.setCurrentFile(CACHE_INDEX_FILENAME, true);
                        } else {
                            // Save the index that is open before switching to ours
                            service.save(service.currentFileName);
                            service.closeIndex(service.currentFileName);
                            service.setCurrentFile(CACHE_INDEX_FILENAME, false);
                        }
                    }
                } else {
                    service.setCurrentFile(CACHE_INDEX_FILENAME, false);
                }
            }

            // MERGE_AND_DELETE asks the loader to fold this file's entries into the cache and then
            // remove the file.
            if (MERGE_CACHE_FILENAME.length() > 0  &&  ! AudioCacheService.isLoading(service, MERGE_CACHE_FILENAME)
                &&  ! MERGE_CACHE_FILENAME.equals(service.currentFileName)) {
                Intent intent = new Intent(service, AudioCacheLoader.class);

                intent.putExtra(EXTRA_PREFIX + "FILENAME", MERGE_CACHE_FILENAME);
                intent.putExtra(EXTRA_PREFIX + "MERGE_AND_DELETE", true);
                service.startService(intent);
            }
            // An index still loading is checked once its LOADED broadcast comes.
            if (! AudioCacheService.isLoading(service, CACHE_INDEX_FILENAME)) {
                startCacheSync();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The controller belongs to the connection, so it is dropped with it.
            cacheServiceBound = false;
            cacheController = null;
        }
    };

    private Runnable progressTicker = new Runnable() {
        @Override
        public void run()
        {
            // Runs once a second while the service is playing: it moves the seek bar and the
            // elapsed time. It reschedules itself only while isPlaying is true, so pausing or
            // stopping ends the chain. A position of -1 shows as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int currPos = audioService.getCurrentPosition();

                    if (currPos != -1) {
                        seekBar.setProgress(currPos);
                        setTimeCurrent(TimeFormatter.format(currPos));
                    } else {
                        seekBar.setProgress(currPos);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each call starts a fresh task. Only the newest task is referenced, and onStop cancels it.
     */
    private void startCacheSync()
    {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Reconciles the cache index with the files on storage and, when the service plays this
     * playlist, with the player state. It runs on a background thread reading the activity's
     * fields, returns whether any entry changed, and onPostExecute redraws the list only when
     * something changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio450348 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // Without a playlist or a cache service there is nothing to check, and the result is
            // false.
            if (activity.currentPlaylist != null  &&  activity.cacheService != null) {
                String mediaState = Environment.getExternalStorageState();
                // A read-only mount still lets files be checked for existence, so it counts as
                // available.
                boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(mediaState)  ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState);
                boolean useWifiOnly = NetworkUtils.isWifiOnly();
                boolean matchesPlaying = false;
                AudioItem audioServiceItem;

                if (activity.audioService != null) {
                    matchesPlaying = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    if (matchesPlaying) {
                        audioServiceItem = activity.audioService.getCurrentItem();
                    } else {
                        // When this playlist is not the one playing, an empty placeholder item
                        // stands in for the current track.
                        audioServiceItem = AudioItem.empty();
                    }
                    int itemCount = activity.currentPlaylist.size();

                    for (int i = 0;  i < itemCount && ! isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Tracks are matched by AudioItem.keyOf of their URIs, ignoring case.
                            boolean isCurrentItem = audioServiceItem != null &&
                                audioItem.uri != null  &&  audioServiceItem.uri != null &&
                                AudioItem.keyOf(audioItem.uri).equalsIgnoreCase(
                                    AudioItem.keyOf(audioServiceItem.uri));

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // An item marked to keep loses its downloaded flag when its file
                                // is gone or storage is unmounted.
                                if (cacheItem.keep) {
                                    if (! (externalStorageMounted && fileExists(activity, cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageMounted && fileExists(activity, cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // In wifi-only mode, a queued remote, non-live item is enqueued
                                // with the service again.
                                if (useWifiOnly && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote()  &&  ! audioItem.streamInfo.isLive()) {
                                        activity.cacheService.enqueueDownload(
                                            audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (! matchesPlaying || ! isCurrentItem)) {
                                    activity.cacheService.setState(uri,
                                        CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Only the current track of the playing playlist goes on to mirror the
                            // live player state.
                            if (! matchesPlaying || ! isCurrentItem) {
                                continue;
                            }
                            // Playing from a stream maps to STREAMING, playing otherwise maps to
                            // PLAYING, and paused maps to PAUSED. A stopped player leaves the
                            // state as it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(uri,
                                        CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setState(uri,
                                        CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(uri,
                                    CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only file presence is checked, and playback states
                    // are left alone.
                    int itemCount = activity.currentPlaylist.size();

                    for (int i = 0;  i < itemCount && ! isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A kept item whose file is present needs no change, so the loop
                                // skips the changed flag.
                                if (cacheItem.keep) {
                                    if (externalStorageMounted && fileExists(activity, cacheItem.fileName)) {
                                        continue;
                                    } else {
                                        activity.cacheService.setDownloaded(uri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageMounted && fileExists(activity, cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Items in any other state are left untouched and do not mark
                                    // the list changed.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * Resolves the file name through the cache service's storage path. A null or empty name,
         * or no cache service, counts as missing.
         */
        private boolean fileExists(Audio450348 activity, String fileName)
        {
            boolean fileExists = false;

            if (activity.cacheService != null  &&  fileName != null  &&  fileName.length() > 0) {
                String filePath = activity.cacheService.getFilePath(fileName);
                File file = new File(filePath);

                fileExists = file.exists();
            }

            return fileExists;
        }

        /**
         * A cancelled task skips onPostExecute, so nothing is redrawn.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            // The cancelled check guards the race in which onStop cancels the task after the
            // background work has finished.
            if (! isCancelled()  &&  changed  && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the service is known and its playlist matches the displayed one. The controls
     * and the receivers use it to decide whether service events concern this screen.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null  &&  currentPlaylist != null  &&
            currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23, writing system settings needs the user's explicit grant, checked with
     * Settings.System.canWrite. Earlier versions treat it as granted.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * Turns player broadcasts into UI updates. Every broadcast is ignored unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (! isPlayingPlaylist()) {
                return;
            }
            if ((BROADCAST_PREFIX + "STATE_CHANGED").equals(action)) {
                String stateText = intent.getStringExtra(EXTRA_PREFIX + "STATE");

                intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to name a PlayerState constant; null or an
                // unknown name throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);

                switch (state) {
                    // Playing reruns updatePlayerUi, which also restarts the progress ticker, then
                    // shows the pause button and stops blinking.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    // Stopped resets the position to 0:00 and blanks the title unless it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While preparing, the pause button is shown so the user can stop the load,
                    // and the position is reset.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so each row's play-state indicator follows
                // the player.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ((BROADCAST_PREFIX + "POSITION_CHANGED").equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra(EXTRA_PREFIX + "SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setTimeCurrent(TimeFormatter.format(seekPos));
                }
            } else if ((BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT");

                if (text == null  ||  text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null  &&  audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null  &&  ! statusText.equals(
                        getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ((BROADCAST_PREFIX + "TRACK_CHANGED").equals(action)) {
            } else if ((BROADCAST_PREFIX + "ERROR").equals(action)) {
                // Playback errors replace the title with the service's message; a missing message
                // leaves the title unchanged.
                String errorMsg = intent.getStringExtra(EXTRA_PREFIX + "ERROR_MESSAGE");

                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ((RINGTONE_SERVICE_PREFIX + "RINGTONE_SET").equals(action)) {
            } else if ((RINGTONE_SERVICE_PREFIX + "ERROR").equals(action)) {
            }
        }
    }

    /**
     * Carries the playing position over when a newly loaded playlist replaces the old one. If the
     * displayed playlist differs in any field from the service's, the service's playlist must
     * match the new one or nothing changes. The new current index is the service's index when that
     * index still points at the playing track. Otherwise the playing track is searched for in the
     * new list, first with equals and then by URI ignoring case.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        if (audioService != null  &&  playlist != null) {
            Playlist audioServicePlaylist;

            audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                Playlist current = currentPlaylist;
                boolean samePlaylist = true;

                // The same object, or one equal in every compared field, means the index already
                // agrees, and the search is skipped.
                if (current != audioServicePlaylist) {
                    if (current == null
                        ||  ! ObjectUtils.equal(audioServicePlaylist.name, current.name)
                        ||  ! ObjectUtils.equal(audioServicePlaylist.playlistId, current.playlistId)
                        ||  ! ObjectUtils.equal(audioServicePlaylist.activityClassName, current.activityClassName)
                        ||  ! ObjectUtils.equal(audioServicePlaylist.folder, current.folder)
                        ||  ! ObjectUtils.equal(audioServicePlaylist.mode, current.mode)
                        ||  ! ObjectUtils.equal(audioServicePlaylist.expandMode, current.expandMode)
                        ||  ! ObjectUtils.equal(audioServicePlaylist.repeat, current.repeat)
                        ||  ! ObjectUtils.equal(audioServicePlaylist.expandState, current.expandState)
                        ||  ! ObjectUtils.equal(audioServicePlaylist.items, current.items)
                        ||  ! ObjectUtils.equal(audioServicePlaylist.shuffleOrder, current.shuffleOrder)) {
                        samePlaylist = false;
                    }
                }
                if (! samePlaylist) {
                    if (! audioServicePlaylist.matches(playlist)) {
                        // A service playing some other playlist is left alone, and neither its
                        // playlist nor the player state is touched.
                        return;
                    }
                    int newCurrentIndex = audioServicePlaylist.getCurrentIndex();

                    if (newCurrentIndex == -1  ||
                        ! AudioItem.isSameTrack(
                            audioServicePlaylist.getItem(newCurrentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();

                        newCurrentIndex = -1;
                        if (trackItem != null) {
                            if (playlist.items != null) {
                                int trackCount = playlist.items.size();

                                for (int i = 0;  i < trackCount;  i++) {
                                    AudioItem playlistItem = playlist.items.get(i);

                                    if (trackItem.equals(playlistItem)) {
                                        newCurrentIndex = i;
                                        break;
                                    }
                                }
                            }
                            // Example: the service plays URI "x" but the new list holds "X" at
                            // position 4 and no equal item; the URI pass sets newCurrentIndex to
                            // 4.
                            if (newCurrentIndex == -1) {
                                String trackUri = trackItem.uri;

                                if (playlist.items != null  &&  trackUri != null) {
                                    int trackCount = playlist.items.size();

                                    for (int i = 0; i < trackCount; i++) {
                                        String itemUrl = playlist.items.get(i).uri;

                                        if (trackUri.equalsIgnoreCase(itemUrl)) {
                                            newCurrentIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A track that was not found leaves -1, which is not a valid index, so the
                    // playlist keeps its own cursor.
                    if (playlist.isValidIndex(newCurrentIndex)) {
                        playlist.setCurrentIndex(newCurrentIndex);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            // The service may still hold an older state
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's playlist
     * with the stored repeat and shuffle modes, sync it into the service and redraw. LOADED also
     * saves the playlist back to file, while EXPANDED stops the refresh spinner. NOT_LOADED falls
     * back to expanding, and an expansion error also stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ((PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // This is evaluated before currentPlaylist is replaced, so it compares the service
                // against the previous playlist. A service with no playlist counts as playing
                // ours.
                boolean playlistIsPlaying = audioService != null  &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                // The manager hands over the result through a static field rather than the
                // broadcast.
                Playlist newPlaylist = Audio450348_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeat = repeatMode;
                    currentPlaylist.mode = playlistMode;
                    syncServicePlaylist(currentPlaylist);
                    updatePlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistToFile();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null  &&  isPlayingPlaylist()  &&
                        audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ((PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No usable saved playlist (for example, older than the max age), so it is rebuilt
                // from the resource arrays.
                expandPlaylist();
            } else if ((PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                boolean playlistIsPlaying = audioService != null  &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Audio450348_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeat = repeatMode;
                    currentPlaylist.mode = playlistMode;
                    syncServicePlaylist(currentPlaylist);
                    updatePlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ((PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED").equals(action)) {
            } else if ((PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR").equals(action)) {
                String statusText = intent.getStringExtra(
                    PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS");

                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks the cache index against the files on storage once the cache service has loaded it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the load of this screen's index file triggers the sync that cacheConnection
            // deferred while that file was loading.
            if (CACHE_INDEX_FILENAME.equals(intent.getStringExtra(AudioCacheService.extra_file_name))) {
                startCacheSync();
            }
        }
    }

    /**
     * Looks the seek bar up again each call because onStop drops it. If the service is not playing
     * this playlist, every control is reset to its no-track state. Otherwise the seek bar range,
     * position, total time and title follow the service. While playing, the ticker is started, and
     * a seek listener is installed.
     */
    private void updatePlayerUi()
    {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean isPlayingPlaylist = audioService != null  && isPlayingPlaylist();

            if (! isPlayingPlaylist) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                boolean hasTrack;

                seekBar.setEnabled(true);
                hasTrack = audioService.hasTrack();
                if (hasTrack) {
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);
                    // An existing real title is kept; it is replaced only when the view was never
                    // set up or it shows no_track.
                    if (trackTitleView == null  ||  statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();

                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeCurrent(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Programmatic setProgress calls from the ticker and receivers also reach
                        // this callback with fromUser false; the check keeps them from seeking the
                        // player back.
                        if (fromUser  &&  audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Expands the refresh action view as a spinner. If the menu has not been created yet,
     * startProgressWhenReady defers the spinner until onCreateOptionsMenu finds the item.
     */
    private void startRefreshAnimation()
    {
        boolean delayRefresh = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            delayRefresh = false;
        }
        startProgressWhenReady = delayRefresh;
    }

    /**
     * Clearing the deferred flag also stops a spinner that was requested before the menu existed
     * from starting later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service holds this
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean sameAsPlaying = isPlaying  &&  isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (sameAsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (sameAsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the player state and
     * current index, in the activity's own preferences. updatePlaylistView reads the row back to
     * restore the scroll position.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            SharedPreferences prefs;
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor;

                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX_EXTRA, topIndex);
                    if (currentPlaylist != null) {
                        editor.putString(PLAYERSTATE_EXTRA, currentPlaylist.playerState.name());
                        editor.putInt(CURRENTTRACK_EXTRA, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the elapsed-time view once and skips the update if the layout has none.
     */
    private void setTimeCurrent(String text)
    {
        if (timeCurrent == null) {
            timeCurrent = findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private void setTimeTotal(String text)
    {
        if (timeTotal == null) {
            timeTotal = findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    /**
     * A null URL never counts as new. Any URL different from lastTrackUrl, including when
     * lastTrackUrl is null, does.
     */
    private boolean isNewTrack(String currentUrl)
    {
        return currentUrl != null  &&  ! currentUrl.equals(lastTrackUrl);
    }

    /**
     * The first toggle runs after the controller's interval. The blinking flag prevents a second
     * runnable from being posted while one is already scheduled.
     */
    private void startBlink()
    {
        if (blinkController != null) {
            if (! blinkController.blinking) {
                blinkController.handler.postDelayed(blinkController.runnable, blinkController.interval);
                blinkController.blinking = true;
            }
        }
    }

    /**
     * Removing the runnable can leave the time hidden mid-blink, so visibility is forced back on.
     */
    private void stopBlink()
    {
        if (blinkController != null) {
            if (timeCurrent != null) {
                blinkController.handler.removeCallbacks(blinkController.runnable);
                blinkController.blinking = false;
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Can be called from a background callback, so all UI work is posted to the main-thread
     * handler. The fetch state is cleared first. Non-empty info adds the extra text under the
     * title and builds the server status lines; empty info shows only the title. Artist, album and
     * year are cleared, so onPrepareDialog hides those sections.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    String shoutcastText = "";
                    String lineSeparator;

                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // Empty info is detected by reference comparison with TrackInfo.empty().
                    if (trackInfo != null  &&  trackInfo != TrackInfo.empty()) {
                        lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getExtra().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getExtra();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online field selects the online status text.
                        shoutcastText = getString(trackInfo.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners,
                            trackInfo.totalListeners);
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners);
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners);
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrack(item.uri);
                }
            });
        }
    }

    // Reached from the track info request and details callbacks.
    static void deliverTrackInfo(Audio450348 audio, AudioItem item, TrackInfo trackInfo)
    {
        audio.showTrackInfo(item, trackInfo);
    }

    /**
     * Ends a fetch without showing the dialog.
     */
    static void clearTrackInfoFetch(Audio450348 audio)
    {
        audio.metadataTask = null;
        audio.pendingItem = null;
    }

    /**
     * Copies only title, artist and album into the fields the dialog displays. Year, description
     * and the server text keep their current values.
     */
    static void copyInfoFields(Audio450348 audio)
    {
        audio.trackInfoTitle = audio.infoTitle;
        audio.trackInfoArtist = audio.infoArtist;
        audio.trackInfoAlbum = audio.infoAlbum;
    }

    static void updateShowingTrackInfo(Audio450348 audio)
    {
        audio.showingTrackInfo = audio.infoReady;
    }

    /**
     * The playlist is set on the manager before the service starts, because the SAVE action writes
     * whatever playlist the manager holds.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + "action.SAVE", null,
                            this, Audio450348_PlaylistManager.class);

        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME", PLAYLIST_INDEX_FILENAME);
        Audio450348_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio450348_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the manager to load the saved playlist if it is no older than the given age. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + "action.LOAD", null,
                this, Audio450348_PlaylistManager.class);

        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME", PLAYLIST_INDEX_FILENAME);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean fetchingTrackInfo = false;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio450348_activity_title);

        // Inflates the control bar into the stub. With NO_ID, the inflated root keeps its own
        // layout ID.
        ViewStub controlStub = findViewById(R.id.music_controls);

        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // Each control routes to onClick, which dispatches on the view ID.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The playlist layout must contain the recycler, because later methods use it without a
        // null check.
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Finds this class in the activity list by comparing the full class name with package plus
        // entry. For example, an entry "Audio450348" matches <package>.Audio450348.
        if (activityIndex == -1) {
            String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";

            for (int i = 0; i < activities.length; i++) {
                if (thisClassName.equals(packagePrefix + activities[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }
        // Restores dialog content and flags before any playlist work, because the playlist branch
        // below reads showingTrackInfo and fetchingTrackInfo.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastTrackUrl = savedInstanceState.getString(LAST_TRACK_URL);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            fetchingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_EXTRA);
            // The title is shown again immediately instead of waiting for the service to connect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                START_PROGRESS_WHEN_ACTIONBAR_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        // These variables must be set after processing savedInstanceState. A recreated activity
        // has served its intent's autoplay request already.
        Intent autoPlayIntent;

        autoPlayIntent = getIntent();
        if (autoPlayIntent != null  &&  savedInstanceState == null) {
            // -1 means the intent asked for no autoplay.
            autoPlayTrack = autoPlayIntent.getIntExtra(AUTOPLAY_EXTRA, -1);
            autoPlayIntent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        playFirstTrack = false;

        // Initialize playlist
        if (! Audio450348_PlaylistManager.isLoading(this)) {
            // When the manager is already loading from an earlier instance, this branch is skipped
            // and its broadcast is awaited instead.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist is loaded if at most a day old. When restoring track info or a
                // pending fetch, 0 is passed instead.
                if (! showingTrackInfo  &&  ! fetchingTrackInfo) {
                    startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
                } else {
                    startPlaylistLoad(0L);
                }
            } else {
                // A playlist that is not expandable is built synchronously from four parallel
                // resource arrays of files, titles, descriptions and types, using the stored
                // modes.
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistExpander expander;

                expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = PLAYLIST_ID;
                expander.expandState = Playlist.PlaylistExpander.ExpandState.RESOURCES;
                Resources res = getResources();

                expander.setTracks(res.getStringArray(R.array.Audio450348_track_files),
                        res.getStringArray(R.array.Audio450348_track_titles),
                        res.getStringArray(R.array.Audio450348_track_descriptions),
                        res.getStringArray(R.array.Audio450348_track_types));
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playlistMode = playlistMode;
                expander.repeatMode = repeatMode;
                expander.activityClassName = getClass().getName();
                currentPlaylist = expander.build();
                updatePlaylistView();
            }
        } else {
            // A recreated activity keeps the flags it restored; only a fresh start asks Playlist
            // for them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // An expansion that is still running gets its spinner back.
            if (Audio450348_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the icon colors from the toolbar theme until a toolbar swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per ID and reused, and onPrepareDialog refills them before
     * each show. Closing the track-info dialog clears showingTrackInfo, so it is not saved as
     * open. Cancelling the progress dialog cancels the running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * pendingItem is written only when a fetch is running, because onCreate reads its presence as
     * fetching. The scroll offset is read from the live dialog only while it is open, and
     * otherwise keeps its last value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_TRACK_URL, lastTrackUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo  &&  trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTIONBAR_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_EXTRA, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        isRetaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * complete set to false passes the item on to the base class, which is how unhandled IDs and
     * both shuffle choices also reach super. Refresh saves the list position before expanding,
     * because the new adapter contents restore it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean complete = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.PlaylistMode.SHUFFLE, null);
                complete = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                complete = false;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    complete = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    complete = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    complete = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                break;
            // When the service has a track, the share text is its now-playing text plus URI.
            // Without one, it describes the playlist's current item. If the result is empty, the
            // activity title is shared instead.
            case R.id.share:
                String shareText = "";

                if (audioService != null  &&  audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle == null || trackTitle.length() == 0 ||
                        trackTitle.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    } else {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasUri()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += playingItem.uri;
                    }
                    shareText = trackTitle;
                } else {
                    if (currentPlaylist != null  &&  currentPlaylist.getCurrentIndex() != -1) {
                        shareText = getListeningText(currentPlaylist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        ActivityTitles.getTitle(this, activityIndex));
                }
                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through the service's stop action intent rather than a direct
                    // call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            default:
                complete = false;
                break;
        }
        if (! complete) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The share item is always shown as a toolbar action. The refresh item exists only when
     * needRefreshAction is set, and a spinner deferred by startRefreshAnimation starts here now
     * that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the stored modes. SHUFFLE or any unknown playlist mode
     * checks the on entry; any repeat mode other than single or all checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        MenuItem offItem = null;
        MenuItem onItem = null;

        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

            if (shuffleSubMenu != null) {
                switch (getPlaylistMode()) {
                    case SEQUENTIAL:
                        offItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    case SHUFFLE:
                    default:
                        onItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (offItem != null) {
                    offItem.setChecked(true);
                } else if (onItem != null) {
                    onItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        MenuItem singleItem = null;
        MenuItem allItem = null;

        offItem = null;
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();

            if (repeatSubMenu != null) {
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        singleItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        allItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        offItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (offItem != null) {
                    offItem.setChecked(true);
                } else if (singleItem != null) {
                    singleItem.setChecked(true);
                } else if (allItem != null) {
                    allItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Play resumes the playlist at its current index, or index 0 when there is no playlist. Pause
     * and stop go through service intents. Previous and next go through the service when it plays
     * this playlist, and otherwise only move the local cursor and redraw. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;

                    playIntent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", trackIndex);
                    playIntent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad is loaded again after the base class's delayed ad handling.
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * For track info, each section (artist, album, year, server text, description) shows its
     * heading, divider and text only when the value is non-empty. For the progress dialog, the
     * fetch for pendingItem starts here. A live stream is queried with StreamInfoTask, or gets
     * empty info when it is not a new track. A local item reads its asset through FileInfoTask,
     * and anything else goes to RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo  &&  trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posting waits until the dialog has laid out its text, so the
                            // restored offset is not clamped to a shorter, unmeasured view.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.streamInfo.isLive()) {
                    if (isNewTrack(item.uri)) {
                        pendingItem = item;
                        MetadataListener callback = new MetadataListener() {
                            @Override
                            public final void onGetMetadata(TrackInfo trackInfo)
                            {
                                // The result is replaced by empty info when it is null or the item
                                // is no longer live.
                                showTrackInfo(item,
                                    trackInfo == null ||
                                        ! item.streamInfo.isLive() ?
                                        TrackInfo.empty() :
                                        trackInfo);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);

                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    MetadataListener callback = new MetadataListener() {
                        @Override
                        public final void onGetMetadata(TrackInfo trackInfo)
                        {
                            // A null result, or an item that has become live, is shown as empty
                            // info.
                            showTrackInfo(item,
                                trackInfo == null  ||  item.streamInfo.isLive() ?
                                TrackInfo.empty() :
                                trackInfo);
                        }
                    };

                    if (item.isLocal()) {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);

                        metadataTask = fileInfoTask;
                        try {
                            String path = item.uri;
                            String folderPath = currentPlaylist.folder;

                            // The playlist folder is prepended to the asset path when it is set.
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            if (folderPath != null  &&  ! "".equals(folderPath)) {
                                path = folderPath + "/" + path;
                            }
                            // openFd throws IOException for a missing asset or one it cannot open
                            // as a descriptor. The handler clears the fetch and posts a toast
                            // naming the asset.
                            fileInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        showToast(
                                                getString(R.string.unable_to_read_asset,
                                                        item.uri));
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);

                        metadataTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the dialog is removed and
                // no_track is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            showToast(getString(R.string.no_track));
                        }
                    });
                }
            }
        }
    }

    /**
     * The menu item ID carries the playlist position and the group ID carries the action. Position
     * -1 goes to the base class. The three sound actions first check the write-settings grant,
     * then continue through the storage-permission step.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENUITEM_SETASRINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(MENUITEM_SETASRINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENUITEM_SETASRINGTONE, position);
                    }
                    break;
                }
                break;
            case MENUITEM_SETASNOTIFICATIONSOUND:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(MENUITEM_SETASNOTIFICATIONSOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENUITEM_SETASNOTIFICATIONSOUND, position);
                    }
                    break;
                }
                break;
            case MENUITEM_SETASALARMSOUND:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(MENUITEM_SETASALARMSOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENUITEM_SETASALARMSOUND, position);
                    }
                    break;
                }
                break;
            case MENUITEM_SHARE:
                if (canShare) {
                    Intent shareIntent = null;

                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);

                        if (audioItem != null) {
                            String shareText = getListeningText(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                    ActivityTitles.getTitle(this, activityIndex));
                            }
                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                }
                break;
            case MENUITEM_TRACKINFO:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);

                    if (audioItem != null) {
                        // Live or not, the item becomes pendingItem, and onPrepareDialog picks the
                        // right fetch when the progress dialog shows.
                        audioItem.streamInfo.isLive();
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 11:
                // Download the track, then play it
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);

                    if (audioItem != null  &&  audioItem.isRemote()  &&  ! audioItem.streamInfo.isLive()) {
                        // A separate RequestCodes.next value is used for each PendingIntent, so
                        // the play and load intents do not replace each other.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        // The play intent is handed to the download and fired when the file is
                        // ready. It carries the track position, the playlist ID, the manager
                        // prefix, the title, and a pending intent to reload the saved playlist.
                        Intent playIntent = new Intent(PACKAGE_NAME + ".audio.action.PLAY", null,
                            this, AudioService.class);

                        playIntent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", position);
                        playIntent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.playlistId);
                        }
                        playIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX",
                            Audio450348_PlaylistManager.getPrefix());
                        if (title != null  &&  ! title.isEmpty()) {
                            playIntent.putExtra(EXTRA_PREFIX + "TITLE", title);
                        }
                        Intent loadIntent = Audio450348_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_INDEX_FILENAME);

                        playIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                            playIntent, 0);

                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(AUDIO_CACHE_ACTION_PREFIX + "DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra(EXTRA_PREFIX + "FROM_URI", audioItem.uri);
                                downloadIntent.putExtra(EXTRA_PREFIX + "AUTOPLAY", true);
                                downloadIntent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);

                    // Only remote, non-live tracks can be downloaded.
                    if (audioItem != null  &&  audioItem.isRemote()  &&  ! audioItem.streamInfo.isLive()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(AUDIO_CACHE_ACTION_PREFIX + "DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra(EXTRA_PREFIX + "FROM_URI", audioItem.uri);
                            downloadIntent.putExtra(EXTRA_PREFIX + "AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel a queued or running download
                if (currentPlaylist != null  &&  cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);

                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String uri = audioItem.uri;

                        if (service.cacheMap != null  &&  uri != null  &&  uri.length() > 0) {
                            CacheItem.CacheState state = service.cacheMap.getState(uri);

                            // Only queued or running downloads can be cancelled. The request goes
                            // to FileDownloader with a timestamp and the open index name.
                            if (state == CacheItem.CacheState.QUEUED  ||  state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent(PACKAGE_NAME + ".FileDownloader.action.CANCEL",
                                    null, service.getApplicationContext(), FileDownloader.class);

                                cancelIntent.putExtra(EXTRA_PREFIX + "FROM_URI", uri);
                                cancelIntent.putExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", service.currentFileName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                // Both group IDs start the track at the given position through playTrack.
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the track if it is the current one
                if (audioService != null  &&  currentPlaylist != null
                    &&  currentPlaylist.matches(audioService.getPlaylist())
                    &&  currentPlaylist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the track if it is the current one
                if (audioService != null  &&  currentPlaylist != null
                    &&  currentPlaylist.matches(audioService.getPlaylist())
                    &&  currentPlaylist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind the track to its start
                if (audioService != null  &&  currentPlaylist != null) {
                    boolean rewound = false;

                    // For the track now playing, the service seeks to 0 and the stored position is
                    // reset. For any other track, only the stored position is reset, which
                    // requires the cache service.
                    if (currentPlaylist.matches(audioService.getPlaylist())
                        &&  currentPlaylist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(currentPlaylist.getItemUri(position), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(currentPlaylist.getItemUri(position), 0);
                        rewound = true;
                    }
                    // The list is redrawn only when a position was reset.
                    if (rewound) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the downloaded file
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);

                    if (audioItem != null) {
                        // With the cache service bound the file is deleted directly; otherwise a
                        // DELETE intent is sent.
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(AUDIO_CACHE_ACTION_PREFIX + "DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra(EXTRA_PREFIX + "FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sends the manager an empty playlist carrying this screen's ID, modes and class, plus the
     * resource IDs of the four track arrays. The manager fills the playlist and, because of
     * SAVE_AFTER_EXPANDING, saves it. The result arrives as PLAYLIST_EXPANDED, which also stops
     * the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + "action.EXPAND", null,
                getApplicationContext(), Audio450348_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio450348_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio450348_track_files);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio450348_track_titles);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
                R.array.Audio450348_track_descriptions);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
                R.array.Audio450348_track_types);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME", PLAYLIST_INDEX_FILENAME);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as the group ID and the position as the item ID, the layout that
     * onContextItemSelected decodes. Nothing is added for an invalid position. The ringtone entry
     * is added only on phones.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        AudioItem audioItem;

        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(position)) {
                audioItem = currentPlaylist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(MENUITEM_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (canSetRingtone  &&  isPhone()) {
                    menu.add(MENUITEM_SETASRINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (canSetNotification) {
                    menu.add(MENUITEM_SETASNOTIFICATIONSOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarm) {
                    menu.add(MENUITEM_SETASALARMSOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (canShare) {
                    menu.add(MENUITEM_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        // The request code is the menu action set in applyWithStoragePermission, and the track
        // comes from pendingTrackIndex. A denied request does nothing.
        switch (requestCode) {
            case MENUITEM_SETASRINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENUITEM_SETASNOTIFICATIONSOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENUITEM_SETASALARMSOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every request code, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            // Returning from the write-settings screen, the grant is checked again. If both
            // pending values are still set, the flow continues with the storage-permission step;
            // otherwise it ends.
            case REQUESTCODE_WRITESETTINGSSTORAGEPERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1  &&  pendingTrackIndex != -1) {
                        applyWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on every pause keeps the list position current for updatePlaylistView after the
        // activity comes back.
        savePlaybackState();
        isRetaining = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from the stopped state, an expandable playlist is refreshed according to the
        // manager's last recorded status: EXPANDED expands again, and SAVED reloads a file up to a
        // day old.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio450348_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The bind happens only once, until onStop resets both flags. Receivers go through
        // LocalBroadcastManager, so they receive only broadcasts sent inside this app process.
        // Each receiver is registered only if its field is null, which is the case after onStop.
        // updatePlayerUi then shows the no-track state until the service connects.
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound  &&  ! serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent(PACKAGE_NAME + ".audio.action.START", null,
                this, AudioService.class);

            intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "STATE_CHANGED");

            filter.addAction(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(BROADCAST_PREFIX + "POSITION_CHANGED");
            filter.addAction(BROADCAST_PREFIX + "TRACK_CHANGED");
            filter.addAction(BROADCAST_PREFIX + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SERVICE_PREFIX + "RINGTONE_SET");

            filter.addAction(RINGTONE_SERVICE_PREFIX + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");

            filter.addAction(PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED");
            filter.addAction(PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.broadcast_loaded);

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // A save already in progress is not started again.
        if (playlistExpandable  &&  ! Audio450348_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        // Cancelling before unbinding stops the sync task from reporting results after the
        // services are released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true /*mayInterruptIfRunning*/);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // After unregistering, no broadcast can touch the view fields cleared below.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // The metadata task is cancelled so its callback cannot show a dialog on a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int rgbVibrant, int rgbDarkVibrant)
    {
        // -1 means the swatch had no vibrant color, and the control bar keeps its background. The
        // dark vibrant color then overrides the icon tint, and -1 makes applyThemeColors fall back
        // to the toolbar theme.
        if (rgbVibrant != -1) {
            toolbarColor = rgbVibrant;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }

        }
        applyThemeColors(rgbDarkVibrant);
    }

}
