/*
 * Compares two references for equality when either may be null.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

/**
 * Null-safe comparison.
 */
final class ObjectUtils
{
    private ObjectUtils()
    {
    }

    static boolean equal(Object a, Object b)
    {
        // Two nulls are equal; a null a never equals a non-null b.
        return a == null ? b == null : a.equals(b);
    }
}
