/*
 * writeMap is the one write path for cache files, shared with AudioCacheUpdater; each intent,
 * handled in turn on the worker thread, saves the map AudioCacheService has registered under the
 * name and always sends one local broadcast.
 */
package com.mivorio.dev377547.app795739;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under extra.FILENAME to the app file of that name and
 * broadcasts AudioCacheSaver.broadcast.SAVED, or ERROR when there is no such map or the write
 * fails.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver ()
	{
		super ("AudioCacheSaver");
	}

	/**
	 * AtomicFile keeps the previous file as a backup until finishWrite; on an IOException
	 * failWrite restores it and the exception is rethrown, so a failed save leaves the earlier
	 * content readable. The data stream is flushed first because finishWrite syncs and closes the
	 * underlying stream, and bytes still in the buffer would be lost.
	 */
	static void writeMap (Context context, String filename, AudioCacheMap map)
			throws IOException
	{
		AtomicFile file = new AtomicFile (context.getFileStreamPath (filename));
		FileOutputStream out = file.startWrite ();
		try
		{
			DataOutputStream data =
					new DataOutputStream (new BufferedOutputStream (out));
			map.write (data);
			data.flush ();
			file.finishWrite (out);
		}
		catch (IOException e)
		{
			file.failWrite (out);
			throw e;
		}
	}

	@Override
	public void onCreate ()
	{
		super.onCreate ();

		// Started with startForegroundService, so it must go foreground at once from O on; the
		// channel is the one AudioCacheService creates.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			startForeground (R.id.audio_cache_saver_notification,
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
				"com.mivorio.dev377547.app795739.extra.FILENAME");
		String result = "ERROR";

		// With no registered map for the name, the file is left untouched and ERROR is broadcast.
		AudioCacheMap map = AudioCacheService.findCacheMap (filename);
		if (map != null)
		{
			try
			{
				writeMap (this, filename, map);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace ();
			}
		}

		Intent broadcast = new Intent (
				"com.mivorio.dev377547.app795739.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory (Intent.CATEGORY_DEFAULT);
		broadcast.putExtra ("com.mivorio.dev377547.app795739.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance (this).sendBroadcast (broadcast);
	}
}
