package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

final class Audio450348$17
    implements TrackDetailsListener
{

    final Audio450348 audio;
    final AudioItem item;

    Audio450348$17(Audio450348 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        audio.removeDialog(3);
        Audio450348.access$5300(audio);
        audio.infoTitle = item.title;
        // Null details blank artist, album and genre so that values from a previous item are not
        // shown.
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
        audio.infoComment = "";
        audio.infoPath = item.uri;
        Audio450348.access$5100(audio);
        // infoReady is set only after every info field is filled, just before dialog 2 is shown.
        audio.infoReady = true;
        Audio450348.access$5500(audio);
        audio.showDialog(2);
    }
}
