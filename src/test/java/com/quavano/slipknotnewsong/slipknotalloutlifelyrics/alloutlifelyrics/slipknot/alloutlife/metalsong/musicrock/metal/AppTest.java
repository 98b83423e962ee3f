/*
 * Starts Audio450348 under Robolectric through Host, checking the toolbar title and that each
 * listed row's text begins with its entry in the track titles array, then measures
 * AspectRatioImageView with a 200x100 bitmap under exact sizes. The view sits in a 400x400
 * FrameLayout that is given the recycler id, the id its limitViewId attribute names, so the limit
 * applies without a real layout.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app starts and lists the shipped tracks; AspectRatioImageView measures as its comments say.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    /**
     * One Host per test instance; tearDown closes it, destroying its services and dropping the
     * broadcast manager so nothing carries into the next test.
     */
    private final Host host = new Host();

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void startsAndListsTheShippedTracks()
    {
        Audio450348 activity = host.launch(null).get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio450348_track_titles);

        assertEquals("Metal Songs", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // getChildCount counts only rows the RecyclerView has laid out, so this holds only while
        // every shipped title fits on the screen.
        assertEquals(titles.length, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(true, Start.texts(recycler.getChildAt(i)).startsWith(titles[i]));
        }
    }

    /**
     * Builds the view from attributes, puts it in the limit parent, gives it the bitmap and
     * measures it with EXACTLY specs of width and height; callers read the result from
     * getMeasuredWidth and getMeasuredHeight.
     */
    private AspectRatioImageView measure(String adjust, String widthRatio, int width, int height)
    {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.limitViewId, "@+id/recycler")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build();
        FrameLayout limit = new FrameLayout(host.app);
        AspectRatioImageView view = new AspectRatioImageView(host.app, attrs);

        limit.setId(R.id.recycler);
        limit.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        limit.addView(view);
        view.setImageDrawable(new BitmapDrawable(host.app.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void aspectRatioImageViewScalesToTheSmallerRatioAndTheLimitView()
    {
        // Both sides: 200x100 into 300x300 scales by 1.5 to 300x150.
        AspectRatioImageView both = measure("height|width", "1.0", 300, 300);

        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // Height only: the width passes through and the height follows it.
        AspectRatioImageView height = measure("height", "1.0", 300, 500);

        // The 2:1 bitmap at width 300 gives 300 / 2 = 150, whatever the exact height of 500 asks
        // for.
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(150, height.getMeasuredHeight());
        // Half the limit view's 400 caps the width at 200, so the height is 100.
        AspectRatioImageView limited = measure("height|width", "0.5", 300, 300);

        assertEquals(200, limited.getMeasuredWidth());
        assertEquals(100, limited.getMeasuredHeight());
    }
}
