package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a cache index file from the app's files folder into a new AudioCacheMap, registers it
 * with AudioCacheService under the file name and replies LOADED, FILE_NOT_FOUND or ERROR,
 * echoing the file name and the MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String PACKAGE = "com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal";
	private static final String BROADCAST_PREFIX = PACKAGE + ".AudioCacheLoader.broadcast.";
	private static final String EXTRA_FILE_NAME = PACKAGE + ".extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = PACKAGE + ".extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
		String reply = "ERROR";

		if (fileName != null && fileName.length() > 0)
		{
			try
			{
				AudioCacheMap map = read(this, fileName);

				if (map == null)
					reply = "FILE_NOT_FOUND";
				else
				{
					AudioCacheService.registerMap(fileName, map);
					reply = "LOADED";
				}
			}
			catch (IOException e)
			{
				reply = "ERROR";
			}
		}

		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + reply);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
		broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	/**
	 * The map saved in fileName, or null when there is no such file.
	 */
	static AudioCacheMap read(Context context, String fileName) throws IOException
	{
		if (!context.getFileStreamPath(fileName).exists())
			return null;

		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
		{
			return AudioCacheMap.read(in, null);
		}
	}
}
