package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the UI thread and reports on the UI thread whether none is left.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface DeleteCallback
	{
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;

		for (String path : paths)
		{
			File file = new File(path);

			if (file.exists() && !file.delete())
				success = false;
		}

		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		if (callback != null)
			callback.onResult(success);
	}
}
