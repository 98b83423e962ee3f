/*
 * Downloads one URL to a local path on the IntentService worker thread, one request at a time in
 * arrival order, and reports each step as a local broadcast. onStartCommand runs on the main
 * thread for every request and marks CANCEL requests in the shared cancelled set at once, before
 * anything queued ahead of them runs. onHandleIntent then either skips a cancelled request, or
 * streams the body into a ".part" file and renames it to the target path only when the body is
 * complete. Every reply is built by reply(), so each broadcast carries the same request extras.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, replying DOWNLOADING, PROGRESS and
 * DOWNLOADED, or ERROR for an HTTP error or an unacceptable content type, or CANCELLED after a
 * CANCEL for that uri. Replies echo the uri, path, cache file name and autoplay extras.
 */
public class FileDownloader extends IntentService
{
	private static final String PACKAGE = "com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal";
	/**
	 * A request with this action cancels the download whose FROM_URI it carries.
	 */
	private static final String ACTION_CANCEL = PACKAGE + ".FileDownloader.action.CANCEL";
	/**
	 * Reply actions are this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
	 */
	private static final String BROADCAST_PREFIX = PACKAGE + ".FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
	private static final String EXTRA_TO_PATH = PACKAGE + ".extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = PACKAGE + ".extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE + ".extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = PACKAGE + ".extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_AUTOPLAY = PACKAGE + ".extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = PACKAGE + ".extra.AUTOPLAY_INTENT";
	private static final String EXTRA_PROGRESS_BYTES = PACKAGE + ".extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = PACKAGE + ".extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
	/**
	 * At most one PROGRESS broadcast per 500 ms while bytes arrive, plus one final one.
	 */
	private static final long PROGRESS_INTERVAL_MS = 500;

	/**
	 * Uris whose download is to stop: a queued one is skipped, a running one stops at its next
	 * read. A CANCEL is added here as it arrives (main thread) and dropped when its own turn
	 * comes, after every download queued before it.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as the CANCEL arrives, so a download already running sees the
		// uri in the set at its next read instead of waiting for its turn in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String uri = intent.getStringExtra(EXTRA_FROM_URI);

			if (uri != null)
				cancelled.add(uri);
		}
		// The superclass queues every intent, the CANCEL included, for onHandleIntent on the
		// worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String uri = intent.getStringExtra(EXTRA_FROM_URI);
		String path = intent.getStringExtra(EXTRA_TO_PATH);

		// The CANCEL's own turn comes after every request queued before it, so removing the uri
		// here only clears the mark; a download of the same uri queued later is not skipped.
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			if (uri != null)
				cancelled.remove(uri);
			return;
		}
		// A request without a uri or a target path is dropped with no reply.
		if (uri == null || uri.length() == 0 || path == null || path.length() == 0)
			return;
		// Example: download A queued, then CANCEL A; A's turn finds A in the set, removes it and
		// replies CANCELLED without connecting.
		if (cancelled.remove(uri))
		{
			send(reply("CANCELLED", intent));
			return;
		}

		send(reply("DOWNLOADING", intent));

		// The body goes to "<path>.part" and reaches path only through the rename below.
		File partFile = new File(path + ".part");
		HttpURLConnection connection = null;

		try
		{
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);

			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);

			if (accept != null)
				connection.setRequestProperty("Accept", accept);

			int code = connection.getResponseCode();

			// Any 4xx or 5xx status ends the request with an ERROR reply and no file.
			if (code >= 400)
			{
				sendError(intent, getString(R.string.cache_error_http, code, uri));
				return;
			}

			String mimeType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

			if (mimeType != null && unacceptable != null)
			{
				// Parameters are dropped before comparing, e.g. "Audio/MPEG; charset=x" becomes
				// "Audio/MPEG", which matches "audio/mpeg" ignoring case.
				mimeType = mimeType.split(";")[0].trim();
				for (String type : unacceptable)
				{
					if (mimeType.equalsIgnoreCase(type))
					{
						sendError(intent, getString(R.string.cache_error_type, uri, mimeType));
						return;
					}
				}
			}

			// An unknown length (-1) is reported as a total of 0.
			long total = Math.max(connection.getContentLengthLong(), 0);
			long bytes = 0;
			long lastReport = 0;

			partFile.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile))
			{
				byte[] buffer = new byte[16384];
				int count;

				// The cancel mark is checked before each read of up to 16384 bytes.
				while (!cancelled.contains(uri) && (count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
					bytes += count;

					long now = System.currentTimeMillis();

					// lastReport starts at 0, so the first chunk always sends a PROGRESS.
					if (now - lastReport >= PROGRESS_INTERVAL_MS)
					{
						sendProgress(intent, bytes, total);
						lastReport = now;
					}
				}
			}

			// The loop ended because of a cancel, not end of stream: the partial file is deleted
			// and the mark is consumed.
			if (cancelled.remove(uri))
			{
				partFile.delete();
				send(reply("CANCELLED", intent));
				return;
			}
			// Sends the final byte count, which the 500 ms throttle may have held back.
			sendProgress(intent, bytes, total);
			if (!partFile.renameTo(new File(path)))
				throw new IOException("cannot write " + path);
			send(reply("DOWNLOADED", intent));
		}
		catch (IOException e)
		{
			partFile.delete();
			// Connection, read and rename failures all land here; a null exception message shows
			// as the text "null".
			sendError(intent, getString(R.string.cache_error_download, uri, String.valueOf(e.getMessage())));
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	private Intent reply(String what, Intent request)
	{
		// E.g. reply("DOWNLOADED", request) gives the action prefix + "DOWNLOADED", with the
		// request's uri, path, cache file name and autoplay flag copied over.
		Intent intent = new Intent(BROADCAST_PREFIX + what);
		PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
		// The autoplay PendingIntent is copied only when the request carried one.
		if (autoplayIntent != null)
			intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

		return intent;
	}

	private void sendProgress(Intent request, long bytes, long total)
	{
		Intent intent = reply("PROGRESS", request);

		intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, total);
		send(intent);
	}

	private void sendError(Intent request, String message)
	{
		Intent intent = reply("ERROR", request);

		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		send(intent);
	}

	private void send(Intent intent)
	{
		// LocalBroadcastManager delivers only to receivers registered in this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
