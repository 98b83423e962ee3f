package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's metadata in the background. The result (null on
 * failure) goes to the listener on the UI thread; a cancelled task delivers nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackInfo>
{
    private final MetadataListener listener;

    protected MetadataTask(MetadataListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        if (listener != null) {
            listener.onGetMetadata(trackInfo);
        }
    }
}
