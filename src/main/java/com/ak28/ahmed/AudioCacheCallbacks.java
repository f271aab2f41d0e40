package com.ak28.ahmed;

/**
 * The API that AudioCacheService offers an activity that binds to it.
 */
public interface AudioCacheCallbacks
{
}
