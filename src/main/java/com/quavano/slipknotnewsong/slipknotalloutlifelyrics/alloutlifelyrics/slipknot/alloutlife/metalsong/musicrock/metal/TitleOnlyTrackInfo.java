/*
 * Runnable that opens the track info dialog from the item alone, with title and uri and every
 * other field empty. It dismisses the progress dialog, clears the pending fetch, fills and copies
 * the activity's info fields, and marks them ready before showing the dialog.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

final class TitleOnlyTrackInfo
    implements Runnable
{

    final Audio450348 audio;
    final AudioItem item;

    TitleOnlyTrackInfo(Audio450348 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio450348.DIALOG_TRACK_INFO_PROGRESS);
        Audio450348.clearTrackInfoFetch(audio);
        // Here updateShowingTrackInfo runs before the fields are filled, while TrackDetailsCallback
        // calls it after infoReady.
        Audio450348.updateShowingTrackInfo(audio);
        audio.infoTitle = item.title;
        // Empty strings, not null, so later readers of these fields see text.
        audio.infoGenre = "";
        audio.infoAlbum = "";
        audio.infoArtist = "";
        audio.infoComment = "";
        audio.infoPath = item.uri;
        Audio450348.copyInfoFields(audio);
        audio.infoReady = true;
        audio.showDialog(Audio450348.DIALOG_TRACK_INFO);
    }
}
