/*
 * Reads the stored player type, defaulting to STREAM when none is saved.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
final class PodcastPreferences
{
    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences()
    {
    }

    static PlayerType getPlayerType(Context context)
    {
        // valueOf throws IllegalArgumentException if the stored string is not a PlayerType
        // constant name.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
