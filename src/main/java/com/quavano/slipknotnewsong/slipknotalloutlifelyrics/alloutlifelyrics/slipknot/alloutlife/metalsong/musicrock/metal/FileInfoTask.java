package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset's file descriptor, which it closes when done.
 * Gives null when the file cannot be read or holds no tags.
 */
public class FileInfoTask extends MetadataTask<AssetFileDescriptor>
{
    private static final String TAG = "FileInfoTask";

    public FileInfoTask(MetadataListener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files)
    {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to read tags: " + e);
            return null;
        } finally {
            close(retriever);
            try {
                file.close();
            } catch (IOException e) {
                Log.w(TAG, "Unable to close asset: " + e);
            }
        }
    }

    /**
     * Artist, album, year and genre of the retriever's data source; null when none is set.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        TrackInfo trackInfo = new TrackInfo();

        trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        trackInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return trackInfo.getExtra().length() > 0 ? trackInfo : null;
    }

    static void close(MediaMetadataRetriever retriever)
    {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to release retriever: " + e);
        }
    }
}
