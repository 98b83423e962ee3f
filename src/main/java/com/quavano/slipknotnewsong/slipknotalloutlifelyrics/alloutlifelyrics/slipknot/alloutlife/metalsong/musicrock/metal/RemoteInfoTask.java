package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads the tags of a remote file at its URL. Gives null when the file cannot be read or holds
 * no tags.
 */
public class RemoteInfoTask extends MetadataTask<String>
{
    private static final String TAG = "RemoteInfoTask";

    public RemoteInfoTask(MetadataListener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return FileInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to read tags of " + urls[0] + ": " + e);
            return null;
        } finally {
            FileInfoTask.close(retriever);
        }
    }
}
