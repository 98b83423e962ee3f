package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its Shoutcast-style server: the page 7.html on the stream's
 * host and port holds "CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE" inside
 * html/body tags. Execute with the stream URL.
 */
public class StreamInfoTask extends MetadataTask<String>
{
    private static final String TAG = "StreamInfoTask";
    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_PAGE_BYTES = 16384;

    public StreamInfoTask(MetadataListener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        HttpURLConnection connection = null;

        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(),
                    "/7.html");

            connection = (HttpURLConnection)statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer 7.html only to browsers; anything else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return parse(readPage(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "No status for " + urls[0] + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readPage(InputStream in) throws IOException
    {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;

        try {
            while (page.size() < MAX_PAGE_BYTES  &&  (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return new String(page.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The song title is the last field and may itself hold commas. A page without the six
     * numbers is not a status page and gives null.
     */
    static TrackInfo parse(String page)
    {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (fields.length < 6) {
            return null;
        }
        try {
            TrackInfo trackInfo = new TrackInfo();

            trackInfo.currentListeners = Integer.parseInt(fields[0].trim());
            trackInfo.online = Integer.parseInt(fields[1].trim());
            trackInfo.peakListeners = Integer.parseInt(fields[2].trim());
            trackInfo.maxListeners = Integer.parseInt(fields[3].trim());
            trackInfo.totalListeners = Integer.parseInt(fields[4].trim());
            trackInfo.bitrate = Integer.parseInt(fields[5].trim());
            trackInfo.song = fields.length > 6 ? fields[6].trim() : "";
            return trackInfo;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
