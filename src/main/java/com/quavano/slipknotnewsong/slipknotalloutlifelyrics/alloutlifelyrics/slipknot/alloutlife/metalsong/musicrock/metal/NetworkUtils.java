package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

/**
 * Download policy. The app has no download settings, so downloads are allowed on any network;
 * a failed connection is reported by FileDownloader.
 */
final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	static boolean isWifiOnly()
	{
		return false;
	}

	static boolean canDownload()
	{
		return true;
	}
}
