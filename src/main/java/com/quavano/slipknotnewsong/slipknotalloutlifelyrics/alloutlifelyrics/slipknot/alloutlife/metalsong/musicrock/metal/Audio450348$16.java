package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

final class Audio450348$16
    implements TrackInfoRequest.Listener
{

    final Audio450348 audio;
    final AudioItem item;

    Audio450348$16(Audio450348 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Track info is passed on together with the item captured at construction.
        Audio450348.access$3300(audio, item, trackinfo);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -1 and -3 store the message; every other status is ignored.
        switch (code)
        {
        default:
            return;

        case -1: 
        case -3: 
            audio.statusMessage = message;
            break;
        }
    }
}
