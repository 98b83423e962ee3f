package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

/**
 * Receives a track's details; null when there are none.
 */
public interface TrackDetailsListener
{
    void onTrackDetails(TrackDetails details);
}
