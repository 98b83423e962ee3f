/*
 * Closes the track info progress dialog of the given Audio450348 and shows a long toast saying the
 * track info could not be got.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.widget.Toast;

final class TrackInfoFailure
    implements Runnable
{

    final Audio450348 audio;

    TrackInfoFailure(Audio450348 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio450348.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
