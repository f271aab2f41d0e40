/*
 * Records one finished download in a named cache file. It prefers the map registered under that
 * name, so its in-memory items and callbacks are kept, and otherwise builds a map from the file.
 * The path and downloaded flag are set and the whole map is written back. A local broadcast then
 * carries every extra of the request.
 */
package com.ak28.ahmed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Service that records a finished download in the cache file AUDIO_CACHE_FILENAME, which is not
 * the current cache: KEY is marked downloaded to PATH. It broadcasts SAVED, or ERROR, with the
 * extras it was started with.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.showForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.app.extra.KEY");
		String result = "SAVED";
		try
		{
			File file = getFileStreamPath(filename);
			AudioCacheMap cache = AudioCacheService.findCache(filename);
			if (cache == null)
			{
				// A map built here has no delete callback, and starts from the file when it exists
				// or empty otherwise.
				cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				if (file.exists())
				{
					cache.readFrom(file);
				}
			}
			// A new key is added as the newest item, which can evict the oldest one and delete its
			// downloaded file.
			cache.setLocalPath(key, intent.getStringExtra("com.example.app.extra.PATH"));
			// The status is left untouched, so a registered map's statusCallback is not called
			// here.
			cache.setDownloaded(key, true);
			cache.writeTo(file);
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent done = new Intent("com.example.app.AudioCacheUpdater.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying all request extras, KEY and PATH included, lets the receiver tell which download
		// was recorded.
		done.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
