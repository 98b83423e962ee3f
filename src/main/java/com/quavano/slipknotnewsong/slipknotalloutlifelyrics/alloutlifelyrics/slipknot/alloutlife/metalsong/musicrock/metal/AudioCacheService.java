/*
 * Runs an Android service that holds the current audio cache index (an AudioCacheMap) and hands
 * the long work to other services: downloads, index loads and saves, deletions, and updates to
 * indexes other than the current one. Requests arrive as start intents in onStartCommand or as
 * direct calls through the binder. Replies come back as local broadcasts to four receivers
 * registered in onCreate, which update the index and re-broadcast the result to the app. A static
 * registry keeps maps by index file name across service instances. A count of active downloads
 * keeps the service in the foreground, and a pair of activity and save timestamps decides when the
 * index needs saving.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController
{
	private static final String APP_PACKAGE = "com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal";

	private static final String ACTION_START = APP_PACKAGE + ".AudioCache.action.START";

	private static final String PREFERENCES_NAME = "AudioCacheService";

	/**
	 * Public broadcasts sent through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	public static final String broadcast_saved = APP_PACKAGE + ".AudioCache.broadcast.SAVED";
	public static final String broadcast_loaded = APP_PACKAGE + ".AudioCache.broadcast.LOADED";
	public static final String broadcast_downloaded = APP_PACKAGE + ".AudioCache.broadcast.DOWNLOADED";
	public static final String broadcast_downloading = APP_PACKAGE + ".AudioCache.broadcast.DOWNLOADING";
	public static final String broadcast_deleted = APP_PACKAGE + ".AudioCache.broadcast.DELETED";
	public static final String broadcast_already_in_cache = APP_PACKAGE + ".AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String broadcast_status_change = APP_PACKAGE + ".AudioCache.broadcast.STATUS_CHANGE";
	public static final String broadcast_cancelled = APP_PACKAGE + ".AudioCache.broadcast.CANCELLED";
	public static final String broadcast_error = APP_PACKAGE + ".AudioCache.broadcast.ERROR";

	public static final String extra_status = APP_PACKAGE + ".extra.STATUS";
	public static final String extra_from_uri = APP_PACKAGE + ".extra.FROM_URI";
	public static final String extra_to_path = APP_PACKAGE + ".extra.TO_PATH";
	public static final String extra_file_name = APP_PACKAGE + ".extra.FILENAME";
	public static final String extra_file = APP_PACKAGE + ".extra.FILE";
	public static final String extra_error_message = APP_PACKAGE + ".extra.ERROR_MESSAGE";

	private static final String ACTION_SET_ITEM = APP_PACKAGE + ".AudioCache.action.SET_ITEM";

	private static final String ACTION_DOWNLOAD = APP_PACKAGE + ".AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = APP_PACKAGE + ".AudioCache.action.DELETE";

	private static final String ACTION_SAVE_CACHE = APP_PACKAGE + ".AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = APP_PACKAGE + ".AudioCache.action.LOAD_CACHE";

	private static final String extra_autoplay = APP_PACKAGE + ".extra.AUTOPLAY";
	private static final String extra_autoplay_intent = APP_PACKAGE + ".extra.AUTOPLAY_INTENT";

	private static final String extra_only_if_changed = APP_PACKAGE + ".extra.ONLY_IF_CHANGED";

	private static final String extra_audio_cache_filename = APP_PACKAGE + ".extra.AUDIO_CACHE_FILENAME";
	private static final String extra_key = APP_PACKAGE + ".extra.KEY";
	private static final String extra_path = APP_PACKAGE + ".extra.PATH";
	private static final String extra_accept_header = APP_PACKAGE + ".extra.ACCEPT_HEADER";
	private static final String extra_timestamp = APP_PACKAGE + ".extra.TIMESTAMP";
	private static final String extra_overwrite = APP_PACKAGE + ".extra.OVERWRITE";
	private static final String extra_unacceptable_mime_types = APP_PACKAGE + ".extra.UNACCEPTABLE_MIME_TYPES";
	private static final String extra_merge_and_delete = APP_PACKAGE + ".extra.MERGE_AND_DELETE";
	private static final String extra_progress_bytes = APP_PACKAGE + ".extra.PROGRESS_BYTES";
	private static final String extra_total_bytes = APP_PACKAGE + ".extra.TOTAL_BYTES";

	/**
	 * Replies from the helper services; onCreate registers one receiver for each group of them.
	 */
	private static final String downloader_broadcast_downloaded = APP_PACKAGE + ".FileDownloader.broadcast.DOWNLOADED";
	private static final String downloader_broadcast_downloading = APP_PACKAGE + ".FileDownloader.broadcast.DOWNLOADING";
	private static final String downloader_broadcast_progress = APP_PACKAGE + ".FileDownloader.broadcast.PROGRESS";
	private static final String downloader_broadcast_cancelled = APP_PACKAGE + ".FileDownloader.broadcast.CANCELLED";
	private static final String downloader_broadcast_error = APP_PACKAGE + ".FileDownloader.broadcast.ERROR";

	private static final String saver_broadcast_saved = APP_PACKAGE + ".AudioCacheSaver.broadcast.SAVED";
	private static final String saver_broadcast_cancelled = APP_PACKAGE + ".AudioCacheSaver.broadcast.CANCELLED";
	private static final String saver_broadcast_error = APP_PACKAGE + ".AudioCacheSaver.broadcast.ERROR";

	private static final String loader_broadcast_loaded = APP_PACKAGE + ".AudioCacheLoader.broadcast.LOADED";
	private static final String loader_broadcast_notfound = APP_PACKAGE + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String loader_broadcast_cancelled = APP_PACKAGE + ".AudioCacheLoader.broadcast.CANCELLED";
	private static final String loader_broadcast_error = APP_PACKAGE + ".AudioCacheLoader.broadcast.ERROR";

	private static final String updater_action_set_downloaded = APP_PACKAGE + ".AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String updater_broadcast_saved = APP_PACKAGE + ".AudioCacheUpdater.broadcast.SAVED";
	private static final String updater_broadcast_cancelled = APP_PACKAGE + ".AudioCacheUpdater.broadcast.CANCELLED";
	private static final String updater_broadcast_error = APP_PACKAGE + ".AudioCacheUpdater.broadcast.ERROR";

	/**
	 * Registry of maps keyed by index file name. It stays null until the first registerMap call,
	 * so every reader checks for null. It is static, so it outlives a destroyed and recreated
	 * service.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	LocalBroadcastManager broadcaster;

	/**
	 * Turns AudioCacheMap delete results into a deleted or error broadcast. mergeCache and
	 * setCurrentFile attach it again to maps taken from the registry.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleted(String file, String removed_path, boolean success)
		{
			if (success)
				broadcastDeleted(file, removed_path);
			else
				broadcastErrorMessage(file, AudioCacheService.this.getString(R.string.unable_to_delete_file, removed_path));
		}
	};
	/**
	 * The index in use. onDestroy sets it to null, which is why every accessor below checks it and
	 * falls back to a default.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	/**
	 * An empty name means no index file has been chosen. Saves then do nothing, because
	 * startSaverService rejects empty names.
	 */
	String currentFileName = "";

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Number of downloads holding the foreground notification. startDownload increments it and
	 * finishDownload decrements it.
	 */
	private int activeDownloads;
	/**
	 * URIs handed to the downloader that are still waiting for a reply. The set is null whenever
	 * it is empty (see removePending).
	 */
	private Set<String> pendingDownloads;

	/**
	 * Any status change stamps lastActivityTime, and a saver reply for the file being saved stamps
	 * lastSaveTime. hasChangedSinceSave compares the two.
	 */
	private long lastActivityTime;
	private long lastSaveTime;

	/**
	 * Names of the load and save in flight, used to drop duplicate requests and to ignore replies
	 * for other files. An empty string means none is running.
	 */
	private String loadingFileName;
	private String savingFileName;
	/**
	 * When this is non-empty after a save reply, that file's loader is started and the name is
	 * cleared. startLoader also clears it when it starts that same file.
	 */
	private String pendingSaveFileName = "";

	/**
	 * Every map's status change passes through here. It stamps the activity time, so
	 * hasChangedSinceSave turns true, then broadcasts the change and forwards it to statusListener
	 * if one is set.
	 */
	private CacheController.StatusListener statusChangeListener = new CacheController.StatusListener()
	{
		@Override
		public void onStatusChange(String fileName, CacheItem.CacheState state)
		{
			lastActivityTime = System.currentTimeMillis();
			broadcastStatusChange(fileName, state);

			if (statusListener != null)
				statusListener.onStatusChange(fileName, state);
		}
	};
	private CacheController.StatusListener statusListener;

	final void broadcastDeleted(String uri, String path)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcast_deleted);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extra_from_uri, uri);
		broadcastIntent.putExtra(extra_to_path, path);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	void broadcastStatusChange(String fileName, CacheItem.CacheState status)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcast_status_change);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extra_status, status.name());
		broadcastIntent.putExtra(extra_file, fileName);
		broadcaster.sendBroadcast(broadcastIntent);

	}

	final void broadcastDownloaded(String uri, String path)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcast_downloaded);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extra_from_uri, uri);
		broadcastIntent.putExtra(extra_to_path, path);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcast_loaded);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extra_file_name, fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcast_cancelled);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extra_file_name, fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns "" when no map is held, for example after onDestroy.
	 */
	@Override
	public final String getFilePath(String uri)
	{
		if (cacheMap != null)
			return cacheMap.getFilePath(uri);

		return "";
	}

	@Override
	public final boolean isInCache(String uri)
	{
		if (cacheMap != null)
			return cacheMap.isCached(uri);

		return false;
	}

	@Override
	public final boolean hasItem(String uri)
	{
		if (cacheMap != null)
			return cacheMap.hasEntry(uri);

		return false;
	}

	@Override
	public final CacheItem getItem(String uri)
	{
		if (cacheMap != null)
			return cacheMap.getItem(uri);

		return CacheItem.empty();
	}

	/**
	 * Saves unconditionally, even when nothing has changed; saveCurrent is the conditional form.
	 */
	final void save(String fileName)
	{
		startSaverService(fileName, cacheMap);
	}

	private void saveCurrent()
	{
		if (hasChangedSinceSave())
			startSaverService(currentFileName, cacheMap);
	}

	/**
	 * Returns without action for a null or empty name, or when that same file is already loading.
	 * Otherwise it records the name before starting AudioCacheLoader, so a repeated request is
	 * dropped until a reply clears loadingFileName.
	 */
	final void startLoader(String fileName)
	{
		if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName))
			return;

		Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		loaderIntent.putExtra(extra_file_name, fileName);

		loadingFileName = fileName;
		startService(loaderIntent);

		if (fileName.equals(pendingSaveFileName))
			pendingSaveFileName = "";
	}

	/**
	 * Registers the map under the file name before the saver starts, so the saver can find it by
	 * name. A second save of the same file is dropped while savingFileName still holds it.
	 * ContextCompat uses startForegroundService on API 26 and above.
	 */
	private void startSaverService(String fileName, AudioCacheMap map)
	{
		if (fileName == null || fileName.length() <= 0 || map == null || fileName.equals(savingFileName))
			return;

		Intent saverIntent = new Intent(this, AudioCacheSaver.class);

		registerMap(fileName, map);

		saverIntent.putExtra(extra_file_name, fileName);
		savingFileName = fileName;

		ContextCompat.startForegroundService(this, saverIntent);
	}

	/**
	 * Builds a SET_DOWNLOADED request for AudioCacheUpdater so it can record a finished download
	 * in an index that is not the current one. If any of the three strings is null or empty, no
	 * update is started.
	 */
	private void startUpdaterService(String fileName, String uri, String path, Intent source_intent)
	{
		if (fileName == null || fileName.isEmpty() ||
				uri == null || uri.isEmpty() ||
				path == null || path.isEmpty()
				)
			return;

		Intent updaterIntent = new Intent(updater_action_set_downloaded, null, getApplicationContext(), AudioCacheUpdater.class);

		if (source_intent != null)
		{
			// The source extras are copied first, so the index name, key and path put afterwards
			// overwrite any same-named extras from the downloader reply.
			Bundle extras = source_intent.getExtras();

			updaterIntent.putExtras(extras);
		}

		updaterIntent.putExtra(extra_audio_cache_filename, fileName);
		updaterIntent.putExtra(extra_key, uri);
		updaterIntent.putExtra(extra_path, path);

		ContextCompat.startForegroundService(this, updaterIntent);
	}

	/**
	 * Returns null for an empty name, an empty registry or an unknown name.
	 */
	public static AudioCacheMap getMap(String fileName)
	{
		if (fileName == null || fileName.length() <= 0)
			return null;

		if (cacheMaps != null)
			return cacheMaps.get(fileName);

		return null;
	}

	/**
	 * A null map removes the entry instead of storing it. ConcurrentHashMap rejects null values,
	 * so this branch is required.
	 */
	public static void registerMap(String fileName, AudioCacheMap map)
	{
		if (fileName == null || fileName.length() <= 0)
			return;

		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();

		if (cacheMaps != null)
		{
			if (map != null)
				cacheMaps.put(fileName, map);
			else
				cacheMaps.remove(fileName);
		}
	}

	/**
	 * A status change at time 2000 after a save at 1500 gives true. A save reply at 2500 makes it
	 * false until the next change.
	 */
	private boolean hasChangedSinceSave()
	{
		return (lastActivityTime > lastSaveTime);
	}

	/**
	 * Folds the index loaded from fileName into the current index, then discards that file. It
	 * returns false for an empty name, for the current file itself, or when nothing is registered
	 * under the name; on success the caller broadcasts loaded.
	 */
	private boolean mergeCache(String fileName)
	{
		if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName))
			return false;

		AudioCacheMap loadedMap = getMap(fileName);

		if (loadedMap == null)
			return false;

		if (loadedMap != null)
		{
			loadedMap.deleteListener = mapListener;
			loadedMap.statusListener = statusChangeListener;

			// Entries of the map in use are merged into the loaded map, and the loaded map then
			// replaces it as the current index.
			if (loadedMap != cacheMap && cacheMap != null)
				loadedMap.mergeFrom(cacheMap);

			cacheMap = loadedMap;

			// Re-registers under the current name, so the registry points at the map now in use
			// rather than the one before the merge.
			registerMap(currentFileName, cacheMap);
		}

		// getFileStreamPath resolves the name inside the app's private files directory. The file
		// is deleted on a background task, and the callback takes no action on the result.
		File sourceFile = getFileStreamPath(fileName);
		String sourceFilePath = sourceFile.getAbsolutePath();

		if (sourceFile.exists())
		{
			FileDeleteTask.DeleteCallback deleteCallback =
					new MergeDeleteCallback(this, sourceFilePath);
			FileDeleteTask deleteTask = new FileDeleteTask(deleteCallback);

			deleteTask.execute(sourceFilePath);
		}

		// Records the merged file as gone, so isNotFound reports true for it afterwards.
		markNotFound(this, fileName);

		// The merged file's map is no longer needed in the registry.
		if (fileName != null && fileName.length() > 0 && cacheMaps != null)
			cacheMaps.remove(fileName);

		return true;
	}

	/**
	 * Writes the boolean key "notfound_" + fileName, for example "notfound_index1", into the
	 * service's private preferences. apply() commits in the background, so the write may not be on
	 * disk yet when this returns.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName == null || fileName.length() <= 0)
			return;

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (prefs == null)
			return;

		SharedPreferences.Editor prefs_editor = prefs.edit();

		if (prefs_editor == null)
			return;

		prefs_editor.putBoolean("notfound_" + fileName, true);
		prefs_editor.apply();
	}

	/**
	 * Reads the flag written by markNotFound. A name that was never marked gives false.
	 */
	static boolean isNotFound(Context context, String fileName)
	{
		if (fileName.length() <= 0)
			return false;

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (prefs == null)
			return false;

		return prefs.getBoolean("notfound_" + fileName, false);
	}

	/**
	 * Sets up, in order, the broadcaster, the map directory, the notification channel the builder
	 * uses and the current map, then registers each receiver that is not already registered.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
		AudioCacheMap.setDirectory(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only on API 26 and above. The channel id "audio_cache" must
		// match the one in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// EMPTY_MAP is a shared sentinel and is replaced so that status listeners and entries are
		// never attached to it.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
			cacheMap = new AudioCacheMap(mapListener);

		cacheMap.statusListener = statusChangeListener;

		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(downloader_broadcast_downloaded);
			intentFilter.addAction(downloader_broadcast_downloading);
			intentFilter.addAction(downloader_broadcast_progress);
			intentFilter.addAction(downloader_broadcast_cancelled);
			intentFilter.addAction(downloader_broadcast_error);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
				broadcaster.registerReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(saver_broadcast_saved);
			intentFilter.addAction(saver_broadcast_cancelled);
			intentFilter.addAction(saver_broadcast_error);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				broadcaster.registerReceiver(saverReceiver, intentFilter);
				// Receivers and in-flight names are reset together, so stale names from an earlier
				// instance cannot block new loads or saves.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(loader_broadcast_loaded);
			intentFilter.addAction(loader_broadcast_notfound);
			intentFilter.addAction(loader_broadcast_cancelled);
			intentFilter.addAction(loader_broadcast_error);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				broadcaster.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(updater_broadcast_saved);
			intentFilter.addAction(updater_broadcast_cancelled);
			intentFilter.addAction(updater_broadcast_error);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
				broadcaster.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	/**
	 * Receivers are unregistered first so no reply touches the map while it is torn down.
	 * saveCurrent must run before cacheMap is set to null, because the saver is handed the map
	 * itself.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null)
		{
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCurrent();

		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Returning true asks the system to call onRebind, rather than onBind, when a client binds
	 * again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * With no registered map, it registers a fresh empty map under the name and starts the loader.
	 * When the loader replies, this runs again with merge on and folds entries gathered meanwhile
	 * into the map then registered. With a registered map, that map is adopted and its listeners
	 * are attached again.
	 */
	final void setCurrentFile(String fileName, boolean mergeCache)
	{
		AudioCacheMap loadedMap = getMap(fileName);

		if (loadedMap == null)
		{
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusChangeListener;
			registerMap(fileName, cacheMap);
			startLoader(fileName);
		}
		else
		{
			loadedMap.deleteListener = mapListener;
			loadedMap.statusListener = statusChangeListener;

			// Merging is skipped when the registered map is the one already in use, since that
			// would merge a map into itself.
			if (mergeCache && cacheMap != null && loadedMap != cacheMap)
				loadedMap.mergeFrom(cacheMap);

			cacheMap = loadedMap;
		}

		currentFileName = fileName;
	}

	/**
	 * True when fileName is the load in flight.
	 */
	static boolean isLoading(AudioCacheService service, String fileName)
	{
		return service != null && fileName != null && fileName.equals(service.loadingFileName);
	}

	/**
	 * Stops using the map of fileName. It stays registered, so a saver started before still finds
	 * it by name.
	 */
	final void closeIndex(String fileName)
	{
		AudioCacheMap map = getMap(fileName);

		if (map != null)
		{
			map.statusListener = null;
			map.deleteListener = null;
		}

		if (fileName != null && fileName.equals(currentFileName))
		{
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusChangeListener;
			currentFileName = "";
		}
	}

	public final void setPlaybackPosition(String uri, int ms)
	{
		if (cacheMap != null)
			cacheMap.setPlaybackPosition(uri, ms);
	}

	private static final int notification_id = R.id.audio_download_notification;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Built once and reused, so progress updates change one ongoing, silent notification on the
	 * "audio_cache" channel instead of creating new ones.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);

		return notificationBuilder;
	}

	/**
	 * Null-safe on both the set and the URI, so it can be called before any download was tracked.
	 */
	final boolean isPending(String from_uri)
	{
		return (pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri));
	}

	private void removePending(String from_uri)
	{
		if (pendingDownloads != null)
		{
			pendingDownloads.remove(from_uri);

			if (pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	/**
	 * Example: with 2 downloads active, the first reply leaves 1 and the foreground stays. The
	 * second reaches 0, which saves the index if it changed and removes the foreground
	 * notification. A negative count is clamped to 0.
	 */
	private void finishDownload()
	{
		activeDownloads--;

		if (activeDownloads <= 0)
		{
			activeDownloads = 0;

			saveCurrent();

			stopForeground(true);
		}
	}

	/**
	 * Keeps the text after the last '/' or, when there is none, after the last '\'.
	 * "/data/cache/a.mp3" gives "a.mp3", "C:\x\b.ogg" gives "b.ogg", "song" stays "song", and null
	 * gives "".
	 */
	private static String fileNameOf(String pathOrFileName)
	{
		String name = pathOrFileName;

		if (name == null)
			return "";

		int sep = name.lastIndexOf('/');

		if (sep < 0)
			sep = name.lastIndexOf('\\');

		if (sep >= 0)
			name = name.substring(sep + 1);

		return name;
	}

	/**
	 * The set is created lazily, and adding a URI twice leaves one entry.
	 */
	private void trackDownload(String from_uri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();

		pendingDownloads.add(from_uri);
	}

	/**
	 * Queues a download that reuses a cached file when one exists, with no autoplay.
	 */
	public final boolean enqueueDownload(String uri)
	{
		return startDownload(uri, false, false, null);
	}

	/**
	 * Each call that is not already pending takes a foreground share and either answers from the
	 * cache, starts FileDownloader, or gives up. Only a started download keeps its share until the
	 * downloader replies; the other paths release it at once through finishDownload.
	 */
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		boolean gotItem = false;

		final String from_uri = uri;
		String to_path;
		boolean from_cache = !overwrite;

		// A URI already waiting for a reply counts as accepted, and no foreground share is taken
		// for it.
		if (isPending(from_uri))
			return true;

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		// The count rises before startForeground, so every return below must be balanced by
		// exactly one finishDownload.
		activeDownloads++;

		startForeground(notification_id, notification);

		if (cacheMap != null && from_uri != null && from_uri.length() > 0)
		{
			// overwrite turns off the cache check, so a cached URI is downloaded again. An index
			// entry whose file is gone falls through to a new download.
			if (from_cache && cacheMap.isCached(from_uri))
			{
				String filePath = cacheMap.getFilePath(from_uri);
				File file = new File(filePath);

				if (file.exists())
				{
					cacheMap.setState(from_uri, CacheItem.CacheState.READY);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(broadcast_already_in_cache);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(extra_from_uri, from_uri);
					broadcastIntent.putExtra(extra_to_path, filePath);
					broadcaster.sendBroadcast(broadcastIntent);

					gotItem = true;
				}
			}

			if (!gotItem)
			{
				// When NetworkUtils.canDownload() is false, gotItem stays false and the caller
				// gets false.
				if (NetworkUtils.canDownload())
				{

					cacheMap.setState(from_uri, CacheItem.CacheState.QUEUED);
					gotItem = true;

					File downloadDir = new File(cacheMap.getDirectory());
					downloadDir.mkdirs();

					to_path = cacheMap.buildFilePath(from_uri);
					cacheMap.setFilePath(from_uri, to_path);

					Intent downloaderIntent = new Intent(this, FileDownloader.class);
					downloaderIntent.putExtra(extra_from_uri, from_uri);
					downloaderIntent.putExtra(extra_to_path, cacheMap.getFilePath(from_uri));
					downloaderIntent.putExtra(extra_accept_header, "audio/*");
					downloaderIntent.putExtra(extra_autoplay, autoplay);
					// The current index name travels with the request. The receiver uses it to
					// tell replies for this index from replies for one that has since been closed
					// or replaced.
					downloaderIntent.putExtra(extra_audio_cache_filename, currentFileName);
					downloaderIntent.putExtra(extra_timestamp, System.currentTimeMillis());
					if (autoplayIntent != null)
						downloaderIntent.putExtra(extra_autoplay_intent, autoplayIntent);
					downloaderIntent.putExtra(extra_overwrite, overwrite);
					ArrayList<String> unacceptable = new ArrayList<>();
					unacceptable.add("text/html");
					// Tells the downloader to accept audio and to reject an HTML reply.
					downloaderIntent.putStringArrayListExtra(extra_unacceptable_mime_types, unacceptable);
					startService(downloaderIntent);

					trackDownload(from_uri);

					gotItem = true;
				}
			}
		}

		// Only a started downloader keeps its foreground share until its reply.
		if (!isPending(from_uri))
			finishDownload();

		// True when the file was already cached, a download was started, or one was already
		// pending.
		return gotItem;
	}

	public final void setDownloaded(String uri, boolean status)
	{
		if (cacheMap != null)
			cacheMap.setDownloaded(uri, status);
	}

	public final void setProgress(String uri, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(uri, progress);
	}

	public final void setState(String uri, CacheItem.CacheState state)
	{
		if (cacheMap != null)
			cacheMap.setState(uri, state);
	}

	/**
	 * Returns true when the entry is cached, even though the delete runs in the background; the
	 * outcome arrives as a deleted or error broadcast. When the file no longer exists, the entry
	 * is only reset to not downloaded and READY.
	 */
	public final boolean deleteCache(String uri)
	{
		String from_uri = uri;
		boolean gotItem = false;

		if (cacheMap != null && from_uri != null && from_uri.length() > 0)
		{
			if (NetworkUtils.canDownload())
			{
				if (cacheMap.isCached(from_uri))
				{
					final String filePath = cacheMap.getFilePath(from_uri);

					if (filePath != null && filePath.length() > 0)
					{
						File file = new File(filePath);

						if (file.exists())
							new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onResult(boolean success)
								{
									final String from_uri = uri;
									final String filePath = path;

									if (success)
									{
										cacheMap.setDownloaded(from_uri, false);
										cacheMap.setState(from_uri, CacheItem.CacheState.READY);

										broadcastDeleted(from_uri, filePath);
									}
									else
										broadcastErrorMessage(from_uri,
												AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
								}

								private String uri;
								private String path;

								public FileDeleteTask.DeleteCallback setParams(String _uri, String _path)
								{
									uri = _uri;
									path = _path;

									return this;
								}
							}.setParams(from_uri, filePath)).execute(filePath);
						else {
							// Nothing on disk: only reset the entry.
							cacheMap.setDownloaded(from_uri, false);
							cacheMap.setState(from_uri, CacheItem.CacheState.READY);
						}
					}

					gotItem = true;
				}
			}
		}

		return gotItem;
	}

	final void broadcastErrorMessage(String fileName, String message)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcast_error);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extra_error_message, message);
		broadcastIntent.putExtra(extra_file, fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	final void broadcastError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcast_error);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extra_file, "");
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Handles started requests: save, load, download and delete. A save or load with no file name
	 * falls back to the current index. Save honours only_if_changed by checking
	 * hasChangedSinceSave first.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();

		if (action.equals(ACTION_START))
			;
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String fileName = intent.getStringExtra(extra_file_name);

			if (fileName == null || fileName.length() == 0)
				if (currentFileName != null && currentFileName.length() > 0)
					fileName = currentFileName;

			boolean only_if_changed = intent.getBooleanExtra(extra_only_if_changed, false);

			if (!only_if_changed || hasChangedSinceSave())
				save(fileName);
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String fileName = intent.getStringExtra(extra_file_name);

			if (fileName == null || fileName.length() == 0)
				if (currentFileName != null && currentFileName.length() > 0)
					fileName = currentFileName;
			startLoader(fileName);
		}
		else if (action.equals(ACTION_SET_ITEM))
			;
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String uri = intent.getStringExtra(extra_from_uri);
			boolean overwrite = intent.getBooleanExtra(extra_overwrite, false);
			boolean autoplay = intent.getBooleanExtra(extra_autoplay, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(extra_autoplay_intent);

			startDownload(uri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String uri = intent.getStringExtra(extra_from_uri);

			deleteCache(uri);
		}

		// Not sticky: if the process is killed, the system does not restart the service with a
		// null intent.
		return START_NOT_STICKY;
	}

	/**
	 * Receives AudioCacheUpdater replies for downloads recorded in other indexes. A saved reply
	 * fires the autoplay intent if one was requested and broadcasts downloaded. Saved, cancelled
	 * and error replies each release the foreground share when the key is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (updater_broadcast_saved.equals(action))
			{
				String key = intent.getStringExtra(extra_key);

				if (key == null || key.length() <= 0)
					return;

				String path = intent.getStringExtra(extra_path);

				if (intent.getBooleanExtra(AudioCacheService.extra_autoplay, false))
				{
					PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.extra_autoplay_intent);

					if (pendingIntent != null)
					{
						try {
							pendingIntent.send();
						} catch (PendingIntent.CanceledException ce) {
						}
					}
				}

				// A key that is not pending was already released by the downloader receiver, so it
				// only gets the broadcast. Calling finishDownload twice would drop the count too
				// low.
				if (isPending(key))
				{
					removePending(key);

					broadcastDownloaded(key, path);

					finishDownload();
				}
				else
					broadcastDownloaded(key, path);
			}
			else if (updater_broadcast_cancelled.equals(action))
			{
				String key = intent.getStringExtra(extra_key);

				if (key == null || key.length() <= 0)
					return;

				if (isPending(key))
				{
					removePending(key);

					finishDownload();
				}
			}
			else if (updater_broadcast_error.equals(action))
			{
				String key = intent.getStringExtra(extra_key);

				if (key == null || key.length() <= 0)
					return;

				if (isPending(key))
				{
					removePending(key);

					finishDownload();
				}
			}
		}
	}

	/**
	 * Receives AudioCacheLoader replies. A normal load counts only when it is for the current
	 * file; a merge-and-delete load is folded into the current index by mergeCache. Cancelled,
	 * not-found and error replies are acted on only when they match loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (loader_broadcast_loaded.equals(action))
			{
				String fileName = intent.getStringExtra(extra_file_name);

				if (fileName == null || fileName.length() <= 0)
					return;

				boolean mergeAndDelete = intent.getBooleanExtra(extra_merge_and_delete, false);

				if (!mergeAndDelete)
				{
					// A reply for a file that is no longer current is ignored, and loadingFileName
					// stays set.
					if (fileName.equals(currentFileName))
					{
						setCurrentFile(fileName, true);

						if (fileName.equals(pendingSaveFileName))
							pendingSaveFileName = "";

						lastActivityTime = System.currentTimeMillis();

						broadcastLoaded(fileName);

						loadingFileName = "";
					}
				}
				else
				{
					// Merge loads never touch loadingFileName, so they do not block or complete a
					// normal load.
					if (mergeCache(fileName))
					{
						lastActivityTime = System.currentTimeMillis();

						broadcastLoaded(fileName);
					}
				}
			}
			else if (loader_broadcast_cancelled.equals(action))
			{
				String fileName = intent.getStringExtra(extra_file_name);

				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);

					loadingFileName = "";
				}
			}
			else if (loader_broadcast_notfound.equals(action))
			{
				String fileName = intent.getStringExtra(extra_file_name);
				boolean mergeAndDelete = intent.getBooleanExtra(extra_merge_and_delete, false);

				// A merge source that does not exist is only marked, so isNotFound reports it; no
				// error is broadcast.
				if (mergeAndDelete)
					markNotFound(AudioCacheService.this, fileName);
				else if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();

					loadingFileName = "";
				}
			}
			else if (loader_broadcast_error.equals(action))
			{
				String fileName = intent.getStringExtra(extra_file_name);

				boolean mergeAndDelete = intent.getBooleanExtra(extra_merge_and_delete, false);

				if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();

					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Receives AudioCacheSaver replies. Each reply is ignored unless it names the file being
	 * saved. Saved, cancelled and error replies all clear savingFileName and start any file left
	 * in pendingSaveFileName; only saved stamps lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (saver_broadcast_saved.equals(action))
			{
				String fileName = intent.getStringExtra(extra_file_name);

				if (fileName != null && fileName.equals(savingFileName))
				{
					// Stamping the save time makes hasChangedSinceSave false until the next status
					// change.
					lastSaveTime = System.currentTimeMillis();

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(broadcast_saved);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(extra_file_name, fileName);
					broadcaster.sendBroadcast(broadcastIntent);

					savingFileName = "";

					if (pendingSaveFileName != null && pendingSaveFileName.length() > 0)
					{
						startLoader(pendingSaveFileName);
						pendingSaveFileName = "";
					}
				}
			}
			else if (saver_broadcast_cancelled.equals(action))
			{
				String fileName = intent.getStringExtra(extra_file_name);

				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);

					savingFileName = "";

					if (pendingSaveFileName != null && pendingSaveFileName.length() > 0)
					{
						startLoader(pendingSaveFileName);
						pendingSaveFileName = "";
					}
				}
			}
			else if (saver_broadcast_error.equals(action))
			{
				String fileName = intent.getStringExtra(extra_file_name);

				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();

					savingFileName = "";

					if (pendingSaveFileName != null && pendingSaveFileName.length() > 0)
					{
						startLoader(pendingSaveFileName);
						pendingSaveFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Receives FileDownloader replies. Replies tagged with the current index name are always
	 * applied. Replies for other indexes are applied to the current map only if it has an entry
	 * for the URI, and a finished download is also passed to the updater for its own index.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String recordFileName = intent.getStringExtra(extra_audio_cache_filename);
			// recordFileName is the index name that startDownload put on the request. It differs
			// from currentFileName once the index has been switched or closed.
			final boolean isCurrentFile = (recordFileName != null && recordFileName.equals(currentFileName));

			if (downloader_broadcast_downloading.equals(action))
			{
				String uri = intent.getStringExtra(extra_from_uri);

				if (uri == null || uri.length() <= 0 || (!isCurrentFile && !cacheMap.hasEntry(uri)))
					return;

				String to_path = intent.getStringExtra(extra_to_path);

				cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);

				// Re-tracking is harmless because the set keeps one entry per URI. It also covers
				// a download that another index started.
				trackDownload(uri);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(broadcast_downloading);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(extra_from_uri, uri);
				broadcastIntent.putExtra(extra_to_path, to_path);
				broadcaster.sendBroadcast(broadcastIntent);
			}

			if (downloader_broadcast_downloaded.equals(action))
			{
				String uri = intent.getStringExtra(extra_from_uri);

				if (uri == null || uri.length() <= 0)
					return;

				if (isCurrentFile || cacheMap.hasEntry(uri))
				{
					String to_path = intent.getStringExtra(extra_to_path);

					cacheMap.setDownloaded(uri, true);
					cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);

					if (intent.getBooleanExtra(extra_autoplay, false))
					{
						PendingIntent pendingIntent = intent.getParcelableExtra(extra_autoplay_intent);

						if (pendingIntent != null)
						{
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ce) {
							}
						}
					}

					// Decided before removePending, since removing the URI would make isPending
					// false and the share would never be released.
					boolean finishDownload = (isCurrentFile || isPending(uri));

					removePending(uri);

					broadcastDownloaded(uri, to_path);

					if (finishDownload)
						finishDownload();
				}

				// Runs even when the current map has no entry for the URI, so the index that
				// started the download still records the file.
				if (!isCurrentFile)
				{
					String to_path = intent.getStringExtra(extra_to_path);

					startUpdaterService(recordFileName, uri, to_path, intent);
				}
			}
			else if (downloader_broadcast_progress.equals(action))
			{
				String uri = intent.getStringExtra(extra_from_uri);

				if (uri == null || uri.length() <= 0 || (!isCurrentFile && !cacheMap.hasEntry(uri)))
					return;

				long bytes = intent.getLongExtra(extra_progress_bytes, 0);
				long total = intent.getLongExtra(extra_total_bytes, 0);
				String to_path = intent.getStringExtra(extra_to_path);
				String to_file = "";
				if (to_path != null)
					to_file = fileNameOf(to_path);

				// Shows the file name and a determinate bar on the shared notification. With total
				// 0, the progress values are both 0.
				Notification notification = getNotificationBuilder()
						.setContentText(to_file)
						.setProgress((int) total, (int) bytes, false)
						.build();

				notificationManager.notify(notification_id, notification);
			}
			else if (downloader_broadcast_cancelled.equals(action))
			{
				String uri = intent.getStringExtra(extra_from_uri);

				if (uri == null || uri.length() <= 0 || (!isCurrentFile && !cacheMap.hasEntry(uri)))
					return;

				cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);

				// Releases the share only for downloads this service counted, either tagged with
				// the current index or still pending.
				if (isCurrentFile || isPending(uri))
				{
					removePending(uri);
					finishDownload();
				}
			}
			else if (downloader_broadcast_error.equals(action))
			{
				String uri = intent.getStringExtra(extra_from_uri);

				if (uri == null || uri.length() <= 0 || (!isCurrentFile && !cacheMap.hasEntry(uri)))
					return;

				cacheMap.setState(uri, CacheItem.CacheState.ERROR);

				String errorMessage = intent.getStringExtra(extra_error_message);

				if (errorMessage != null && errorMessage.length() > 0)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(broadcast_error);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(extra_error_message, errorMessage);
					broadcastIntent.putExtra(extra_file, uri);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				else
					broadcastError();

				if (isCurrentFile || isPending(uri))
				{
					removePending(uri);
					finishDownload();
				}
			}
		}
	};
}
