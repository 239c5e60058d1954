/*
 * Exposes two compile-time switches through static getters, so every caller reads them by method
 * and changing a constant changes them all.
 */
package com.mivorio.dev377547.app795739;

/**
 * Fixed settings of the download cache.
 */
public final class CacheSettings
{
	/** Downloads are kept in the cache; when off, nothing is downloaded or deleted. */
	private static final boolean CACHE_ENABLED = true;

	/** Items left QUEUED are downloaded when the screens check their playlist. */
	private static final boolean AUTO_DOWNLOAD_ENABLED = true;

	public static boolean isCacheEnabled ()
	{
		return CACHE_ENABLED;
	}

	public static boolean isAutoDownloadEnabled ()
	{
		return AUTO_DOWNLOAD_ENABLED;
	}
}
