package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.widget.Toast;

final class Audio450348$19
    implements Runnable
{

    final Audio450348 audio;

    Audio450348$19(Audio450348 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast, since a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
