package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The download cache index: one CacheItem per track uri. Methods are synchronized so the service,
 * the loader/saver/updater threads and CacheSyncTask can share a map; listeners are called
 * outside the lock.
 */
public class AudioCacheMap
{
	/**
	 * Told when the map removes a downloaded file (file is the entry's uri).
	 */
	interface DeleteListener
	{
		void onDeleted(String file, String removed_path, boolean success);
	}

	static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	private static final int FORMAT_VERSION = 1;
	private static final String FOLDER = "audio_cache";

	/**
	 * Cache folder shared by all maps; set from a Context by setDirectory.
	 */
	private static volatile String directory = "";

	volatile DeleteListener deleteListener;
	volatile CacheController.StatusListener statusListener;

	private final HashMap<String, CacheItem> items = new HashMap<>();

	AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * Downloads go to the app's external files folder "audio_cache", or to the internal files
	 * folder when external storage is unavailable.
	 */
	static void setDirectory(Context context)
	{
		File dir = context.getExternalFilesDir(FOLDER);

		if (dir == null)
			dir = new File(context.getFilesDir(), FOLDER);
		directory = dir.getAbsolutePath();
	}

	String getDirectory()
	{
		return directory;
	}

	/**
	 * Path of the entry's downloaded file, looked up by uri or else by the entry's file name (as
	 * CacheSyncTask asks); "" when there is none.
	 */
	synchronized String getFilePath(String uriOrFileName)
	{
		if (uriOrFileName == null || uriOrFileName.length() == 0)
			return "";

		CacheItem item = items.get(uriOrFileName);

		if (item != null)
			return item.filePath;

		for (CacheItem entry : items.values())
		{
			if (uriOrFileName.equals(entry.fileName))
				return entry.filePath;
		}

		return "";
	}

	synchronized boolean isCached(String uri)
	{
		CacheItem item = (uri != null ? items.get(uri) : null);

		return item != null && item.downloaded && item.filePath.length() > 0;
	}

	synchronized boolean hasEntry(String uri)
	{
		return uri != null && items.containsKey(uri);
	}

	/**
	 * A copy of the entry, or an empty item when there is none.
	 */
	synchronized CacheItem getItem(String uri)
	{
		CacheItem item = (uri != null ? items.get(uri) : null);

		return (item != null ? new CacheItem(item) : CacheItem.empty());
	}

	synchronized CacheItem.CacheState getState(String uri)
	{
		CacheItem item = (uri != null ? items.get(uri) : null);

		return (item != null ? item.state : CacheItem.CacheState.NONE);
	}

	/**
	 * The setters create the entry when the uri has none.
	 */
	void setState(String uri, CacheItem.CacheState state)
	{
		CacheItem.CacheState changed = null;

		synchronized (this)
		{
			CacheItem item = entry(uri);

			if (item != null && item.state != state)
			{
				item.state = state;
				changed = state;
			}
		}
		notifyChange(uri, changed);
	}

	void setDownloaded(String uri, boolean downloaded)
	{
		CacheItem.CacheState changed = null;

		synchronized (this)
		{
			CacheItem item = entry(uri);

			if (item != null && item.downloaded != downloaded)
			{
				item.downloaded = downloaded;
				changed = item.state;
			}
		}
		notifyChange(uri, changed);
	}

	synchronized void setProgress(String uri, int progress)
	{
		CacheItem item = entry(uri);

		if (item != null)
			item.progress = progress;
	}

	synchronized void setFilePath(String uri, String path)
	{
		CacheItem item = entry(uri);

		if (item != null)
		{
			item.filePath = (path != null ? path : "");
			item.fileName = new File(item.filePath).getName();
		}
	}

	void setPlaybackPosition(String uri, int ms)
	{
		CacheItem.CacheState changed = null;

		synchronized (this)
		{
			CacheItem item = entry(uri);

			if (item != null && item.playbackPosition != ms)
			{
				item.playbackPosition = ms;
				changed = item.state;
			}
		}
		notifyChange(uri, changed);
	}

	/**
	 * The cache folder plus a name made of the uri's hash and its last path segment, so the file
	 * keeps its extension.
	 */
	String buildFilePath(String uri)
	{
		String name = uri;
		int end = name.length();

		if (name.indexOf('?') >= 0)
			end = name.indexOf('?');
		if (name.indexOf('#') >= 0 && name.indexOf('#') < end)
			end = name.indexOf('#');
		name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() > 64)
			name = name.substring(name.length() - 64);

		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}

	/**
	 * Takes every entry of other, which is newer than this map's entry for the same uri. A
	 * downloaded file this map knows is kept when the newer entry has none; when both have
	 * different files, this map's file is deleted and reported to the delete listener.
	 */
	void mergeFrom(AudioCacheMap other)
	{
		if (other == null || other == this)
			return;

		ArrayList<CacheItem> incoming = new ArrayList<>();
		ArrayList<CacheItem> replaced = new ArrayList<>();

		synchronized (other)
		{
			for (CacheItem item : other.items.values())
				incoming.add(new CacheItem(item));
		}

		synchronized (this)
		{
			for (CacheItem item : incoming)
			{
				CacheItem old = items.get(item.uri);

				if (old != null && old.downloaded && old.filePath.length() > 0)
				{
					if (!item.downloaded)
					{
						item.downloaded = true;
						item.filePath = old.filePath;
						item.fileName = old.fileName;
					}
					else if (!old.filePath.equals(item.filePath))
						replaced.add(old);
				}
				items.put(item.uri, item);
			}
		}

		for (CacheItem old : replaced)
		{
			File file = new File(old.filePath);

			if (file.exists())
			{
				boolean success = file.delete();
				DeleteListener listener = deleteListener;

				if (listener != null)
					listener.onDeleted(old.uri, old.filePath, success);
			}
		}
	}

	synchronized void write(DataOutputStream out) throws IOException
	{
		out.writeInt(FORMAT_VERSION);
		out.writeInt(items.size());
		for (CacheItem item : items.values())
		{
			out.writeUTF(item.uri);
			out.writeUTF(item.filePath);
			out.writeBoolean(item.keep);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.state.name());
			out.writeInt(item.playbackPosition);
		}
	}

	/**
	 * Reads what write wrote into a new map.
	 */
	static AudioCacheMap read(DataInputStream in, DeleteListener deleteListener) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(deleteListener);

		if (in.readInt() != FORMAT_VERSION)
			throw new IOException("unknown cache index format");

		int count = in.readInt();

		for (int i = 0; i < count; i++)
		{
			CacheItem item = new CacheItem(in.readUTF());

			item.filePath = in.readUTF();
			item.fileName = new File(item.filePath).getName();
			item.keep = in.readBoolean();
			item.downloaded = in.readBoolean();
			try
			{
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException(e);
			}
			item.playbackPosition = in.readInt();
			map.items.put(item.uri, item);
		}

		return map;
	}

	private CacheItem entry(String uri)
	{
		if (uri == null || uri.length() == 0)
			return null;

		CacheItem item = items.get(uri);

		if (item == null)
		{
			item = new CacheItem(uri);
			items.put(uri, item);
		}

		return item;
	}

	private void notifyChange(String uri, CacheItem.CacheState state)
	{
		CacheController.StatusListener listener = statusListener;

		if (state != null && listener != null)
			listener.onStatusChange(uri, state);
	}
}
