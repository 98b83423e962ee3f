package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Installs a track as the default ringtone, notification or alarm sound: copies its audio (a
 * bundled asset or a remote file) into the public folder for that kind of sound, registers the
 * copy in MediaStore flagged as that kind and makes it the default. Answers with a local
 * RINGTONE_SET broadcast, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = SetRingtoneService.class.getName() + ".";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";
    /** On RINGTONE_SET the content URI of the new sound, on ERROR the reason. */
    static final String EXTRA_URI = PREFIX + "URI";
    static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String assetFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String title = item != null ? item.title : "";

        try {
            if (item == null  ||  ! item.hasUri()  ||  item.streamInfo.isLive()) {
                throw new IOException(getString(R.string.set_sound_no_file));
            }
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? saveToMediaStore(item, assetFolder, type)
                    : saveToFolder(item, assetFolder, type);

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(ACTION_RINGTONE_SET).putExtra(EXTRA_URI, uri.toString()));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set " + title + ": " + e);
            broadcast(new Intent(ACTION_ERROR).putExtra(EXTRA_MESSAGE,
                    getString(R.string.set_sound_failed, title, e.getMessage())));
        }
    }

    /**
     * From Android 10 on, MediaStore makes the file in the public folder for the type and the
     * copy is written through it; an entry whose copy failed is deleted again.
     */
    private Uri saveToMediaStore(AudioItem item, String assetFolder, int type) throws IOException
    {
        ContentValues values = describe(item, type);

        values.put(MediaStore.MediaColumns.DISPLAY_NAME, getFileName(item));
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
        Uri uri = insert(values);
        boolean copied = false;

        try (InputStream in = open(item, assetFolder);
             OutputStream out = getContentResolver().openOutputStream(uri)) {
            copy(in, out);
            copied = true;
        } finally {
            if (! copied) {
                getContentResolver().delete(uri, null, null);
            }
        }
        return uri;
    }

    /**
     * Before Android 10, the copy is written to the public folder for the type and its path is
     * registered; a partial copy is deleted.
     */
    private Uri saveToFolder(AudioItem item, String assetFolder, int type) throws IOException
    {
        File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        File file = new File(dir, getFileName(item));
        boolean copied = false;

        if (! dir.isDirectory()  &&  ! dir.mkdirs()) {
            throw new IOException(getString(R.string.set_sound_no_folder, dir.getPath()));
        }
        try (InputStream in = open(item, assetFolder); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
            copied = true;
        } finally {
            if (! copied) {
                file.delete();
            }
        }
        ContentValues values = describe(item, type);

        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return insert(values);
    }

    private static String getDirectory(int type)
    {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The last part of the item's path ("a.mp3" for "http://host/music/a.mp3" or "a.mp3"), else
     * its title.
     */
    private static String getFileName(AudioItem item)
    {
        String name = Uri.parse(item.uri).getLastPathSegment();

        return name != null  &&  name.length() > 0 ? name : item.title.replaceAll("[^\\w.-]", "_");
    }

    /**
     * Title, MIME type and the flag of the sound's type, for its MediaStore entry.
     */
    private static ContentValues describe(AudioItem item, int type)
    {
        String fileName = getFileName(item);
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null  &&  item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        return values;
    }

    private Uri insert(ContentValues values) throws IOException
    {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        if (uri == null) {
            throw new IOException(getString(R.string.set_sound_not_added,
                    values.getAsString(MediaStore.MediaColumns.TITLE)));
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        int count;

        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * A bundled track is the asset "folder/uri" (just "uri" without a folder); any other item is
     * downloaded from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        if (item.isLocal()) {
            String path = item.uri;

            if (folder != null  &&  folder.length() > 0) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();

        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            int code = connection.getResponseCode();

            connection.disconnect();
            throw new IOException("HTTP " + code + " " + item.uri);
        }
        return connection.getInputStream();
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
