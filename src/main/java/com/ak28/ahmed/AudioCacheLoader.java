/*
 * Loads a saved cache in the background. The file named by FILENAME is looked up in the app's
 * private files and parsed into a new map. That map is registered under the same name, and a local
 * broadcast then reports the outcome with FILENAME and MERGE_AND_DELETE copied from the request.
 * The loader only carries MERGE_AND_DELETE through (false when absent) and acts on it in no way
 * itself.
 */
package com.ak28.ahmed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Service that reads the cache file FILENAME, registers it with AudioCacheService under that name
 * and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String result = "LOADED";
		if (!file.exists())
		{
			result = "FILE_NOT_FOUND";
		}
		else
		{
			try
			{
				// No delete callback is given, so if the file lists more items than this size, the
				// oldest are evicted while reading and their downloaded files are deleted without
				// any report.
				AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				cache.readFrom(file);
				// Reached only after the whole file has been parsed, so a failed read registers
				// nothing and the broadcast says ERROR.
				AudioCacheService.registerCache(filename, cache);
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		}
		Intent done = new Intent("com.example.app.AudioCacheLoader.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.example.app.extra.FILENAME", filename);
		done.putExtra("com.example.app.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
