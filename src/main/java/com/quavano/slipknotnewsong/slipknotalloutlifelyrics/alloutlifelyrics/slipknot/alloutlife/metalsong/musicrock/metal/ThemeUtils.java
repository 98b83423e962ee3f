package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme's attributes.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource id an attribute points at, or 0 when the theme does not set it.
     */
    static int resolveAttr(Context context, int attr)
    {
        TypedValue value = new TypedValue();

        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemeContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getThemeColor(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);

        a.recycle();
        return color;
    }

    static int getPrimaryTextColor(Context context)
    {
        return getThemeColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, used for icons that are not switched on; the given colour
     * when the theme has none.
     */
    static int getIconColor(Context context, int defaultColor)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int color = a.getColor(0, defaultColor);

        a.recycle();
        return color;
    }
}
