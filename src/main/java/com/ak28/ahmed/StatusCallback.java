/*
 * Receives status changes; AudioCacheMap.setStatus passes the item's key as filename.
 */
package com.ak28.ahmed;

/**
 * Told when the status of a cached item changes.
 */
public interface StatusCallback
{
	void onStatusChanged(String filename, CacheItem.CacheStatus status);
}
