/*
 * Callback given to the delete task that mergeCache starts; it holds the service and the path of
 * the merged file, and ignores the result.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

final class MergeDeleteCallback implements FileDeleteTask.DeleteCallback
{
	final AudioCacheService service;
	final String path;

	@Override
	public final void onResult(boolean success)
	{
	}

	MergeDeleteCallback(AudioCacheService service_, String path_)
	{
		service = service_;
		path = path_;
	}
}
