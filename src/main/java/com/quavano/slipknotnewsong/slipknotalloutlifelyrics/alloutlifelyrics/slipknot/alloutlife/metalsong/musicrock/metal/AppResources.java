package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

/**
 * Resource arrays the views read by index.
 */
final class AppResources
{
    private AppResources()
    {
    }

    static final class Styleable
    {
        /**
         * The AspectRatioImageView attributes, in the order the view reads them: adjust,
         * heightRatio, limitViewId, widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable()
        {
        }
    }
}
