package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is ever loaded, and the ad
 * container stays hidden so the rest of the screen uses its room.
 */
final class AdLoader
{
    private AdLoader()
    {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Forgets loaded ads; the stand-in holds none.
     */
    static void reset()
    {
    }
}
