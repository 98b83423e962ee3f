package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

final class Audio450348$18
    implements Runnable
{

    final Audio450348 audio;
    final AudioItem item;

    Audio450348$18(Audio450348 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Only title and path are known here, so the other info fields are blanked.
        audio.removeDialog(3);
        Audio450348.access$5300(audio);
        // Here access$5500 runs before the fields are filled, while the details listener calls it
        // after infoReady.
        Audio450348.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoGenre = "";
        audio.infoAlbum = "";
        audio.infoArtist = "";
        audio.infoComment = "";
        audio.infoPath = item.uri;
        Audio450348.access$5100(audio);
        audio.infoReady = true;
        audio.showDialog(2);
    }
}
