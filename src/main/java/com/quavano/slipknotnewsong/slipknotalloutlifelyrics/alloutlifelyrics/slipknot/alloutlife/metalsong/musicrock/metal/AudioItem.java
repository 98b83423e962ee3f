/*
 * Holds one playlist track: its uri, display texts and whether it is a live stream. The uri
 * decides its kind: scheme() reads a scheme before the first colon, and no scheme means a bundled
 * asset while http or https means a remote file. isSameTrack matches tracks by trimmed uri
 * ignoring case, whereas equals and hashCode compare uri, title, description and the live flag
 * exactly. Parcelling writes all seven fields in a fixed order that CREATOR reads back.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a bundled asset (uri without a scheme, found under the playlist
 * folder), a remote http file or a live stream.
 */
public class AudioItem implements Parcelable
{
    private static final AudioItem EMPTY = new AudioItem();

    String uri;
    String title = "";
    String album = "";
    String artist = "";
    String year = "";
    String description = "";
    StreamInfo streamInfo = new StreamInfo();

    /**
     * What is known about the stream behind the uri.
     */
    static class StreamInfo
    {
        boolean live;

        boolean isLive()
        {
            return live;
        }
    }

    public AudioItem()
    {
    }

    /**
     * A null title or description becomes an empty string; album, artist and year keep their empty
     * defaults.
     */
    AudioItem(String uri, String title, String description, boolean live)
    {
        this.uri = uri;
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.streamInfo.live = live;
    }

    /**
     * The shared item with no uri and empty texts.
     */
    static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * The key tracks are matched by; callers compare keys ignoring case.
     */
    static String keyOf(String uri)
    {
        return uri != null ? uri.trim() : null;
    }

    /**
     * A null item or a null uri on either side gives false; " Riff.WAV " and "riff.wav" count as
     * the same track.
     */
    static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        if (a == null  ||  b == null) {
            return false;
        }
        String keyA = keyOf(a.uri);
        String keyB = keyOf(b.uri);

        return keyA != null  &&  keyA.equalsIgnoreCase(keyB);
    }

    boolean hasUri()
    {
        // A uri of only spaces counts as no uri.
        return uri != null  &&  uri.trim().length() > 0;
    }

    /**
     * A bundled asset: the uri has no scheme, as in "riff.wav".
     */
    boolean isLocal()
    {
        return hasUri()  &&  scheme() == null;
    }

    /**
     * A uri with another scheme, such as "rtsp:", is neither local nor remote.
     */
    boolean isRemote()
    {
        String scheme = scheme();

        return "http".equalsIgnoreCase(scheme)  ||  "https".equalsIgnoreCase(scheme);
    }

    private String scheme()
    {
        if (! hasUri()) {
            return null;
        }
        String text = uri.trim();
        int colon = text.indexOf(':');

        if (colon > 0  &&  text.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            return text.substring(0, colon);
        }
        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (! (o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;

        // Album, artist and year are left out, so items that differ only there are equal, and
        // hashCode uses the same four values.
        return Objects.equals(uri, other.uri)  &&  Objects.equals(title, other.title)
            &&  Objects.equals(description, other.description)
            &&  streamInfo.isLive() == other.streamInfo.isLive();
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(uri, title, description, streamInfo.isLive());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The order here must match createFromParcel; the live flag goes as 1 or 0.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        out.writeInt(streamInfo.live ? 1 : 0);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem();

            item.uri = in.readString();
            item.title = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.streamInfo.live = in.readInt() != 0;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
