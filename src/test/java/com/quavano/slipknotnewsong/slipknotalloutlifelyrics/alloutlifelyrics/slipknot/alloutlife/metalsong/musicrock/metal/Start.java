/*
 * Launches Audio450348 through the host, prints the toolbar title, the visible texts of each
 * recycler row and the now-playing title, then draws the whole window into a bitmap and writes it
 * as a PNG under target/. texts() does the row flattening.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start under Robolectric (see the README): launches Audio450348, lets it settle, prints
 * what the screen shows and writes target/audio450348.png. Run on its own: it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    private final Host host = new Host();

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void start() throws IOException
    {
        Audio450348 activity = host.launch(null).get();
        View root = activity.getWindow().getDecorView();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        RecyclerView recycler = activity.findViewById(R.id.recycler);

        System.out.println("Toolbar: " + toolbar.getTitle());
        for (int i = 0; i < recycler.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + texts(recycler.getChildAt(i)));
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        // The bitmap takes the decor view's laid-out size; drawing produces real pixels because
        // the class runs in Robolectric's native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);

        root.draw(new Canvas(bitmap));
        // PNG is lossless, so the quality argument 100 does not change the output.
        try (FileOutputStream out = new FileOutputStream("target/audio450348.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/audio450348.png");
    }

    /**
     * Walks the view tree depth first and joins the texts of visible TextViews with " | ". Hidden
     * TextViews and empty results are skipped, so no separator is ever doubled. A row holding
     * "Riff", a hidden view and "A riff" gives "Riff | A riff". A view that is neither a TextView
     * nor a ViewGroup gives "".
     */
    static String texts(View view)
    {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder text = new StringBuilder();

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));

                if (! child.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
