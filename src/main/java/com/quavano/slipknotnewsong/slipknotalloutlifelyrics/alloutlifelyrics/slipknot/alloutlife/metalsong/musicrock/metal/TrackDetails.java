package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

/**
 * Artist, album and genre of a track.
 */
public class TrackDetails
{
    String artist;
    String album;
    String genre;
}
