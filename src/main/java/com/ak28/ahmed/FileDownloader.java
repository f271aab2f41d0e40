/*
 * Downloads one URL into a local file on the service's worker thread. It broadcasts DOWNLOADING
 * before connecting, PROGRESS after each chunk written, and DOWNLOADED or ERROR at the end. Each
 * broadcast copies the request's extras, so receivers can match it to the download by FROM_URI or
 * TO_PATH. Any IOException along the way, a rejected status or content type included, removes the
 * partial file and is reported with its message.
 */
package com.ak28.ahmed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Service that downloads FROM_URI to the file TO_PATH, and reports each step by local broadcasts
 * that carry the extras it was started with.
 */
public class FileDownloader extends IntentService
{
	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
		File file = new File(intent.getStringExtra("com.example.app.extra.TO_PATH"));
		broadcaster.sendBroadcast(broadcastIntent(intent, "DOWNLOADING"));
		try
		{
			URLConnection connection = new URL(intent.getStringExtra("com.example.app.extra.FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER"));
			if (connection instanceof HttpURLConnection)
			{
				int code = ((HttpURLConnection)connection).getResponseCode();
				// Applied only to HTTP connections: e.g. a 404 throws "HTTP 404", which becomes an
				// ERROR broadcast.
				if (code < 200 || code > 299)
				{
					throw new IOException("HTTP " + code);
				}
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, exactly as given: "text/html;
			// charset=utf-8" is checked as "text/html".
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
			{
				throw new IOException("Unacceptable content type " + type);
			}
			// getContentLength gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
			long total = connection.getContentLength();
			// Creates the cache folder on first use, since FileOutputStream does not create
			// missing directories.
			file.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				// Each read fills at most 64 KiB, and every chunk written sends one PROGRESS
				// broadcast with the running byte count.
				byte[] buffer = new byte[65536];
				long progress = 0;
				int count;
				while ((count = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, count);
					progress += count;
					Intent progressIntent = broadcastIntent(intent, "PROGRESS");
					progressIntent.putExtra("com.example.app.extra.PROGRESS_BYTES", progress);
					progressIntent.putExtra("com.example.app.extra.TOTAL_BYTES", total);
					broadcaster.sendBroadcast(progressIntent);
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			broadcaster.sendBroadcast(broadcastIntent(intent, "DOWNLOADED"));
		}
		catch (IOException e)
		{
			// Deletes whatever part was written so no partial file is left as if it were cached;
			// the file may not exist yet if the check failed before it was opened.
			file.delete();
			Intent error = broadcastIntent(intent, "ERROR");
			error.putExtra("com.example.app.extra.ERROR_MESSAGE", e.toString());
			broadcaster.sendBroadcast(error);
		}
	}

	/**
	 * @return the broadcast for the given event, with the extras of the request
	 */
	private static Intent broadcastIntent(Intent request, String event)
	{
		Intent intent = new Intent("com.example.app.FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Request extras are copied first, so extras the caller adds afterwards, such as
		// PROGRESS_BYTES, replace any of the same name.
		intent.putExtras(request);
		return intent;
	}
}
