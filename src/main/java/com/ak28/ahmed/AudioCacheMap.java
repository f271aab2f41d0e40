/*
 * Keeps the per-URL CacheItem records of one audio cache in a LinkedHashMap whose insertion order
 * is age order, bounded by maxItems. Every setter goes through itemFor, which creates and adds a
 * missing item. add evicts the oldest entry past the limit, deleting its file when it was
 * downloaded and reporting to deleteCallback. Status changes are reported to statusCallback while
 * the map's lock is held. writeTo and readFrom persist only key, path and downloaded flag as a
 * JSON array, and merge copies another map's missing items by reference.
 */
package com.ak28.ahmed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The items of an audio cache, keyed by URL, oldest first. When more than maxItems are held, the
 * oldest goes and its downloaded file is deleted. The methods are synchronized, as the saver
 * reads a map on its own thread.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void complete(String filename, String path, boolean success);
	}

	/**
	 * With maxItems 0, each item added is evicted at once, so EMPTY never holds anything; setters
	 * on it still change the detached item they create.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public StatusCallback statusCallback;
	public DeleteCallback deleteCallback;

	/**
	 * Checked only in add, right after each put; 0 or a negative value keeps the map empty.
	 */
	private final int maxItems;
	/**
	 * Entries are put only for absent keys, so their order never changes after insertion and the
	 * first entry is always the oldest.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(int maxItems, DeleteCallback deleteCallback)
	{
		this.maxItems = maxItems;
		this.deleteCallback = deleteCallback;
	}

	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	/**
	 * @return whether the item exists and is downloaded
	 */
	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	/**
	 * @return the item, or an empty item if there is none
	 */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * @return the stored local path of the item, or "" if there is none
	 */
	public synchronized String getCachedPath(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.localPath : "";
	}

	/**
	 * @return the local path when the item is cached, else the URL itself to stream
	 */
	public synchronized String getItemPath(String key)
	{
		// Both calls reenter this lock, so the cached check and the path read see the same state.
		return isCached(key) ? getCachedPath(key) : key;
	}

	/**
	 * @return the folder downloads go to, under java.io.tmpdir, which Android points at the
	 * app's cache directory
	 */
	public String getDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	/**
	 * @return a path in the cache folder whose file name is unique to the key and ends with the
	 * URL's last segment
	 */
	public String createLocalPath(String key)
	{
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
		// %08x prints the 32-bit hash as eight hex digits, with negative hashes shown in two's
		// complement, so keys sharing a last segment get distinct names as long as their hashes
		// differ.
		return new File(getDirectory(), String.format("%08x_%s", key.hashCode(), name)).getAbsolutePath();
	}

	public synchronized void setLocalPath(String key, String path)
	{
		itemFor(key).localPath = path;
	}

	public synchronized void setDownloaded(String key, boolean downloaded)
	{
		itemFor(key).downloaded = downloaded;
	}

	public synchronized void setProgress(String key, int progress)
	{
		itemFor(key).progress = progress;
	}

	public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status)
	{
		// Progress is stored even when the status stays the same; only a status change reaches
		// statusCallback.
		setProgress(key, progress);
		setStatus(key, status);
	}

	/**
	 * Set the status of the item, and report it to statusCallback if it changes.
	 */
	public synchronized void setStatus(String key, CacheItem.CacheStatus status)
	{
		CacheItem item = itemFor(key);
		if (item.status != status)
		{
			item.status = status;
			if (statusCallback != null)
			{
				// Runs on the caller's thread while this map's lock is held, and receives the key
				// as its first argument.
				statusCallback.onStatusChanged(key, status);
			}
		}
	}

	/**
	 * Add the items of the other map that this one lacks.
	 */
	public synchronized void merge(AudioCacheMap other)
	{
		ArrayList<CacheItem> others;
		// The other map's values are copied under its own lock, and added after that lock is
		// released, so add and its eviction callbacks run holding only this map's lock.
		synchronized (other)
		{
			others = new ArrayList<CacheItem>(other.items.values());
		}
		for (CacheItem item : others)
		{
			if (!items.containsKey(item.key))
			{
				// The same CacheItem object is added, so both maps share it afterwards; each add
				// may evict this map's oldest entry, including one merged moments before.
				add(item);
			}
		}
	}

	/**
	 * Add the items of a cache file written by writeTo.
	 */
	public synchronized void readFrom(File file) throws IOException
	{
		byte[] data = new byte[(int)file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try
		{
			in.readFully(data);
			JSONArray array = new JSONArray(new String(data, "UTF-8"));
			for (int i = 0; i < array.length(); ++i)
			{
				JSONObject entry = array.getJSONObject(i);
				// itemFor overwrites path and flag of an existing item, or adds a missing one as
				// the newest, which may evict the oldest; status and progress are left as they
				// are.
				CacheItem item = itemFor(entry.getString("key"));
				item.localPath = entry.getString("path");
				item.downloaded = entry.getBoolean("downloaded");
			}
		}
		catch (JSONException e)
		{
			// Parse errors become IOException so callers handle a single failure type; items read
			// before the bad entry stay in the map.
			throw new IOException(e);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Write the key, local path and downloaded flag of each item as a JSON array.
	 */
	public synchronized void writeTo(File file) throws IOException
	{
		// The array is built before the file is opened, so a JSON failure leaves the old file as
		// it was; entries go out oldest first, and reading them into an empty map restores that
		// order.
		JSONArray array = new JSONArray();
		try
		{
			for (CacheItem item : items.values())
			{
				array.put(new JSONObject().put("key", item.key).put("path", item.localPath)
						.put("downloaded", item.downloaded));
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			out.write(array.toString().getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Lookup-or-create behind every setter: a missing key gets a READY item carrying that key,
	 * added as the newest.
	 */
	private CacheItem itemFor(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = CacheItem.empty();
			item.key = key;
			add(item);
		}
		return item;
	}

	private void add(CacheItem item)
	{
		items.put(item.key, item);
		// Example: with maxItems 2 holding a and b, adding c makes the size 3, so a is removed;
		// one removal is enough because each add grows the map by exactly one.
		if (items.size() > maxItems)
		{
			// The oldest item goes, and with it its downloaded file
			Iterator<CacheItem> oldest = items.values().iterator();
			CacheItem old = oldest.next();
			oldest.remove();
			if (old.downloaded)
			{
				// Only downloaded items lose their file; deleteCallback receives the key, the path
				// and whether File.delete returned true.
				boolean success = new File(old.localPath).delete();
				if (deleteCallback != null)
				{
					deleteCallback.complete(old.key, old.localPath, success);
				}
			}
		}
	}
}
