package com.ak28.ahmed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that encapsulates an audio cache. Provides a homogenous API for use
 * by an activity.
 *
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks
{
	/**
	 * Receiver for broadcasts from AudioCacheLoader. It clears loadingFilename once the load it
	 * matches ends, so the same file can be loaded again.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					boolean loaded = false;
					// Do we want to merge rather than replace
					if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false))
					{
						loaded = false;
						if (filename != null && filename.length() > 0 &&
								!filename.equals(currentCacheFile))
						{
							// Not the current cache, so just merge with this one
							AudioCacheMap aplCache = findCache(filename);
							if (aplCache != null)
							{
								if (aplCache != null)
								{
									aplCache.deleteCallback = deleteCallback;
									aplCache.statusCallback = statusCallback;
									// Items of the current cache are merged into the loaded one,
									// which then becomes current and is stored in the registry
									// under the current file name, not under the loaded file's
									// name.
									if (aplCache != cache && cache != null)
									{
										aplCache.merge(cache);
									}
									cache = aplCache;
									registerCache(currentCacheFile, cache);
								}
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
										public void complete(boolean ok) {}
									}).execute(new String[]{path});
								}
								// After the merge the loaded file is no longer needed, so its file
								// is deleted, it is marked not found, and its registry entry is
								// dropped.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null)
								{
									cacheMaps.remove(filename);
								}

								loaded = true;
							}
						}
						// LOADED is broadcast for a merge only when the loaded cache was found in
						// the registry; a merge with the current file name or an unregistered name
						// is dropped silently.
						if (loaded)
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							return;
						}
					}
					else
					{
						// A plain load is applied only when it is the load in progress; LOADED for
						// any other file is ignored.
						if (filename.equals(loadingFilename))
						{
							// keepExistingItems is true, so items already in memory are merged
							// into the loaded cache rather than lost.
							switchCache(filename, true);

							if (filename.equals(queuedLoadFilename))
							{
								queuedLoadFilename = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			}
			else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
				// Only the load in progress can be cancelled or failed; stale broadcasts for other
				// files are ignored.
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
				// A missing file for a merge is recorded in preferences without any broadcast;
				// otherwise listeners get an error only if it was the load in progress.
				if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
				if (!intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false))
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * default maximum number of items in a aplCache
	 * @return the number of items to allow in a aplCache.
	 */
	static int defaultCacheSize()
	{
		// Maximum item count for every cache created by this service.
		return 1024;
	}

	/**
	 * Registry of aplCache objects
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Save a aplCache in the registry.
	 * @param filename
	 * String name of the aplCache to use as a key
	 * @param aplCache
	 * AudioCacheMap object, or null to remove the entry
	 */
	public static void registerCache(String filename, AudioCacheMap aplCache)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
			{
				// A ConcurrentHashMap rejects null keys and values, so the checks above and the
				// remove branch for a null cache keep nulls out.
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null)
			{
				if (aplCache != null)
				{
					cacheMaps.put(filename, aplCache);
				}
				else
				{
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Record in the preferences that the cache file with the given name was not found.
	 * @param context
	 * Context to access preferences
	 * @param filename
	 * String name of the aplCache file
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			// Stored as "notfound_" plus the name in the "AudioCacheService" preferences; for
			// example "main.cache" gives key "notfound_main.cache". apply writes asynchronously.
			SharedPreferences notFound =
					context.getSharedPreferences("AudioCacheService",
							Context.MODE_PRIVATE);
			if (notFound != null)
			{
				SharedPreferences.Editor editor = notFound.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Retrieve a aplCache from the registry.
	 * @param filename
	 * String name of the aplCache to use as a key
	 * @return the AudioCacheMap object registered, or null if none was found
	 */
	public static AudioCacheMap findCache(String filename)
	{
		// Returns null for a null or empty name or before any cache was registered.
		if (filename != null && filename.length() > 0 && cacheMaps != null)
		{
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * time when the aplCache was last changed
	 */
	private long lastChangeTime;
	/**
	 * time when the aplCache was last saved
	 */
	private long lastSaveTime;

	/**
	 * name of the current aplCache.
	 */
	String currentCacheFile = "";
	/**
	 * name of the aplCache file that was requested before saving, so it can be loaded next.
	 */
	private String queuedLoadFilename = "";
	/**
	 * Local broadcast manager for events that can be observed by the application.
	 *
	 */
	android.support.v4.content.LocalBroadcastManager localBroadcaster;

	/**
	 * Receiver for broadcasts from AudioCacheLoader
	 *
	 */
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Receiver for broadcasts from AudioCacheSaver
	 *
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String file = intent.getStringExtra("com.example.app.extra.FILENAME");
				// Results for any file other than the one being saved are ignored.
				if (file != null && file.equals(savingFilename))
				{
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(file);
					savingFilename = "";
					// Whatever the save outcome, a load queued while saving starts now;
					// startLoading also clears the queue when names match, so clearing here covers
					// the case where it skipped.
					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0)
					{
						AudioCacheService.this.startLoading(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}
			else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String file = intent.getStringExtra("com.example.app.extra.FILENAME");
				if (file != null && file.equals(savingFilename))
				{
					broadcastCancelled(file);
					savingFilename = "";
					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0)
					{
						AudioCacheService.this.startLoading(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}
			else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String file = intent.getStringExtra("com.example.app.extra.FILENAME");
				if (file != null && file.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";
					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0)
					{
						AudioCacheService.this.startLoading(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Receiver for broadcasts from AudioCacheUpdater
	 *
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromPath = intent.getStringExtra("com.example.app.extra.KEY");
				if (fromPath != null && fromPath.length() > 0)
				{
					String toPath = intent.getStringExtra("com.example.app.extra.PATH");
					// The autoplay intent is sent before the downloaded broadcast, and a cancelled
					// intent is ignored.
					if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false))
					{
						PendingIntent autoplay = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
						if (autoplay != null)
						{
							try
							{
								autoplay.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// ignore
							}
						}
					}
					// Downloads this service was waiting on release one foreground slot; others
					// are only reported.
					if (isPending(fromPath))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(fromPath);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}
						broadcastDownloaded(fromPath, toPath);
						--foregroundCount;
						// Clamped to zero so an extra completion cannot leave the count negative;
						// changes are saved before foreground ends.
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(fromPath, toPath);
					}
				}
			}
			else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromPath = intent.getStringExtra("com.example.app.extra.KEY");
				if (fromPath != null && fromPath.length() > 0 && isPending(fromPath))
				{
					if (pendingUrls != null)
					{
						pendingUrls.remove(fromPath);
						if (pendingUrls.isEmpty())
						{
							pendingUrls = null;
						}
					}
					--foregroundCount;
					if (foregroundCount <= 0)
					{
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromPath = intent.getStringExtra("com.example.app.extra.KEY");
				if (fromPath != null && fromPath.length() > 0 && isPending(fromPath))
				{
					if (pendingUrls != null)
					{
						pendingUrls.remove(fromPath);
						if (pendingUrls.isEmpty())
						{
							pendingUrls = null;
						}
					}
					--foregroundCount;
					if (foregroundCount <= 0)
					{
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Receiver for broadcasts from FileDownloader
	 *
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cacheFilename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
			// Events for the current cache are always handled; events tagged for another cache are
			// handled only when the current cache also holds that key.
			boolean current = (cacheFilename != null && cacheFilename.equals(currentCacheFile));
			if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromPath = intent.getStringExtra("com.example.app.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0)
				{
					if (current || cache.contains(fromPath))
					{
						String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
						cache.setStatus(fromPath, CacheItem.CacheStatus.DOWNLOADING);
						addPendingUrl(fromPath);
						broadcastDownloading(fromPath, toPath);
					}
				}
			}

			// This is a separate if, not else-if, but the actions are distinct strings, so at most
			// one branch runs per broadcast.
			if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromPath = intent.getStringExtra("com.example.app.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0)
				{
					if (current || cache.contains(fromPath))
					{
						String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
						cache.setDownloaded(fromPath, true);
						cache.setStatus(fromPath, CacheItem.CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false))
						{
							PendingIntent autoplay = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
							if (autoplay != null)
							{
								try
								{
									autoplay.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// ignore
								}
							}
						}
						// Read before pendingUrls is trimmed below; once the key is removed
						// isPending would always be false and the foreground count would never
						// drop for this download.
						boolean answered = current || isPending(fromPath);
						if (pendingUrls != null)
						{
							pendingUrls.remove(fromPath);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}
						broadcastDownloaded(fromPath, toPath);
						if (answered)
						{
							--foregroundCount;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A finished download tagged for another cache is passed on so that cache's
					// file records it; all original extras are copied first, then the cache name,
					// key and path overwrite their entries.
					if (!current)
					{
						// Downloads for a cache that is not the current one are passed to AudioCacheUpdater
						String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
						if (cacheFilename != null && !cacheFilename.isEmpty() && fromPath != null &&
								!fromPath.isEmpty() && toPath != null && !toPath.isEmpty())
						{
							Intent update = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								update.putExtras(intent.getExtras());
							}
							update.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							update.putExtra("com.example.app.extra.KEY", fromPath);
							update.putExtra("com.example.app.extra.PATH", toPath);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, update);
						}
					}
				}
			}
			else if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromPath = intent.getStringExtra("com.example.app.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0)
				{
					if (current || cache.contains(fromPath))
					{
						long progress = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
						String filename = "";
						if (path != null)
						{
							// Display only the last part of the path
							int i1 = path.lastIndexOf('/');
							if (i1 < 0)
								i1 = path.lastIndexOf('\\');
							if (i1 >= 0)
								filename = path.substring(i1 + 1);
							else
								filename = path;
						}

						// Show progress to user
						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int)total, (int)progress, false)
								.build();
						// Same id as the foreground notification, so progress updates replace the
						// notification shown by startForeground.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromPath = intent.getStringExtra("com.example.app.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0)
				{
					if (current || cache.contains(fromPath))
					{
						cache.setStatus(fromPath, CacheItem.CacheStatus.CANCELLED);
						if (current || isPending(fromPath))
						{
							if (pendingUrls != null)
							{
								pendingUrls.remove(fromPath);
								if (pendingUrls.isEmpty())
								{
									pendingUrls = null;
								}
							}
							--foregroundCount;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromPath = intent.getStringExtra("com.example.app.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0)
				{
					if (current || cache.contains(fromPath))
					{
						cache.setStatus(fromPath, CacheItem.CacheStatus.ERROR);
						String msg = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
						if (msg != null && msg.length() > 0)
						{
							broadcastErrorFor(fromPath, msg);
						}
						else
						{
							broadcastError();
						}
						if (current || isPending(fromPath))
						{
							if (pendingUrls != null)
							{
								pendingUrls.remove(fromPath);
								if (pendingUrls.isEmpty())
								{
									pendingUrls = null;
								}
							}
							--foregroundCount;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Manager for preparing notifications for the task tray
	 */
	private NotificationManager notificationManager;
	/**
	 * Builder for notifications
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Builder for notifications. Prepares for our use.
	 * @return builder to prepare the notification
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// Built once and reused; setContentText and setProgress change this shared builder, so
			// each caller sets the fields it needs.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Display downloading progress to the user
	 */
	private void showForeground(Notification notification)
	{
		// Every started download raises this count and every finished, cancelled or failed
		// download lowers it; foreground ends only when it reaches zero, so each decrement must
		// pair with one increment.
		foregroundCount += 1;
		startForeground(R.id.audio_download_notification, notification);
	}

	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
	{
		@Override
		public void complete(String filename, String path, boolean success)
		{
			// Called by the cache when it deletes an item's file; the outcome is broadcast with
			// the file name and path.
			if (success)
			{
				broadcastDeleted(filename, path);
			}
			else
			{
				broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * current aplCache object
	 */
	AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

	/**
	 * Do we have changes to save
	 */
	private boolean hasUnsavedChanges()
	{
		// Strictly greater, so a change and a save in the same millisecond count as saved.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * name of the file currently being loaded
	 */
	private String loadingFilename;
	/**
	 * Load the aplCache unless we are already loading this aplCache
	 */
	void startLoading(String filename)
	{
		// A repeat request for the file already loading is dropped; loadingFilename is cleared
		// when that load ends.
		if (filename != null && filename.length() > 0 &&
				!filename.equals(this.loadingFilename))
		{
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.example.app.extra.FILENAME", filename);
			// Set before the loader starts so that its broadcasts match this file.
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(queuedLoadFilename))
			{
				queuedLoadFilename = "";
			}
		}
	}

	/**
	 * Switch to a new aplCache, so any default AudioCacheMap object is connected
	 * with the appropriate handlers for events.
	 * @param filename
	 * the file name of the aplCache to switch to
	 * @param keepExistingItems
	 * indicates that if a registered aplCache exists, the items of the current
	 * aplCache should be merged into it.
	 */
	void switchCache(String filename, boolean keepExistingItems)
	{
		// Without a registered cache the current items are discarded, not merged, and a fresh
		// cache is created, registered and loaded.
		AudioCacheMap aplCache = findCache(filename);
		if (aplCache == null)
		{
			// Create a new aplCache and register it
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			cache.statusCallback = statusCallback;
			registerCache(filename, cache);
			// Start loading the file
			startLoading(filename);
		}
		else
		{
			aplCache.deleteCallback = deleteCallback;
			aplCache.statusCallback = statusCallback;
			if (keepExistingItems)
			{
				// Keep the items downloaded already
				if (cache != null && cache != aplCache)
				{
					aplCache.merge(cache);
				}
			}
			this.cache = aplCache;
		}
		// Set last so receivers compare against the new name only after cache has been replaced.
		currentCacheFile = filename;
	}

	private StatusCallback statusCallback = new StatusCallback()
	{
		@Override
		public void onStatusChanged(String filename, CacheItem.CacheStatus status)
		{
			// Any item status change counts as an unsaved change for saveIfChanged.
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(filename, status);
			if (statusListener != null)
			{
				statusListener.onStatusChanged(filename, status);
			}
		}
	};

	/**
	 * Binder that will return the service instance to local clients.
	 * @param intent
	 * incoming intent object that initiated this call
	 * @return AudioCacheService that can be used by local clients directly.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Channels exist only on Android O and later; the id "audio_cache" must match the one used
		// in getNotificationBuilder. Low importance keeps it silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel("audio_cache", name,
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A fresh map replaces a null cache or the shared EMPTY map so status callbacks are never
		// attached to EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
		cache.statusCallback = statusCallback;

		// Each receiver is registered only once per instance; onDestroy nulls the fields so they
		// can be registered again.
		if (downloaderReceiver == null)
		{
			// Register for downloader events
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcaster.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			// Register for saver events
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.example.app.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcaster.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			// Register for loader events
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.example.app.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcaster.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			// Register for updater events
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.example.app.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcaster.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * name of the aplCache file currently being saved
	 */
	private String savingFilename;
	/**
	 * Save the cache unless we are already saving
	 * @param filename
	 * name of the aplCache to save
	 */
	void saveCache(String filename)
	{
		startSaving(filename, cache);
	}

	/**
	 * Save the given cache unless we are already saving
	 * @param filename
	 * name of the aplCache to save
	 */
	private void startSaving(String filename, AudioCacheMap cache)
	{
		// Skips a second save of the file already being saved; savingFilename is cleared by the
		// saver broadcasts.
		if (filename != null && filename.length() > 0 && cache != null &&
				!filename.equals(this.savingFilename))
		{
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			// The cache is registered under this name before the saver is started.
			registerCache(filename, cache);
			intent.putExtra("com.example.app.extra.FILENAME", filename);
			savingFilename = filename;
			android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}

	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Receivers are removed first, so the result of this save is not handled by this instance.
		saveIfChanged();
		if (cache != null)
		{
			cache.statusCallback = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	/**
	 * Save the cache if we have unsaved changes
	 */
	private void saveIfChanged()
	{
		// Saves the current cache only when a change is newer than the last completed save.
		if (hasUnsavedChanges())
		{
			startSaving(currentCacheFile, cache);
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	// count of services started in the foreground
	private int foregroundCount;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.example.app.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
			// An empty or missing name falls back to the current cache file.
			if ((filename == null || filename.length() == 0) &&
					currentCacheFile != null && currentCacheFile.length() > 0)
			{
				filename = currentCacheFile;
			}
			if (intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false))
			{
				if (hasUnsavedChanges())
				{
					saveCache(filename);
				}
			}
			else
			{
				// By default, force it.
				saveCache(filename);
			}
		}
		else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
					currentCacheFile != null && currentCacheFile.length() > 0)
			{
				filename = currentCacheFile;
			}
			if (savingFilename != null && savingFilename.length() > 0)
			{
				queuedLoadFilename = filename;
			}
			else
			{
				startLoading(filename);
			}
		}
		else if (action.equals("com.example.app.AudioCache.action.SET_ITEM"))
		{
			String fromPath = intent.getStringExtra("com.example.app.extra.FROM_URI");
			String status = intent.getStringExtra("com.example.app.extra.STATUS");
			if (fromPath != null && status != null)
			{
				setItemStatus(fromPath, CacheItem.CacheStatus.valueOf(status));
			}
		}
		else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD"))
		{
			download(intent.getStringExtra("com.example.app.extra.FROM_URI"),
					intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.example.app.AudioCache.action.DELETE"))
		{
			deleteCachedFile(intent.getStringExtra("com.example.app.extra.FROM_URI"));
		}
		// Not restarted by the system if killed; pending requests are not redelivered.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	private StatusCallback statusListener;

	/**
	 * Set the downloaded flag of the item to the given value
	 */
	public void setItemFlag(String fromPath, boolean flag)
	{
		if (cache != null)
		{
			cache.setDownloaded(fromPath, flag);
		}
	}

	/**
	 * Set the progress of an item that is being downloaded by this service
	 */
	public void setItemProgress(String fromPath, int progress)
	{
		if (cache != null)
		{
			cache.setProgress(fromPath, progress);
		}
	}

	/**
	 * Set the progress and status of an item that is being downloaded by this service
	 */
	public void setItemProgressStatus(String fromPath, int progress, CacheItem.CacheStatus status)
	{
		if (cache != null)
		{
			cache.setProgressAndStatus(fromPath, progress, status);
		}
	}

	/**
	 * Set the status of an item that is being downloaded by this service
	 */
	public void setItemStatus(String fromPath, CacheItem.CacheStatus status)
	{
		if (cache != null)
		{
			cache.setStatus(fromPath, status);
		}
	}

	/**
	 * Download the given item into the cache.
	 * @param keyAndUrl
	 * the key of the item in the cache, which is also the URL to download
	 * @param overwrite
	 * whether to download again even if the item is already cached
	 * @param autoplay
	 * whether to play the file when downloaded
	 * @param onComplete
	 * intent sent for autoplay when the download completes, may be null
	 * @return
	 * whether the download was initiated or not. If it already exists as a file,
	 * it will not be downloaded, but will be considered successful.
	 */
	public boolean download(String keyAndUrl, boolean overwrite, boolean autoplay, PendingIntent onComplete)
	{
		// A key already in pendingUrls is treated as started, so a second request for the same URL
		// neither starts another download nor raises the foreground count.
		if (isPending(keyAndUrl))
		{
			return true;
		}
		if (cache == null)
		{
			return false;
		}
		if (keyAndUrl == null || keyAndUrl.length() <= 0)
		{
			return false;
		}
		// Have we already updated or downloaded it?
		if (!overwrite && cache.isCached(keyAndUrl))
		{
			String filename = cache.getCachedPath(keyAndUrl);
			// Validate that the file exists, in case some other process deleted it
			if (new File(filename).exists())
			{
				cache.setStatus(keyAndUrl, CacheItem.CacheStatus.READY);
				broadcastAlreadyCached(keyAndUrl, filename);
				return true;
			}
		}
		boolean canDownload = NetworkChecker.isNetworkAvailable();
		if (canDownload)
		{
			// Initiate download
			cache.setStatus(keyAndUrl, CacheItem.CacheStatus.QUEUED);
			File dir = new File(cache.getDirectory());
			dir.mkdirs();
			// localPath is the downloaded file name to put in the cache
			String localPath = cache.createLocalPath(keyAndUrl);
			// The local path must be stored before getCachedPath is read for TO_PATH, so the
			// downloader writes to the path the cache will later report.
			cache.setLocalPath(keyAndUrl, localPath);
			Intent download = new Intent(AudioCacheService.this, FileDownloader.class);
			download.putExtra("com.example.app.extra.FROM_URI", keyAndUrl);
			download.putExtra("com.example.app.extra.TO_PATH", cache.getCachedPath(keyAndUrl));
			download.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
			download.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
			download.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentCacheFile);
			download.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
			if (onComplete != null)
			{
				download.putExtra("com.example.app.extra.AUTOPLAY_INTENT", onComplete);
			}
			download.putExtra("com.example.app.extra.OVERWRITE", false);
			ArrayList<String> unacceptableTypes = new ArrayList<String>();
			// text/html responses are listed as unacceptable, so a web page returned in place of
			// audio is not kept.
			unacceptableTypes.add("text/html");
			download.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
			showForeground(getNotificationBuilder()
					.setContentText("")
					.build());
			startService(download);
			// The key is added after the downloader is started; the DOWNLOADING broadcast adds it
			// again, which is harmless because pendingUrls is a set.
			addPendingUrl(keyAndUrl);
			return true;
		}
		return false;
	}

	private Set<String> pendingUrls;


	private void addPendingUrl(String keyAndUrl)
	{
		// Created on first use and set back to null when emptied, so isPending must check for
		// null.
		if (pendingUrls == null)
		{
			pendingUrls = new android.support.v4.util.ArraySet<String>();
		}
		pendingUrls.add(keyAndUrl);
	}

	boolean isPending(String fromPath)
	{
		return (pendingUrls != null && fromPath != null && pendingUrls.contains(fromPath));
	}

	/**
	 * Notify that a aplCache has been saved
	 * @param filename
	 * name of the aplCache file that was saved
	 */
	void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Notify that an item is being downloaded to the local cache
	 * @param urlToCache
	 * URL that was or will be cached
	 * @param pathOnDisk
	 * name of the file on local disk
	 */
	void broadcastDownloading(String urlToCache, String pathOnDisk)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FROM_URI", urlToCache);
		intent.putExtra("com.example.app.extra.TO_PATH", pathOnDisk);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Notify that an item has been downloaded to the local cache
	 * @param urlToCache
	 * URL that was cached
	 * @param pathOnDisk
	 * name of the file on local disk
	 */
	void broadcastDownloaded(String urlToCache, String pathOnDisk)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FROM_URI", urlToCache);
		intent.putExtra("com.example.app.extra.TO_PATH", pathOnDisk);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Notify that an item is already in the local cache
	 * @param urlToCache
	 * URL that is cached
	 * @param pathOnDisk
	 * name of the file on local disk
	 */
	private void broadcastAlreadyCached(String urlToCache, String pathOnDisk)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FROM_URI", urlToCache);
		intent.putExtra("com.example.app.extra.TO_PATH", pathOnDisk);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Notify that the file of a cached item has been deleted
	 * @param urlToCache
	 * URL that was cached
	 * @param pathOnDisk
	 * name of the file on local disk
	 */
	void broadcastDeleted(String urlToCache, String pathOnDisk)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FROM_URI", urlToCache);
		intent.putExtra("com.example.app.extra.TO_PATH", pathOnDisk);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Delete the given file that is associated with the given URL.
	 * @param urlToDelete
	 * URL that is cached and the file to delete
	 * @return boolean whether the delete was initiated. It will not be initiated if the aplCache is not loaded yet.
	 */
	public boolean deleteCachedFile(final String urlToDelete)
	{
		if (cache == null)
		{
			return false;
		}
		if (urlToDelete == null || urlToDelete.length() <= 0)
		{
			return false;
		}

		// Returns true for any cached key, even when its path is empty and nothing is deleted.
		if (cache.isCached(urlToDelete))
		{
			final String filename = cache.getCachedPath(urlToDelete);
			if (filename != null && filename.length() > 0)
			{
				// Validate that the file exists, in case some other process deleted it
				if (new File(filename).exists())
				{
					// The flags change only after the file is actually removed; a failed delete
					// leaves the item marked downloaded and broadcasts an error.
					new FileDeleteTask(new FileDeleteTask.DeleteResultCallback()
					{
						public void complete(boolean ok)
						{
							if (ok)
							{
								cache.setDownloaded(urlToDelete, false);
								cache.setStatus(urlToDelete, CacheItem.CacheStatus.READY);
								broadcastDeleted(urlToDelete, filename);
							}
							else
							{
								broadcastErrorFor(urlToDelete, getString(R.string.unable_to_delete_file, filename));
							}
						}
					}).execute(new String[]{filename});
				}
				else
				{
					// The file is already gone, so only the flags are reset and no DELETED
					// broadcast is sent.
					cache.setDownloaded(urlToDelete, false);
					cache.setStatus(urlToDelete, CacheItem.CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Broadcast an error
	 */
	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE extra marks an error not tied to a particular file.
		intent.putExtra("com.example.app.extra.FILE", "");
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcast an error message for the given file
	 */
	void broadcastErrorFor(String filename, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.app.extra.FILE", filename);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Indicate that a aplCache has been loaded
	 */
	void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Indicate that loading or saving has been cancelled
	 */
	void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Indicate that the status for a item has changed
	 */
	void broadcastStatusChange(String key, CacheItem.CacheStatus status)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.app.extra.STATUS", status.name());
		intent.putExtra("com.example.app.extra.FILE", key);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * @return the the item with the given path. Returns an empty CacheItem object
	 * if no cache is available.
	 */
	public CacheItem getCacheItem(String fromPath)
	{
		if (cache != null)
		{
			return cache.getItem(fromPath);
		}
		// Callers get an empty item rather than null once the cache has been released in
		// onDestroy.
		return CacheItem.empty();
	}

	/**
	 * @return whether the cache has an item with the given path.
	 */
	public boolean containsItem(String fromPath)
	{
		if (cache != null)
		{
			return cache.contains(fromPath);
		}
		return false;
	}

	/**
	 * @return whether the item with the given path is cached.
	 */
	public boolean isCached(String fromPath)
	{
		if (cache != null)
		{
			return cache.isCached(fromPath);
		}
		return false;
	}

	/**
	 * @param fromPath
	 * URL path of the item to return
	 * @return the path to use for the item with the given URL, or an empty string
	 * if no cache is available.
	 */
	public String getItemPath(String fromPath)
	{
		if (cache != null)
		{
			return cache.getItemPath(fromPath);
		}
		return "";
	}

	/**
	 * @param fromPath
	 * URL path of the item to return
	 * @return
	 * the local path of the cached file.
	 */
	public String getCachedPath(String fromPath)
	{
		if (cache != null)
		{
			return cache.getCachedPath(fromPath);
		}
		return "";
	}

	/**
	 * @return the path of the directory the service will cache downloaded files to.
	 */
	public String getCacheDirectory()
	{
		if (cache != null)
		{
			return cache.getDirectory();
		}
		return "";
	}

	/**
	 * Download the given item without overwriting and without autoplay
	 * @param fromPath
	 * the key of the item in the cache, which is also the URL to download
	 * @return
	 * whether the download was initiated or not. If it already exists as a file,
	 * it will not be downloaded, but will be considered successful.
	 */
	public boolean queueDownload(String fromPath)
	{
		return download(fromPath, false, false, null);
	}

}
