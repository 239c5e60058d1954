/*
 * Runs each request on the IntentService worker thread. It reads the item, folder and type extras
 * and refuses live streams. Otherwise it opens the source through open, copies it with copy into a
 * new public audio file and registers that file with the media store. It then makes the registered
 * uri the default for the type. Both the refusal and the outcome of the copy are reported through
 * finish, which sends the local broadcast and posts the toast.
 */
package com.mivorio.dev377547.app795739;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets an item as ringtone, notification sound or alarm (RINGTONE_TYPE 1, 2 or 4): copies its
 * asset, downloaded copy or remote file to the matching public folder (through the media store
 * from Android 10 on), registers the copy with the media store and makes it the default of that
 * type. Broadcasts RINGTONE_SET or ERROR, and
 * tells the user, since the screens' receivers show nothing. Live streams are refused.
 */
public class SetRingtoneService extends IntentService
{

	/**
	 * Namespaces the extra keys and broadcast actions; senders and receivers must build them from
	 * this same prefix.
	 */
	private static final String PREFIX =
			"com.mivorio.dev377547.app795739.SetRingtoneService.";

	public SetRingtoneService ()
	{
		super ("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		AudioItem item = intent.getParcelableExtra (PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra (PREFIX + "AUDIO_FOLDER");
		// A request without a type defaults to a ringtone. Any type other than alarm or
		// notification is also named and filed as a ringtone.
		int type = intent.getIntExtra (PREFIX + "RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		String typeName = getString (type == RingtoneManager.TYPE_ALARM ?
				R.string.alarm_sound : type == RingtoneManager.TYPE_NOTIFICATION ?
				R.string.notification_sound : R.string.ringtone);
		// Checked before any source is opened, so a stream is refused without a network request.
		if (item.type.isLiveStream ())
		{
			finish (false, getString (R.string.unable_to_set_live_stream, typeName));
			return;
		}
		try
		{
			InputStream in = open (item, folder);
			String dirName = type == RingtoneManager.TYPE_ALARM ?
					Environment.DIRECTORY_ALARMS :
					type == RingtoneManager.TYPE_NOTIFICATION ?
							Environment.DIRECTORY_NOTIFICATIONS :
							Environment.DIRECTORY_RINGTONES;
			// The copy keeps the source's last path segment in both branches; for example,
			// audio515833/bong.wav becomes bong.wav.
			String name = Uri.parse (item.uri).getLastPathSegment ();
			ContentValues values = new ContentValues ();
			values.put (MediaStore.MediaColumns.TITLE,
					item.title != null ? item.title : name);
			// Guessed from the extension alone; an extension the table does not know gives null.
			values.put (MediaStore.MediaColumns.MIME_TYPE,
					URLConnection.guessContentTypeFromName (name));
			values.put (MediaStore.Audio.Media.IS_RINGTONE,
					type == RingtoneManager.TYPE_RINGTONE);
			values.put (MediaStore.Audio.Media.IS_NOTIFICATION,
					type == RingtoneManager.TYPE_NOTIFICATION);
			values.put (MediaStore.Audio.Media.IS_ALARM,
					type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// The media store makes the file in the public folder and it is written through
				// the media store.
				values.put (MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put (MediaStore.MediaColumns.RELATIVE_PATH, dirName);
				// If the insert fails, uri is null and copy is given a null stream, which it
				// rejects with an IOException after closing the source.
				uri = getContentResolver ().insert (
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy (in, uri != null ?
						getContentResolver ().openOutputStream (uri) : null);
			}
			else
			{
				File dir = Environment.getExternalStoragePublicDirectory (dirName);
				// A folder that already exists is fine here. One that cannot be made shows up as
				// the FileOutputStream below throwing.
				dir.mkdirs ();
				File file = new File (dir, name);
				copy (in, new FileOutputStream (file));
				values.put (MediaStore.MediaColumns.DATA, file.getAbsolutePath ());
				// getContentUriForPath picks the audio table from where the path lies. The DATA
				// column tells the store which file the row describes.
				uri = getContentResolver ().insert (
						MediaStore.Audio.Media.getContentUriForPath (
								file.getAbsolutePath ()), values);
			}
			if (uri == null)
			{
				throw new IOException ("Not registered: " + name);
			}
			// Writes a system setting. Without the settings permission this throws a
			// RuntimeException, which is caught below and reported as a failure.
			RingtoneManager.setActualDefaultRingtoneUri (this, type, uri);
			finish (true, getString (R.string.sound_set, typeName));
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace ();
			finish (false, getString (R.string.unable_to_set_sound, typeName));
		}
	}

	/** The asset under the playlist folder, else the downloaded copy, else the remote file. */
	private InputStream open (AudioItem item, String folder) throws IOException
	{
		if (item.isAsset ())
		{
			return getAssets ().open (AudioService.getAssetPath (folder, item.uri));
		}
		File cached = AudioService.getCachedFile (item.uri);
		return cached != null ? new FileInputStream (cached) :
				new URL (item.uri).openStream ();
	}

	private static void copy (InputStream in, OutputStream out) throws IOException
	{
		try
		{
			// Checked inside the try so the source is still closed when the media store gave no
			// output stream.
			if (out == null)
			{
				throw new IOException ("Not registered");
			}
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read (buffer)) != -1; )
			{
				out.write (buffer, 0, n);
			}
			out.close ();
		}
		finally
		{
			in.close ();
		}
	}

	private void finish (boolean success, final String message)
	{
		LocalBroadcastManager.getInstance (this).sendBroadcast (new Intent (
				PREFIX + (success ? "RINGTONE_SET" : "ERROR")));
		// onHandleIntent runs off the main thread, and a Toast must be shown from a Looper thread,
		// so the toast is posted to the main looper.
		new Handler (Looper.getMainLooper ()).post (new Runnable ()
		{
			@Override
			public void run ()
			{
				Toast.makeText (getApplicationContext (), message,
						Toast.LENGTH_LONG).show ();
			}
		});
	}
}
