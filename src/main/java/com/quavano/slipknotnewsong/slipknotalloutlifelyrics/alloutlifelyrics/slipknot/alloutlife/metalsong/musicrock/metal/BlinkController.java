package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval milliseconds on the main thread while blinking is set. The owner
 * starts it by posting runnable and setting blinking, and stops it by removing runnable from the
 * handler and clearing blinking.
 */
class BlinkController
{
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    long interval = 500;
    boolean blinking;

    BlinkController(final Runnable task)
    {
        runnable = new Runnable() {
            @Override
            public void run()
            {
                if (blinking) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
