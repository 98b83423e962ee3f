package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

/**
 * One entry of the download cache: the track uri, its file in the cache folder and its state.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR
	}

	String uri;
	/**
	 * Name of the downloaded file inside the cache folder; filePath is its full path.
	 */
	public String fileName = "";
	String filePath = "";
	public boolean keep;
	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	/**
	 * Bytes received by a running download; not saved.
	 */
	public int progress;
	/**
	 * Stored playback position in milliseconds.
	 */
	public int playbackPosition;

	CacheItem(String uri)
	{
		this.uri = uri;
	}

	CacheItem(CacheItem other)
	{
		uri = other.uri;
		fileName = other.fileName;
		filePath = other.filePath;
		keep = other.keep;
		downloaded = other.downloaded;
		state = other.state;
		progress = other.progress;
		playbackPosition = other.playbackPosition;
	}

	/**
	 * A fresh entry with no uri, no file and state NONE.
	 */
	public static CacheItem empty()
	{
		return new CacheItem((String) null);
	}
}
