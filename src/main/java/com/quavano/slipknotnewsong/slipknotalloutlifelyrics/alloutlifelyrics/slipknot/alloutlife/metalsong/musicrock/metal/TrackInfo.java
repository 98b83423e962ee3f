package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

/**
 * Metadata fetched for one track: the status of a live stream's server (online, listeners,
 * bitrate and the song now playing), or the tags read from a file.
 */
public class TrackInfo
{
    private static final TrackInfo EMPTY = new TrackInfo();

    /** 1 when the stream's server reports a source, else 0. */
    int online;
    int currentListeners;
    /** Unique listeners, as the status page counts them. */
    int totalListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;
    /** The song a stream is playing now. */
    String song;
    String artist;
    String album;
    String year;
    String genre;

    /**
     * The text shown below the track's title: the song for a stream, or what a file's tags add
     * (artist, album, year, genre), one per line. Empty when there is nothing to add.
     */
    public String getExtra()
    {
        StringBuilder extra = new StringBuilder();

        for (String part : new String[] { song, artist, album, year, genre }) {
            if (part != null  &&  part.trim().length() > 0) {
                if (extra.length() > 0) {
                    extra.append(System.getProperty("line.separator"));
                }
                extra.append(part.trim());
            }
        }
        return extra.toString();
    }

    /**
     * The shared instance that stands for "no information"; callers compare against it.
     */
    public static TrackInfo empty()
    {
        return EMPTY;
    }
}
