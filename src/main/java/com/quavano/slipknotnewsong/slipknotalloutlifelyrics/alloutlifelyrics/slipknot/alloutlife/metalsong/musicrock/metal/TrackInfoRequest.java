package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

/**
 * Holds the callback of a track info request.
 */
public final class TrackInfoRequest
{
    /**
     * Gets the fetched info, and status messages with their codes while the request runs.
     */
    public interface Listener
    {
        void onTrackInfo(TrackInfo trackInfo);

        void onStatus(String message, int code);
    }
}
