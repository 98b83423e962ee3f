package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled assets, remote files, live streams and
 * downloaded copies. Clients bind it to read its state and start it with the PLAY, PAUSE, STOP,
 * NEXT and PREV actions; it reports through local broadcasts and keeps a foreground notification
 * while a track is loaded. Being started, it goes on playing when no client is bound.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener
{
    enum PlayerState
    {
        Playing, Paused, Stopped, Preparing
    }

    private static final String PACKAGE_NAME =
        "com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal";
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".audio.action.";
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".extra.";
    private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".broadcast.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String CACHE_INDEX_FILENAME = "audio_cache.dat";
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String CHANNEL_ID = PACKAGE_NAME + ".playback";
    private static final int NOTIFICATION_ID = 450348;

    /**
     * The running instance, through which the playlist manager hands over a playlist that a play
     * request is waiting for.
     */
    private static volatile AudioService instance;

    /**
     * Where a track requested by PLAY, or by a waiting request, starts, in milliseconds.
     */
    public int startPosition;

    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private int seekPosition;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private int playerType;
    private boolean playOnLoad;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcaster;
    private Handler handler;

    String getPlayAction()
    {
        return ACTION_PLAY;
    }

    String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    String getStopAction()
    {
        return ACTION_STOP;
    }

    String getNextAction()
    {
        return ACTION_NEXT;
    }

    String getPrevAction()
    {
        return ACTION_PREV;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null  &&  playlist.size() > 0) {
                changeTrack(playlist.advance(Playlist.AdvanceType.MANUAL));
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null  &&  playlist.size() > 0) {
                changeTrack(playlist.previous());
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * The playlist object is shared with the caller, so index changes made here show in its list.
     */
    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    AudioItem getCurrentItem()
    {
        return currentItem;
    }

    PlayerState getState()
    {
        return state;
    }

    boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    /**
     * True when the current track comes from its URL rather than an asset or a downloaded copy.
     */
    boolean isStreaming()
    {
        return streaming;
    }

    boolean hasTrack()
    {
        return currentItem != null  &&  state != PlayerState.Stopped;
    }

    /**
     * -1 while no track is loaded.
     */
    int getCurrentPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * -1 while no track is loaded or the player does not know it.
     */
    int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Only a loaded track can seek; listeners hear the new position.
     */
    void seekTo(int ms)
    {
        if (prepared) {
            player.seekTo(ms);

            Intent intent = newBroadcast("POSITION_CHANGED");

            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
            broadcaster.sendBroadcast(intent);
        }
    }

    String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /**
     * False drops a play request that waits for its playlist to load.
     */
    void setPlayOnLoad(boolean playOnLoad)
    {
        this.playOnLoad = playOnLoad;
    }

    Playlist.PlaylistMode getPlaylistMode()
    {
        return playlist != null ? playlist.mode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeat : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null) {
            playlist.repeat = repeatMode;
        }
    }

    /**
     * Called by the playlist manager, on its worker thread, after it read a playlist from file.
     */
    static void onPlaylistLoaded(Playlist playlist)
    {
        handOver(playlist);
    }

    /**
     * Called by the playlist manager, on its worker thread, after it expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist playlist)
    {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist)
    {
        final AudioService service = instance;

        if (service != null  &&  playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run()
                {
                    service.playLoadedPlaylist(playlist);
                }
            });
        }
    }

    /**
     * Plays the remembered track if this is the playlist a play request is waiting for.
     */
    private void playLoadedPlaylist(Playlist loaded)
    {
        if (playOnLoad  &&  pendingPlaylistId != null  &&  pendingPlaylistId.equals(loaded.playlistId)) {
            playOnLoad = false;
            pendingPlaylistId = null;
            setPlaylist(loaded);
            if (loaded.isValidIndex(pendingTrackIndex)) {
                playTrack(pendingTrackIndex, startPosition);
            }
        }
    }

    /**
     * A request naming a playlist this service does not hold has the playlist loaded first, then
     * plays when it arrives. Otherwise it plays TRACK_INDEX (the current or first track when that
     * is not valid); the track already loaded resumes or goes on.
     */
    private void play(Intent intent)
    {
        int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        if (playlistId != null  &&  loadIntent != null
            &&  (playlist == null  ||  ! playlistId.equals(playlist.playlistId))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            setPlayOnLoad(true);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                setPlayOnLoad(false);
                broadcastError(intent.getStringExtra(EXTRA_PREFIX + "TITLE"));
            }
            return;
        }
        if (playlist == null  ||  playlist.size() == 0) {
            return;
        }
        if (! playlist.isValidIndex(trackIndex)) {
            trackIndex = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (state != PlayerState.Stopped  &&  AudioItem.isSameTrack(playlist.getItem(trackIndex), currentItem)) {
            playlist.setCurrentIndex(trackIndex);
            if (state == PlayerState.Paused) {
                resume();
            }
        } else {
            playTrack(trackIndex, startPosition);
        }
    }

    /**
     * NEXT and PREV play the new current track; while stopped only the selection moves.
     */
    private void changeTrack(int trackIndex)
    {
        if (state == PlayerState.Stopped) {
            broadcastState();
        } else if (trackIndex >= 0) {
            playTrack(trackIndex, 0);
        }
    }

    /**
     * Loads the track from its downloaded copy, its URL or the playlist's asset folder and starts
     * it once prepared, at position (ms).
     */
    private void playTrack(int trackIndex, int position)
    {
        AudioItem item = playlist.getItem(trackIndex);

        if (item == null) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(trackIndex);
        currentItem = item;
        nowPlayingText = item.title != null  &&  item.title.length() > 0 ? item.title : item.uri;
        seekPosition = position;
        player = new MediaPlayer();
        // Keeps the CPU awake while playing with the screen off
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            AudioCacheMap cacheMap = AudioCacheService.getMap(CACHE_INDEX_FILENAME);

            streaming = false;
            if (cacheMap != null  &&  cacheMap.isCached(item.uri)  &&  new File(cacheMap.getFilePath(item.uri)).exists()) {
                player.setDataSource(cacheMap.getFilePath(item.uri));
            } else if (! item.isLocal()) {
                streaming = true;
                player.setDataSource(item.uri);
            } else {
                String folder = playlist.folder;
                String path = folder != null  &&  folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);

                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            }
            setState(PlayerState.Preparing);
            broadcaster.sendBroadcast(newBroadcast("TRACK_CHANGED")
                .putExtra(EXTRA_PREFIX + "TRACK_INDEX", trackIndex));
            broadcaster.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
        }
    }

    private void pause()
    {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // onPrepared then leaves the track paused
            setState(PlayerState.Paused);
        }
    }

    private void resume()
    {
        if (prepared) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Preparing);
        }
    }

    private void stop()
    {
        releasePlayer();
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        stopSelf();
    }

    /**
     * Stops and tells listeners the current track could not be played.
     */
    private void fail()
    {
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastError(nowPlayingText);
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (mp != player) {
            return;
        }
        prepared = true;
        if (seekPosition > 0) {
            mp.seekTo(seekPosition);
        }
        if (state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * Goes on as the playlist's repeat and shuffle modes say; -1 means the playlist has ended.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player) {
            return;
        }
        int next = playlist != null ? playlist.advance(Playlist.AdvanceType.AUTOMATIC) : -1;

        if (next == -1) {
            stop();
        } else {
            playTrack(next, 0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player) {
            fail();
        }
        return true;
    }

    /**
     * Records the state on the playlist, tells listeners and keeps the notification in step:
     * shown while a track is loaded, removed when stopped.
     */
    private void setState(PlayerState newState)
    {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcastState();
        if (newState == PlayerState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void broadcastState()
    {
        Intent intent = newBroadcast("STATE_CHANGED");

        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String trackTitle)
    {
        Intent intent = newBroadcast("ERROR");

        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
            getString(R.string.playback_error, trackTitle != null ? trackTitle : ""));
        broadcaster.sendBroadcast(intent);
    }

    private Intent newBroadcast(String name)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + name);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Names the track; a tap reopens the player screen.
     */
    private Notification buildNotification()
    {
        Intent intent = new Intent(this, Audio450348.class);

        intent.putExtra(FROM_NOTIFICATION, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, flags);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setContentText(getString(R.string.playback_now_playing))
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .build();
    }
}
