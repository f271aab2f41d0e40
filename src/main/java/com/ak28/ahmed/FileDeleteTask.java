/*
 * Deletes a batch of paths on a background thread, then hands one combined result to the callback
 * on the main thread.
 */
package com.ak28.ahmed;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports on the main thread whether every one
 * of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteResultCallback
	{
		void complete(boolean ok);
	}

	private final DeleteResultCallback callback;

	public FileDeleteTask(DeleteResultCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean ok = true;
		for (String path : paths)
		{
			File file = new File(path);
			// A path with no file counts as deleted; &= keeps the loop going after a failure, so
			// every path is tried, and an empty list gives true.
			ok &= !file.exists() || file.delete();
		}
		return ok;
	}

	@Override
	protected void onPostExecute(Boolean ok)
	{
		callback.complete(ok);
	}
}
