package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

/**
 * Read side of the download cache: where a track's downloaded copy is and what state its entry
 * is in.
 */
public interface CacheController
{
	String getFilePath(String uri);

	boolean isInCache(String uri);

	boolean hasItem(String uri);

	CacheItem getItem(String uri);

	/**
	 * Told when a cache entry changes; fileName is the entry's key (the track uri).
	 */
	interface StatusListener
	{
		void onStatusChange(String fileName, CacheItem.CacheState state);
	}
}
