/*
 * Works on a cache file by name: it prefers the map AudioCacheService has registered under that
 * name, else reads the file, else starts an empty map when the file is missing, then writes the
 * whole map back with AudioCacheSaver.writeMap.
 */
package com.mivorio.dev377547.app795739;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev377547.app795739.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: action
 * SET_DOWNLOADED marks extra.KEY as cached and DOWNLOADED at extra.PATH in the map of
 * extra.AUDIO_CACHE_FILENAME (the registered map if there is one, else the file's), saves that
 * file and broadcasts AudioCacheUpdater.broadcast.SAVED, or ERROR, with the intent's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater ()
	{
		super ("AudioCacheUpdater");
	}

	@Override
	public void onCreate ()
	{
		super.onCreate ();

		// Started with startForegroundService, as the saver is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			startForeground (R.id.audio_cache_updater_notification,
					new NotificationCompat.Builder (this, "audio_cache")
							.setContentTitle (getString (R.string.status_saving_cache))
							.setSmallIcon (android.R.drawable.stat_notify_sync)
							.build ());
		}
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		String filename = intent.getStringExtra (
				"com.mivorio.dev377547.app795739.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra ("com.mivorio.dev377547.app795739.extra.KEY");
		String path = intent.getStringExtra ("com.mivorio.dev377547.app795739.extra.PATH");
		String result = "ERROR";

		// Any IOException from reading or writing leaves ERROR, and the broadcast is sent either
		// way.
		try
		{
			AudioCacheMap map = AudioCacheService.findCacheMap (filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheLoader.readMap (this, filename);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap (AudioCacheService.getDefaultCacheSize (), null);
				}
			}

			// Only the last path segment is stored, since getFilePath resolves names in the cache
			// directory; a path ending in /audio_cache/abc_track.mp3 stores abc_track.mp3. A
			// registered map changes in memory too, and setStatus comes last so its listener sees
			// the name and cached flag already set.
			map.setFileName (key, new File (path).getName ());
			map.setCached (key, true);
			map.setStatus (key, CacheState.DOWNLOADED);
			AudioCacheSaver.writeMap (this, filename, map);
			result = "SAVED";
		}
		catch (IOException e)
		{
			e.printStackTrace ();
		}

		Intent broadcast = new Intent (
				"com.mivorio.dev377547.app795739.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory (Intent.CATEGORY_DEFAULT);
		// All request extras, key and path included, are copied onto the result.
		broadcast.putExtras (intent.getExtras ());
		LocalBroadcastManager.getInstance (this).sendBroadcast (broadcast);
	}
}
