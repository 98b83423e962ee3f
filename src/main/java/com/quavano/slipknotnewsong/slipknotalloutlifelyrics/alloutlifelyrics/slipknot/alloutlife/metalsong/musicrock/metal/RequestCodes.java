package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ, so PendingIntents that differ only in extras stay apart.
 */
final class RequestCodes
{
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    static int next()
    {
        return next.getAndIncrement();
    }
}
