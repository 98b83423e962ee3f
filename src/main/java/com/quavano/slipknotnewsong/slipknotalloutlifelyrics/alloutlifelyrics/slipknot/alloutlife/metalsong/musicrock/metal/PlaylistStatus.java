package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

/**
 * The state of the playlist manager's last load, expand or save. Its name is stored in
 * preferences and sent with the manager's broadcasts.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    STALE,
    FRESH,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
