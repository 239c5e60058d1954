/*
 * Handles each intent in turn on the IntentService worker thread: the named file is read into a
 * map and registered with AudioCacheService, and one local broadcast always follows, even on
 * failure. readMap is shared with AudioCacheUpdater.
 */
package com.mivorio.dev377547.app795739;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file named by extra.FILENAME into a cache map, registers it under that name with
 * AudioCacheService and broadcasts AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR;
 * each result carries the file name and echoes extra.MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader ()
	{
		super ("AudioCacheLoader");
	}

	/**
	 * AtomicFile.openRead restores a backup left by an unfinished AtomicFile write before opening;
	 * the stream is closed whether AudioCacheMap.read returns or throws, and read errors reach the
	 * caller.
	 */
	static AudioCacheMap readMap (Context context, String filename)
			throws IOException
	{
		DataInputStream in = new DataInputStream (new BufferedInputStream (
				new AtomicFile (context.getFileStreamPath (filename)).openRead ()));
		try
		{
			return AudioCacheMap.read (in);
		}
		finally
		{
			in.close ();
		}
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		String filename = intent.getStringExtra (
				"com.mivorio.dev377547.app795739.extra.FILENAME");
		String result = "ERROR";

		// registerCacheMap runs only after a complete read, so a failed read registers nothing.
		// FileNotFoundException, a subclass of IOException, is caught first so a missing file is
		// told apart from other errors, which keep ERROR.
		try
		{
			AudioCacheService.registerCacheMap (filename, readMap (this, filename));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			e.printStackTrace ();
		}

		Intent broadcast = new Intent (
				"com.mivorio.dev377547.app795739.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory (Intent.CATEGORY_DEFAULT);
		broadcast.putExtra ("com.mivorio.dev377547.app795739.extra.FILENAME", filename);
		broadcast.putExtra ("com.mivorio.dev377547.app795739.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra (
						"com.mivorio.dev377547.app795739.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance (this).sendBroadcast (broadcast);
	}
}
