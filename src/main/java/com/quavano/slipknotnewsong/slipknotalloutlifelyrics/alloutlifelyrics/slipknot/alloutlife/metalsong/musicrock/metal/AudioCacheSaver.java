package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the map registered under a cache file name to that file in the app's files folder and
 * replies SAVED, CANCELLED (no map registered) or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String PACKAGE = "com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal";
	private static final String BROADCAST_PREFIX = PACKAGE + ".AudioCacheSaver.broadcast.";
	private static final String EXTRA_FILE_NAME = PACKAGE + ".extra.FILENAME";
	private static final int NOTIFICATION_ID = 0x5a7e0001;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(NOTIFICATION_ID, notification(this, R.string.cache_saving));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
		AudioCacheMap map = AudioCacheService.getMap(fileName);
		String reply = "CANCELLED";

		if (map != null)
		{
			try
			{
				write(this, fileName, map);
				reply = "SAVED";
			}
			catch (IOException e)
			{
				reply = "ERROR";
			}
		}

		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + reply);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	/**
	 * Writes to a temporary file and renames it over fileName, one writer at a time.
	 */
	static void write(Context context, String fileName, AudioCacheMap map) throws IOException
	{
		synchronized (AudioCacheSaver.class)
		{
			String tmpName = fileName + ".tmp";
			File tmpFile = context.getFileStreamPath(tmpName);

			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tmpName, MODE_PRIVATE))))
			{
				map.write(out);
			}
			if (!tmpFile.renameTo(context.getFileStreamPath(fileName)))
			{
				tmpFile.delete();
				throw new IOException("cannot replace " + fileName);
			}
		}
	}

	/**
	 * The small notification the saver and the updater show while they run in the foreground.
	 */
	static Notification notification(Context context, int textId)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(context.getString(textId))
				.setPriority(NotificationCompat.PRIORITY_LOW)
				.setShowWhen(false)
				.build();
	}
}
