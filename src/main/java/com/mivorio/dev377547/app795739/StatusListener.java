/*
 * Callback with the key of a cache entry and the state that entry now has.
 */
package com.mivorio.dev377547.app795739;

import com.mivorio.dev377547.app795739.CacheItem.CacheState;

/**
 * Told by an AudioCacheMap when an entry is added or its state changes.
 */
public interface StatusListener
{
	void onStatusChanged (String key, CacheState state);
}
