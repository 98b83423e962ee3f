package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache index file that is not the service's current one:
 * takes the map registered under that name (or reads the file), marks KEY downloaded at PATH,
 * saves the file and replies SAVED with every received extra, CANCELLED when the downloaded file
 * is gone, or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String PACKAGE = "com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal";
	private static final String ACTION_SET_DOWNLOADED = PACKAGE + ".AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = PACKAGE + ".AudioCacheUpdater.broadcast.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = PACKAGE + ".extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = PACKAGE + ".extra.KEY";
	private static final String EXTRA_PATH = PACKAGE + ".extra.PATH";
	private static final int NOTIFICATION_ID = 0x5a7e0002;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this, R.string.cache_updating));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;

		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String reply = "CANCELLED";

		if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0
				&& path != null && new File(path).exists())
		{
			try
			{
				AudioCacheMap map = AudioCacheService.getMap(fileName);

				if (map == null)
					map = AudioCacheLoader.read(this, fileName);
				if (map == null)
					map = new AudioCacheMap(null);
				map.setFilePath(key, path);
				map.setDownloaded(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				AudioCacheSaver.write(this, fileName, map);
				reply = "SAVED";
			}
			catch (IOException e)
			{
				reply = "ERROR";
			}
		}

		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + reply);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
