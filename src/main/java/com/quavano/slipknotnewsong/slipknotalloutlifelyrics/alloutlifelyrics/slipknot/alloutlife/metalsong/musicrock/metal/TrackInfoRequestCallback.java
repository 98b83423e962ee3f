/*
 * Passes a TrackInfoRequest's outcome back to the activity: a result goes to deliverTrackInfo
 * together with the item that was requested.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

final class TrackInfoRequestCallback
    implements TrackInfoRequest.Listener
{

    final Audio450348 audio;
    final AudioItem item;

    TrackInfoRequestCallback(Audio450348 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        Audio450348.deliverTrackInfo(audio, item, trackInfo);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -1 and -3 store the message; every other code returns and leaves the previous
        // statusMessage in place.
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
