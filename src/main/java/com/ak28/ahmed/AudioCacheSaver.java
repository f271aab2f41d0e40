/*
 * Writes the map registered for FILENAME into the app's private file of that name, running in the
 * foreground, and announces the outcome by a local broadcast that carries only FILENAME. The same
 * foreground helper is also used by AudioCacheUpdater.
 */
package com.ak28.ahmed;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Service that writes the cache registered with AudioCacheService under FILENAME to that file and
 * broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * Android 8 and later stop a service started with startForegroundService that does not call
	 * startForeground in time. The channel is created by AudioCacheService.
	 */
	static void showForeground(Service service)
	{
		// Notification id 1 and channel "audio_cache" are passed the same way by every service
		// calling this helper.
		service.startForeground(1, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Called in onCreate, before any intent is handled, so the foreground request is made as
		// soon as the service exists.
		showForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
		// With no map registered under this name, nothing is written and ERROR is sent.
		AudioCacheMap cache = AudioCacheService.findCache(filename);
		String result = "ERROR";
		if (cache != null)
		{
			try
			{
				// writeTo holds the map's lock, so changes from other threads wait until the file
				// is written.
				cache.writeTo(getFileStreamPath(filename));
				result = "SAVED";
			}
			catch (IOException e)
			{
				// reported as ERROR
			}
		}
		Intent done = new Intent("com.example.app.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.example.app.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
