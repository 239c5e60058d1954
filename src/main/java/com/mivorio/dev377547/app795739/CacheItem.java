/*
 * Holds one cache entry's flag, file name, state and playback position, and copy() makes the
 * field-by-field duplicates the map hands out.
 */
package com.mivorio.dev377547.app795739;

/**
 * One entry of an AudioCacheMap. Items handed out by the map are copies, so changes made through
 * the map later are not seen in an item already fetched.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	/** The file named by fileName is kept in the cache. */
	public boolean cached;

	/** Name of the item's file inside the map's directory; "" when it has none. */
	public String fileName = "";

	public CacheState state = CacheState.NONE;

	/** Stored playback position. */
	public int progress;

	public static CacheItem empty ()
	{
		return new CacheItem ();
	}

	/**
	 * Package-private, so only this package makes copies. All four fields are copied, so a new
	 * field must be added here as well.
	 */
	CacheItem copy ()
	{
		CacheItem item = new CacheItem ();
		item.cached = cached;
		item.fileName = fileName;
		item.state = state;
		item.progress = progress;
		return item;
	}
}
