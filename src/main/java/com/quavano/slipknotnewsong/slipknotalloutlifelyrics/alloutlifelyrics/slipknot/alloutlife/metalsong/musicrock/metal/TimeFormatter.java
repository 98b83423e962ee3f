package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import java.util.Locale;

/**
 * Formats playback times for the player labels.
 */
class TimeFormatter
{
    /**
     * Milliseconds as minutes and two-digit seconds: 65000 gives "1:05", 3725000 gives "62:05".
     * Negative times show as "0:00".
     */
    static String format(int ms)
    {
        int seconds = Math.max(ms, 0) / 1000;

        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
