package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, by their index in the activity list.
 */
final class ActivityTitles
{
    private ActivityTitles()
    {
    }

    /**
     * The label of the activity at that index of activity_000_classes; the app's name when the
     * index is not in the list.
     */
    static String getTitle(Context context, int activityIndex)
    {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);

        if (activityIndex >= 0 && activityIndex < classes.length) {
            PackageManager pm = context.getPackageManager();

            try {
                return pm.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classes[activityIndex]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getString(R.string.app_name);
    }
}
