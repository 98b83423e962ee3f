package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

/**
 * Receives the metadata a MetadataTask fetched, on the UI thread; null when the fetch failed.
 */
public interface MetadataListener
{
    void onGetMetadata(TrackInfo trackInfo);
}
