/*
 * Holds the mutable state of one cached URL. AudioCacheMap changes its public fields in place, and
 * only key, localPath and downloaded are written to cache files.
 */
package com.ak28.ahmed;

/**
 * One item of an audio cache: the URL it is kept under, the local file it is downloaded to,
 * and how far its download has got.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/**
	 * key of the item, which is also the URL to download
	 */
	public String key = "";
	/**
	 * path of the local file
	 */
	public String localPath = "";
	/**
	 * whether the local file holds the downloaded item
	 */
	public boolean downloaded;
	/**
	 * Never saved, so an item newly read from a cache file starts READY.
	 */
	public CacheStatus status = CacheStatus.READY;
	public int progress;

	/**
	 * @return a new item with no key and status READY
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
