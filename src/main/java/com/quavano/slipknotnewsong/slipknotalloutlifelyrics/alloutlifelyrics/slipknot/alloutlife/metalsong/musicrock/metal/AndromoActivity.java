package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities: sets the content view, makes the layout's Toolbar the action bar
 * when the activity enables it, and shows the up arrow when a parent activity can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether an activity has a parent to go up to: another activity of the app's
     * activity list that can open it.
     */
    public static class ParentResolver
    {
        public boolean isReachable(Activity activity, String navigationStyle)
        {
            String self = activity.getClass().getSimpleName();

            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (! self.equals(className)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the activity's own layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);

            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    /**
     * Called when an ad load that was put off may run now.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Finishes the options menu that a subclass has inflated.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called with the toolbar's vibrant and dark vibrant colours once they are known; -1 for none.
     */
    protected void onToolbarSwatchReady(int rgbVibrant, int rgbDarkVibrant)
    {
    }
}
