/*
 * Listener that receives looked-up details for an item and shows the track info dialog. It
 * dismisses the progress dialog and clears the pending fetch, fills the activity's info fields
 * from the details, copies them, marks them ready and refreshes the showing info before opening
 * the dialog.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

final class TrackDetailsCallback
    implements TrackDetailsListener
{

    final Audio450348 audio;
    final AudioItem item;

    TrackDetailsCallback(Audio450348 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        audio.removeDialog(Audio450348.DIALOG_TRACK_INFO_PROGRESS);
        Audio450348.clearTrackInfoFetch(audio);
        audio.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre empty.
        if (details != null)
        {
            audio.infoArtist = details.artist;
            audio.infoAlbum = details.album;
            audio.infoGenre = details.genre;
        } else
        {
            audio.infoGenre = "";
            audio.infoAlbum = "";
            audio.infoArtist = "";
        }
        // The comment field is cleared whether or not details arrived.
        audio.infoComment = "";
        audio.infoPath = item.uri;
        Audio450348.copyInfoFields(audio);
        // infoReady is set only after every info field is filled, just before the dialog is shown.
        audio.infoReady = true;
        Audio450348.updateShowingTrackInfo(audio);
        audio.showDialog(Audio450348.DIALOG_TRACK_INFO);
    }
}
