/*
 * Keeps an in-memory map of cached audio items for one named cache file at a time, and runs the
 * downloads that fill it. Other services do the work: a downloader, a loader, a saver and an
 * updater, each started with an explicit intent. Four inner receivers listen for their local
 * broadcasts. They update the active map, the pending-download set and the load/save bookkeeping,
 * then re-broadcast the outcome under this service's own actions. currentFileName and cacheMap
 * select the active map, and a static registry holds maps by file name. The
 * lastChangeTime/lastSaveTime pair decides whether a save is due.
 */
package com.mivorio.dev377547.app795739;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev377547.app795739.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements CacheBinding
{

	/**
	 * Name of the private SharedPreferences file that holds the not-found flags.
	 */
	private static final String PREFS = "AudioCacheService";

	/**
	 * Each flag's key is this prefix followed by the cache file name, and its value is true once
	 * the name has been marked.
	 */
	private static final String KEY_NOTFOUND_PREFIX = "notfound_";


	/**
	 * Static registry of maps by cache file name, shared by every instance and created on the
	 * first registration. ConcurrentHashMap refuses null keys and values, so registerCacheMap
	 * removes the entry instead of storing null.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Source URIs whose downloads this service is tracking for its foreground notification. The
	 * set is null whenever it would be empty, and isPending and addPendingDownload both allow for
	 * that.
	 */
	private Set<String> pendingDownloads;


	/**
	 * Name of the cache file whose map is in cacheMap. It stays empty until setCurrentFile runs,
	 * and downloads and cancels are tagged with it.
	 */
	private String currentFileName = "";


	/**
	 * A file name to load once the pending save reports back; a matching load start or result
	 * clears it.
	 */
	private String queuedFileName = "";



	/**
	 * Optional outside listener that saveListener forwards every status change to; it may be null.
	 */
	private StatusListener statusListener;

	/**
	 * lastSaveTime is set when the saver reports SAVED, and lastChangeTime on every status change
	 * and after a load. hasChangedSinceSave compares the two.
	 */
	private long lastSaveTime;
	private long lastChangeTime;

	/**
	 * Name given to the most recent loader start. A second loadFile for the same name is ignored
	 * until a loader result clears this field.
	 */
	private String loadingFileName;

	/**
	 * Name given to the most recent saver start; it blocks duplicate saves of that name until the
	 * saver reports SAVED, CANCELLED or ERROR.
	 */
	private String savingFileName;

	/**
	 * Handed to every map the service adopts. A successful delete becomes a DELETED broadcast, and
	 * a failed one becomes an ERROR broadcast carrying the formatted message.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback =
			new AudioCacheMap.DeleteCallback ()
			{
				@Override
				public void onDelete (String key, String filePath,
						boolean success)
				{
					if (success)
					{
						broadcastDeleted (key, filePath);
					}
					else
					{
						broadcastErrorMessage (key,
								getString (R.string
										.unable_to_delete_file,
										filePath));
					}
				}
			};

	/**
	 * Default map built during field initialisation, which works because getDefaultCacheSize is
	 * static. Its statusListener is attached later, in onCreate.
	 */
	private AudioCacheMap cacheMap =
			new AudioCacheMap (getDefaultCacheSize (), deleteCallback);

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;

	/**
	 * Number of started downloads still holding the foreground notification.
	 * startForegroundNotification raises it and onDownloadFinished lowers it, never below zero.
	 */
	private int activeDownloadCount;

	/**
	 * Id of the notification channel that onCreate creates on Android O and later.
	 */
	private String CHANNEL_ID = "audio_cache";

	/**
	 * Built once and reused, so progress updates rebuild the same notification that
	 * startForeground posted.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Counts one more tracked download, then posts the shared notification id in the foreground;
	 * repeated calls reuse that id, so only one notification is shown.
	 */
	private void startForegroundNotification (Notification notification)
	{
		activeDownloadCount ++;
		this.startForeground (R.id.audio_download_notification,
				notification);
	}

	/**
	 * Hands a finished download for a cache file other than the active one to AudioCacheUpdater,
	 * as a foreground service. It does nothing unless the file name, key and path are all
	 * non-empty.
	 */
	private void startUpdater (String filename, String key,
			String filePath, Intent intent)
	{
		if (filename != null && !filename.isEmpty () &&
				key != null && !key.isEmpty () &&
				filePath != null && !filePath.isEmpty ())
		{
			Intent updaterIntent = new Intent (
					"com.mivorio.dev377547.app795739.AudioCacheUpdater.action.SET_DOWNLOADED",
					null,
					getApplicationContext (), AudioCacheUpdater.class);

			// Copies the downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, so the
			// updater's SAVED broadcast can carry them back; the three puts below then set the
			// target file, key and path.
			if (intent != null)
			{
				updaterIntent.putExtras (intent.getExtras ());
			}

			updaterIntent.putExtra (
					"com.mivorio.dev377547.app795739.extra.AUDIO_CACHE_FILENAME",
					filename);
			updaterIntent.putExtra (
					"com.mivorio.dev377547.app795739.extra.KEY",
					key);
			updaterIntent.putExtra (
					"com.mivorio.dev377547.app795739.extra.PATH",
					filePath);

			ContextCompat
					.startForegroundService(this,
							updaterIntent);
		}
	}

	/**
	 * Listener attached to whichever map is active. Stamping lastChangeTime makes
	 * hasChangedSinceSave true, so the next saveIfChanged or ONLY_IF_CHANGED request writes the
	 * map.
	 */
	private StatusListener saveListener =
			new StatusListener ()
			{
				@Override
				public void onStatusChanged (String key,
						CacheState state)
				{
					lastChangeTime = System.currentTimeMillis ();
					broadcastStatusChange (key, state);
					if (statusListener != null)
					{
						statusListener.onStatusChanged (key,
								state);
					}
				}
			};

	/**
	 * Registers a map under a file name, or removes the entry when the map is null; a null or
	 * empty name is ignored.
	 */
	public static void registerCacheMap (String filename,
			AudioCacheMap map)
	{
		if (filename != null && filename.length () > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps =
						new ConcurrentHashMap<String,
								AudioCacheMap> ();
			}
			if (cacheMaps != null)
			{
				if (map != null)
				{
					cacheMaps.put (filename, map);
				}
				else
				{
					cacheMaps.remove (filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, or before anything has been registered.
	 */
	public static AudioCacheMap findCacheMap (String filename)
	{
		if (filename == null || filename.length () == 0 ||
				cacheMaps == null)
		{
			return null;
		}

		return cacheMaps.get (filename);

	}

	/**
	 * Stores the not-found flag so preload skips this name from then on; apply writes the change
	 * in the background.
	 */
	private static void markNotFound (Context context, String filename)
	{
		if (filename != null && filename.length () > 0)
		{
			SharedPreferences prefs =
					context.getSharedPreferences (PREFS,
							Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit ();
				if (editor != null)
				{
					editor.putBoolean (
							KEY_NOTFOUND_PREFIX + filename, true);
					editor.apply ();
				}
			}
		}
	}

	/**
	 * Starts AudioCacheSaver unless a save of this same name is still in flight. For example, two
	 * requests to save "a" before SAVED arrives start only one saver. The map is registered under
	 * the name before the saver is started.
	 */
	private void startSaver (String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length () > 0 &&
				map != null)
		{
			if (!filename.equals (savingFileName))
			{
				Intent intent =
						new Intent (this, AudioCacheSaver.class);
				registerCacheMap (filename, map);
				intent.putExtra ("com.mivorio.dev377547.app795739.extra.FILENAME",
						filename);
				savingFileName = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Makes filename the active file. With no registered map, it creates, registers and adopts an
	 * empty map and asks the loader for the file; the LOADED result calls back in here. With a
	 * registered map, it rebinds that map's callbacks, passes the previous map to its merge when
	 * mergeDefault is set, and adopts it.
	 */
	private void switchCacheMap (String filename, boolean mergeDefault)
	{
		AudioCacheMap map = findCacheMap (filename);
		if (map == null)
		{
			cacheMap =
					new AudioCacheMap (getDefaultCacheSize (),
							deleteCallback);
			cacheMap.statusListener = saveListener;
			registerCacheMap (filename, cacheMap);
			loadFile (filename);
		}
		else
		{
			map.deleteCallback = deleteCallback;
			map.statusListener = saveListener;
			if (mergeDefault)
			{
				if (cacheMap != null && map != cacheMap)
				{
					map.merge (cacheMap);
				}
			}
			cacheMap = map;
		}
		currentFileName = filename;
	}

	/**
	 * Reads the flag written by markNotFound, giving false for a null or empty name or when no
	 * flag is stored.
	 */
	private static boolean isMarkedNotFound (Context context,
			String filename)
	{
		boolean result = false;

		if (filename != null && filename.length () > 0)
		{
			SharedPreferences prefs =
					context.getSharedPreferences (PREFS,
							Context.MODE_PRIVATE);
			if (prefs != null)
			{
				result = prefs.getBoolean (
						KEY_NOTFOUND_PREFIX + filename,
						false);
			}
		}

		return result;
	}

	// Merges the cache map registered under another file name into the
	// current one, then deletes that file and marks it as not found.
	private boolean mergeAndDelete (String filename)
	{
		// A null or empty name, the current name, or a name with no registered map returns false,
		// and the loader receiver then skips its change stamp and LOADED broadcast.
		if (filename == null || filename.length () == 0 ||
				filename.equals (currentFileName))
		{
			return false;
		}

		AudioCacheMap map = findCacheMap (filename);

		if (map == null)
		{
			return false;
		}

		if (map != null)
		{
			map.deleteCallback = deleteCallback;
			map.statusListener = saveListener;
			if (map != cacheMap && cacheMap != null)
			{
				map.merge (cacheMap);
			}

			// The found map becomes the active one, after being given the previous active map
			// through merge.
			cacheMap = map;

			// Re-registering under the current name makes a lookup of the current file return the
			// merged map.
			registerCacheMap (currentFileName, cacheMap);
		}

		// getFileStreamPath resolves the name inside the app's private files directory; the delete
		// runs in the background and its result is ignored.
		File file = getFileStreamPath (filename);
		String path = file.getAbsolutePath ();
		if (file.exists ())
		{
			AsyncFileDeleter deleter =
					new AsyncFileDeleter (
							new AsyncFileDeleter.DeleteResultListener ()
							{
								@Override
								public void onDeleteResult (boolean status)
								{
								}
							});
			deleter.execute (path);
		}

		// Marking the name keeps preload from asking the loader for it again, and removing the
		// registry entry drops the old map from that lookup.
		markNotFound (this, filename);

		if (filename != null && filename.length () > 0)
		{
			if (cacheMaps != null)
			{
				cacheMaps.remove (filename);
			}
		}

		return true;
	}

	/**
	 * Starts a save of the active map under the current name, but only when a status change or
	 * load came after the last SAVED.
	 */
	private void saveIfChanged ()
	{
		if (hasChangedSinceSave ())
		{
			System.currentTimeMillis ();
			startSaver (currentFileName, cacheMap);
		}
	}

	/**
	 * Tells listeners that a requested URI already has a cached file, giving its path, so no
	 * download was started.
	 */
	private void broadcastAlreadyInCache (String fromUri,
			String toFile)
	{
		Intent intent = new Intent ();
		intent.setAction ("com.mivorio.dev377547.app795739.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.mivorio.dev377547.app795739.extra.FROM_URI", fromUri);
		intent.putExtra ("com.mivorio.dev377547.app795739.extra.TO_PATH", toFile);
		localBroadcastManager.sendBroadcast (intent);
	}

	/**
	 * Registers and saves the active map under the current name; setCurrentFile calls it before
	 * switching away.
	 */
	private void saveCurrent ()
	{
		registerCacheMap (currentFileName, cacheMap);
		saveFile (currentFileName);
	}

	/**
	 * Both stamps start at zero, so this is false until the first change. For example, a change at
	 * 1000 and a save at 1200 give false, and another change at 1300 gives true.
	 */
	private boolean hasChangedSinceSave ()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Low-importance, ongoing download notification that alerts only once and shows no time. Later
	 * callers set its text and progress.
	 */
	private NotificationCompat.Builder getNotificationBuilder ()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder =
					new NotificationCompat.Builder (
							getApplicationContext (),
							CHANNEL_ID)
							.setContentTitle (getString (
									R.string
											.status_downloading))
							.setCategory (
									Notification
											.CATEGORY_SERVICE)
							.setSmallIcon (
									android.R.drawable
											.stat_sys_download)
							.setTicker ("")
							.setOnlyAlertOnce (true)
							.setOngoing (true)
							.setShowWhen (false);
		}

		return notificationBuilder;
	}

	/**
	 * Stops tracking a URI, and turns the set back to null once the last entry is gone.
	 */
	private void removePendingDownload (String fromUri)
	{
		if (pendingDownloads != null)
		{
			pendingDownloads.remove (fromUri);
			if (pendingDownloads.isEmpty ())
			{
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Ends tracking for one download. Example: with two downloads started the count is 2; the
	 * first finish leaves 1 and the notification stays, and the second reaches 0, saves if
	 * anything changed and removes the notification.
	 */
	private void onDownloadFinished ()
	{
		activeDownloadCount --;

		if (activeDownloadCount <= 0)
		{
			activeDownloadCount = 0;

			saveIfChanged ();

			stopForeground (true);
		}
	}

	/**
	 * Returns the text after the last '/', or after the last '\' when there is no '/'. For
	 * example, "/data/c/song.mp3" gives "song.mp3". A string with neither separator comes back
	 * whole, and null gives "".
	 */
	private static String getFileName (String filePath)
	{
		if (filePath == null)
		{
			return "";
		}

		int pos = filePath.lastIndexOf ('/');
		if (pos < 0)
		{
			pos = filePath.lastIndexOf ('\\');
		}
		if (pos >= 0)
		{
			filePath = filePath.substring (pos + 1);
		}

		return filePath;
	}

	/**
	 * Always saves the active map, even when filename names another file; startSaver then
	 * registers the active map under that name as well.
	 */
	private void saveFile (String filename)
	{
		startSaver (filename, cacheMap);
	}

	/**
	 * Creates the set on first use; adding a URI already present leaves it unchanged.
	 */
	private void addPendingDownload (String fromUri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads =
					new ArraySet<String> ();
		}
		pendingDownloads.add (fromUri);
	}

	/**
	 * Starts AudioCacheLoader with a plain startService unless that same name is already loading.
	 * A queued request for this name is cleared, because this start covers it.
	 */
	final void loadFile (String filename)
	{
		if (filename != null && filename.length () > 0)
		{
			if (!filename.equals (loadingFileName))
			{
				Intent intent =
						new Intent (this, AudioCacheLoader.class);
				intent.putExtra ("com.mivorio.dev377547.app795739.extra.FILENAME",
						filename);
				loadingFileName = filename;
				startService (intent);

				if (filename.equals (queuedFileName))
				{
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * Handles saver results, but only for the name in savingFileName; results for other names are
	 * ignored. Every matching outcome frees savingFileName for the next save and then starts any
	 * queued load. Only SAVED moves lastSaveTime.
	 */
	public class AudioCacheSaverReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			if ("com.mivorio.dev377547.app795739.AudioCacheSaver.broadcast.SAVED".equals (action))
			{
				String filename = intent.getStringExtra (
						"com.mivorio.dev377547.app795739.extra.FILENAME");

				if (filename != null &&
						filename.equals (savingFileName))
				{
					lastSaveTime =
							System.currentTimeMillis ();
					broadcastSaved (filename);
					savingFileName = "";

					if (queuedFileName != null &&
							queuedFileName.length () > 0)
					{
						loadFile (queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev377547.app795739.AudioCacheSaver.broadcast.CANCELLED".equals (action))
			{
				String filename = intent.getStringExtra (
						"com.mivorio.dev377547.app795739.extra.FILENAME");

				if (filename != null &&
						filename.equals (savingFileName))
				{
					broadcastCancelled (filename);
					savingFileName = "";

					if (queuedFileName != null &&
							queuedFileName.length () > 0)
					{
						loadFile (queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev377547.app795739.AudioCacheSaver.broadcast.ERROR".equals (action))
			{
				String filename = intent.getStringExtra (
						"com.mivorio.dev377547.app795739.extra.FILENAME");

				if (filename != null &&
						filename.equals (savingFileName))
				{
					broadcastError ();
					savingFileName = "";

					if (queuedFileName != null &&
							queuedFileName.length () > 0)
					{
						loadFile (queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results of two kinds. Loads flagged MERGE_AND_DELETE come from preload and
	 * fold another file into the active map. Plain loads come from loadFile and fill the active
	 * file's map.
	 */
	public class AudioCacheLoaderReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			if ("com.mivorio.dev377547.app795739.AudioCacheLoader.broadcast.LOADED".equals (action))
			{
				String filename = intent.getStringExtra (
						"com.mivorio.dev377547.app795739.extra.FILENAME");

				if (filename != null && filename.length () > 0)
				{
					boolean merge = intent.getBooleanExtra (
							"com.mivorio.dev377547.app795739.extra.MERGE_AND_DELETE",
							false);

					if (merge)
					{
						// The merge only counts as a change, and is only announced as LOADED, when
						// mergeAndDelete accepted the name.
						if (mergeAndDelete (filename))
						{
							lastChangeTime =
									System.currentTimeMillis ();
							broadcastLoaded (filename);
						}
					}
					else
					{
						// A plain load is applied only if its file is still the active one;
						// results for a file already switched away from are ignored.
						if (filename.equals (currentFileName))
						{
							// With the map now registered, switchCacheMap adopts it and passes it
							// the map that was active while the load ran, to merge.
							switchCacheMap (filename, true);

							if (filename.equals (
									queuedFileName))
							{
								queuedFileName = "";
							}

							// Stamping a change makes the merged result count as unsaved, so the
							// next saveIfChanged writes it.
							lastChangeTime =
									System.currentTimeMillis ();

							broadcastLoaded (filename);

							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.mivorio.dev377547.app795739.AudioCacheLoader.broadcast.CANCELLED".equals (
					action))
			{
				String filename = intent.getStringExtra (
						"com.mivorio.dev377547.app795739.extra.FILENAME");

				if (filename != null &&
						filename.equals (loadingFileName))
				{
					broadcastCancelled (filename);
					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev377547.app795739.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
					.equals (action))
			{
				String filename = intent.getStringExtra (
						"com.mivorio.dev377547.app795739.extra.FILENAME");

				// For a missing merge source, the name is flagged so preload won't retry; a
				// missing plain load is reported as an error.
				boolean merge = intent.getBooleanExtra (
						"com.mivorio.dev377547.app795739.extra.MERGE_AND_DELETE",
						false);

				if (merge)
				{
					markNotFound (AudioCacheService.this,
							filename);
				}
				else if (filename != null &&
						filename.equals (loadingFileName))
				{
					broadcastError ();
					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev377547.app795739.AudioCacheLoader.broadcast.ERROR".equals (action))
			{
				String filename = intent.getStringExtra (
						"com.mivorio.dev377547.app795739.extra.FILENAME");

				boolean merge = intent.getBooleanExtra (
						"com.mivorio.dev377547.app795739.extra.MERGE_AND_DELETE",
						false);

				// Errors from merge loads are dropped without any broadcast.
				if (!merge &&
						filename != null &&
						filename.equals (loadingFileName))
				{
					broadcastError ();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which records downloads for cache files other than
	 * the active one. SAVED fires the autoplay intent if one was requested and broadcasts
	 * DOWNLOADED. For keys this service still tracks, SAVED, CANCELLED and ERROR also end
	 * foreground tracking.
	 */
	public class AudioCacheUpdaterReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();
			if ("com.mivorio.dev377547.app795739.AudioCacheUpdater.broadcast.SAVED".equals (action))
			{
				String key = intent.getStringExtra (
						"com.mivorio.dev377547.app795739.extra.KEY");
				if (key != null && key.length () > 0)
				{
					String filePath = intent.getStringExtra (
							"com.mivorio.dev377547.app795739.extra.PATH");

					boolean autoplay =
							intent.getBooleanExtra (
									"com.mivorio.dev377547.app795739.extra.AUTOPLAY",
									false);

					if (autoplay)
					{
						PendingIntent pi =
								intent.getParcelableExtra (
										"com.mivorio.dev377547.app795739.extra.AUTOPLAY_INTENT");
						if (pi != null)
						{
							try
							{
								// send throws CanceledException when the PendingIntent's owner has
								// cancelled it, and that case is ignored.
								pi.send ();
							}
							catch (PendingIntent
									.CanceledException e)
							{
								// ignore
							}
						}
					}

					if (isPending (key))
					{
						removePendingDownload (key);

						broadcastDownloaded (key, filePath);

						onDownloadFinished ();
					}
					else
					{
						broadcastDownloaded (key, filePath);
					}
				}
			}
			else if ("com.mivorio.dev377547.app795739.AudioCacheUpdater.broadcast.CANCELLED"
					.equals (action))
			{
				String key = intent.getStringExtra (
						"com.mivorio.dev377547.app795739.extra.KEY");
				if (key != null && key.length () > 0)
				{
					if (isPending (key))
					{
						removePendingDownload (key);

						onDownloadFinished ();
					}
				}
			}
			else if ("com.mivorio.dev377547.app795739.AudioCacheUpdater.broadcast.ERROR".equals (
					action))
			{
				String key = intent.getStringExtra (
						"com.mivorio.dev377547.app795739.extra.KEY");
				if (key != null && key.length () > 0)
				{
					if (isPending (key))
					{
						removePendingDownload (key);

						onDownloadFinished ();
					}
				}
			}
		}
	}

	/**
	 * Every downloader broadcast names the cache file its download was started for. isCurrentCache
	 * is true when that is the active file, and each branch also applies to the active map when
	 * the map already holds the URI.
	 */
	public class FileDownloaderReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();
			String filename = intent.getStringExtra (
					"com.mivorio.dev377547.app795739.extra.AUDIO_CACHE_FILENAME");

			boolean isCurrentCache = filename != null &&
					filename.equals (currentFileName);

			if ("com.mivorio.dev377547.app795739.FileDownloader.broadcast.DOWNLOADING".equals (action))
			{
				String fromUri = intent.getStringExtra (
						"com.mivorio.dev377547.app795739.extra.FROM_URI");

				if (fromUri != null &&
						fromUri.length () > 0)
				{
					// Marks the item as downloading, tracks it as pending even if download() did
					// not start it, and re-broadcasts with the destination path.
					if (isCurrentCache ||
							cacheMap.contains (fromUri))
					{
						String toPath =
								intent.getStringExtra (
										"com.mivorio.dev377547.app795739.extra.TO_PATH");

						cacheMap.setStatus (fromUri,
								CacheState.DOWNLOADING);

						addPendingDownload (fromUri);

						broadcastDownloading (fromUri,
								toPath);
					}
				}
			}

			// This is a plain if rather than else-if, but the action strings differ, so at most
			// one of these branches runs.
			if ("com.mivorio.dev377547.app795739.FileDownloader.broadcast.DOWNLOADED".equals (action))
			{
				String fromUri = intent.getStringExtra (
						"com.mivorio.dev377547.app795739.extra.FROM_URI");

				if (fromUri != null &&
						fromUri.length () > 0)
				{
					if (isCurrentCache ||
							cacheMap.contains (fromUri))
					{
						String toPath =
								intent.getStringExtra (
										"com.mivorio.dev377547.app795739.extra.TO_PATH");

						// Records the file as present and the item as downloaded in the active
						// map.
						cacheMap.setCached (fromUri, true);
						cacheMap.setStatus (fromUri,
								CacheState.DOWNLOADED);

						boolean autoplay =
								intent.getBooleanExtra (
										"com.mivorio.dev377547.app795739.extra.AUTOPLAY",
										false);

						if (autoplay)
						{
							PendingIntent pi =
									intent.getParcelableExtra (
											"com.mivorio.dev377547.app795739.extra.AUTOPLAY_INTENT");
							if (pi != null)
							{
								try
								{
									pi.send ();
								}
								catch (PendingIntent
										.CanceledException
										e)
								{
									// ignore
								}
							}
						}

						// Whether tracking ends must be read before removePendingDownload runs,
						// because isPending is false afterwards.
						boolean onDownloadFinished =
								isCurrentCache ||
										isPending (
												fromUri);

						removePendingDownload (fromUri);

						broadcastDownloaded (fromUri,
								toPath);

						if (onDownloadFinished)
						{
							onDownloadFinished ();
						}
					}
					else if (isPending (fromUri))
					{
						removePendingDownload (fromUri);

						onDownloadFinished ();
					}

					// A download for another cache file is recorded
					// in that file by the updater service

					if (!isCurrentCache)
					{
						String toPath =
								intent.getStringExtra (
										"com.mivorio.dev377547.app795739.extra.TO_PATH");

						// startUpdater ignores a null or empty cache file name, so downloads
						// broadcast without one are not recorded anywhere else.
						startUpdater (filename, fromUri, toPath,
								intent);
					}
				}
			}
			else if ("com.mivorio.dev377547.app795739.FileDownloader.broadcast.PROGRESS".equals (action))
			{
				String fromUri = intent.getStringExtra (
						"com.mivorio.dev377547.app795739.extra.FROM_URI");
				if (fromUri != null &&
						fromUri.length () > 0)
				{
					if (isCurrentCache ||
							cacheMap.contains (fromUri))
					{
						// Missing byte counts default to 0, and both counts are narrowed to int
						// for setProgress.
						long progress =
								intent.getLongExtra (
										"com.mivorio.dev377547.app795739.extra.PROGRESS_BYTES",
										0);
						long total = intent.getLongExtra (
								"com.mivorio.dev377547.app795739.extra.TOTAL_BYTES",
								0);
						String toPath =
								intent.getStringExtra (
										"com.mivorio.dev377547.app795739.extra.TO_PATH");

						// The notification text is the last path segment of the destination; for
						// example, ".../cache/track7.mp3" shows "track7.mp3".
						String title = "";
						if (toPath != null)
						{
							title = getFileName (toPath);
						}

						Notification n =
								getNotificationBuilder ()
										.setContentText (
												title)
										.setProgress (
												(int) total,
												(int) progress,
												false)
										.build ();

						// This uses the same id as startForeground, so the foreground notification
						// itself is updated rather than a second one shown.
						notificationManager.notify (
								R.id
										.audio_download_notification,
								n);
					}
				}
			}
			else if ("com.mivorio.dev377547.app795739.FileDownloader.broadcast.CANCELLED".equals (action))
			{
				String fromUri = intent.getStringExtra (
						"com.mivorio.dev377547.app795739.extra.FROM_URI");
				if (fromUri != null &&
						fromUri.length () > 0)
				{
					if (isCurrentCache ||
							cacheMap.contains (fromUri))
					{
						// The item is marked cancelled. Tracking ends when the download targets
						// the active file or is still pending here.
						cacheMap.setStatus (fromUri,
								CacheState.CANCELLED);
						if (isCurrentCache ||
								isPending (fromUri))
						{
							removePendingDownload (
									fromUri);

							onDownloadFinished ();
						}
					}
					else if (isPending (fromUri))
					{
						removePendingDownload (fromUri);

						onDownloadFinished ();
					}
				}
			}
			else if ("com.mivorio.dev377547.app795739.FileDownloader.broadcast.ERROR".equals (
					action))
			{
				String fromUri = intent.getStringExtra (
						"com.mivorio.dev377547.app795739.extra.FROM_URI");
				if (fromUri != null &&
						fromUri.length () > 0)
				{
					if (isCurrentCache ||
							cacheMap.contains (fromUri))
					{
						cacheMap.setStatus (fromUri,
								CacheState.ERROR);

						// A non-empty ERROR_MESSAGE is forwarded with the URI; otherwise a generic
						// ERROR is sent.
						String message =
								intent.getStringExtra (
										"com.mivorio.dev377547.app795739.extra.ERROR_MESSAGE");

						if (message != null &&
								message.length () > 0)
						{
							broadcastErrorMessage (fromUri, message);
						}
						else
						{
							broadcastError ();
						}

						if (isCurrentCache ||
								isPending (fromUri))
						{
							removePendingDownload (
									fromUri);

							onDownloadFinished ();
						}
					}
					else if (isPending (fromUri))
					{
						removePendingDownload (fromUri);

						onDownloadFinished ();
					}
				}
			}
		}
	}

	/**
	 * Each bind gets a new binder wrapping this service. Because onUnbind returns true, later
	 * binds get onRebind.
	 */
	@Override
	public IBinder onBind (Intent arg0)
	{
		return new ServiceBinder<> (this);
	}

	/**
	 * Sets up the broadcast manager, the notification channel and the active map's status
	 * listener, then registers the four receivers. Each receiver is registered only if its field
	 * is null, which onDestroy restores.
	 */
	@Override
	public void onCreate ()
	{
		super.onCreate ();

		localBroadcastManager =
				LocalBroadcastManager
						.getInstance (this);

		notificationManager =
				(NotificationManager) getSystemService (
						Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >=
				Build.VERSION_CODES
						.O)
		{
			CharSequence name =
					getString (
							R.string
									.audio_manager_notification_channel);
			NotificationChannel channel =
					new NotificationChannel (CHANNEL_ID,
							name,
							NotificationManager
									.IMPORTANCE_LOW);
			channel.setLockscreenVisibility (
					Notification
							.VISIBILITY_SECRET);
			channel.setShowBadge (false);
			channel.enableLights (false);
			channel.enableVibration (false);

			notificationManager.createNotificationChannel (
					channel);
		}

		// cacheMap is null after onDestroy, or may be the shared EMPTY map; either way it is
		// replaced with a fresh default map.
		if (cacheMap == null ||
				cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap =
					new AudioCacheMap (getDefaultCacheSize (),
							deleteCallback);
		}
		cacheMap.statusListener = saveListener;

		if (downloaderReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter (
							"com.mivorio.dev377547.app795739.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction (
					"com.mivorio.dev377547.app795739.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction (
					"com.mivorio.dev377547.app795739.FileDownloader.broadcast.PROGRESS");
			filter.addAction (
					"com.mivorio.dev377547.app795739.FileDownloader.broadcast.CANCELLED");
			filter.addAction (
					"com.mivorio.dev377547.app795739.FileDownloader.broadcast.ERROR");
			filter.addCategory (
					Intent.CATEGORY_DEFAULT);
			downloaderReceiver =
					new FileDownloaderReceiver ();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver (
						downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter (
					"com.mivorio.dev377547.app795739.AudioCacheSaver.broadcast.SAVED");
			filter.addAction (
					"com.mivorio.dev377547.app795739.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction (
					"com.mivorio.dev377547.app795739.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			saverReceiver =
					new AudioCacheSaverReceiver ();
			if (saverReceiver != null)
			{
				localBroadcastManager
						.registerReceiver (saverReceiver, filter);
				// A new saver receiver starts with no save in flight, so the next startSaver call
				// is not blocked.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter (
					"com.mivorio.dev377547.app795739.AudioCacheLoader.broadcast.LOADED");
			filter.addAction (
					"com.mivorio.dev377547.app795739.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction (
					"com.mivorio.dev377547.app795739.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction (
					"com.mivorio.dev377547.app795739.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			loaderReceiver =
					new AudioCacheLoaderReceiver ();
			if (loaderReceiver != null)
			{
				localBroadcastManager
						.registerReceiver (loaderReceiver, filter);
				// Likewise, a new loader receiver clears any stale loading name.
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter (
					"com.mivorio.dev377547.app795739.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction (
					"com.mivorio.dev377547.app795739.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction (
					"com.mivorio.dev377547.app795739.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			updaterReceiver =
					new AudioCacheUpdaterReceiver ();
			if (updaterReceiver != null)
			{
				localBroadcastManager
						.registerReceiver (updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered first, so the saver result for the save started below reaches no
	 * receiver of this instance. The map is then detached from this service's callbacks and
	 * dropped, but it stays in the static registry under its name.
	 */
	@Override
	public void onDestroy ()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged ();

		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}

		cacheMap = null;

		super.onDestroy ();
	}

	/**
	 * Capacity passed to every new AudioCacheMap.
	 */
	static int getDefaultCacheSize ()
	{
		return 1024;
	}

	@Override
	public void onLowMemory ()
	{
		super.onLowMemory ();
	}

	/**
	 * Dispatches on the intent action and returns START_NOT_STICKY. Under that mode the system
	 * does not restart the service with a null intent, so the intent and its action are read
	 * without null checks. START and SET_ITEM only keep the service started.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags,
			int startId)
	{
		String action = intent.getAction ();
		if (action.equals ("com.mivorio.dev377547.app795739.AudioCache.action.START"))
		{
		}
		else if (action.equals ("com.mivorio.dev377547.app795739.AudioCache.action.SAVE_CACHE"))
		{
			String filename =
					intent.getStringExtra ("com.mivorio.dev377547.app795739.extra.FILENAME");
			// An empty name falls back to the current file. If both are empty, startSaver ignores
			// the request.
			if ((filename == null || filename.length () == 0) &&
					currentFileName != null &&
					currentFileName.length () > 0)
			{
				filename = currentFileName;
			}

			boolean onlyIfChanged = intent.getBooleanExtra (
					"com.mivorio.dev377547.app795739.extra.ONLY_IF_CHANGED", false);

			// ONLY_IF_CHANGED skips the save when nothing changed since the last SAVED.
			if (!onlyIfChanged || hasChangedSinceSave ())
			{
				saveFile (filename);
			}
		}
		else if (action.equals ("com.mivorio.dev377547.app795739.AudioCache.action.LOAD_CACHE"))
		{
			String filename =
					intent.getStringExtra ("com.mivorio.dev377547.app795739.extra.FILENAME");
			// Same fallback as for saving; loadFile ignores an empty name.
			if ((filename == null || filename.length () == 0) &&
					currentFileName != null &&
					currentFileName.length () > 0)
			{
				filename = currentFileName;
			}

			loadFile (filename);
		}
		else if (action.equals ("com.mivorio.dev377547.app795739.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals ("com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD"))
		{
			String fromUri =
					intent.getStringExtra ("com.mivorio.dev377547.app795739.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra (
					"com.mivorio.dev377547.app795739.extra.OVERWRITE", false);
			boolean autoplay =
					intent.getBooleanExtra ("com.mivorio.dev377547.app795739.extra.AUTOPLAY",
							false);

			PendingIntent autoplayIntent =
					intent.getParcelableExtra (
							"com.mivorio.dev377547.app795739.extra.AUTOPLAY_INTENT");

			download (fromUri, overwrite, autoplay,
					autoplayIntent);
		}
		else if (action.equals ("com.mivorio.dev377547.app795739.AudioCache.action.DELETE"))
		{
			String fromUri =
					intent.getStringExtra ("com.mivorio.dev377547.app795739.extra.FROM_URI");

			deleteItem (fromUri);
		}

		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind (Intent intent)
	{
		return true;
	}

	@Override
	public void onTaskRemoved (Intent rootIntent)
	{
		super.onTaskRemoved (rootIntent);
	}

	/**
	 * Read-only queries on the active map. After onDestroy they return "", false or an empty item.
	 */
	public final String getItemName (String key)
	{
		return cacheMap != null ?
				cacheMap.getItemName (key) :
				"";
	}

	public final String getFilePath (String key)
	{
		return cacheMap != null ?
				cacheMap.getFilePath (key) :
				"";
	}

	public final boolean isCached (String key)
	{
		return cacheMap != null ?
				cacheMap.isCached (key) :
				false;
	}

	public final boolean containsItem (String key)
	{
		return cacheMap != null ?
				cacheMap.contains (key) :
				false;
	}

	public final CacheItem getItem (String key)
	{
		return cacheMap != null ?
				cacheMap.getItem (key) :
				CacheItem.empty ();
	}

	/**
	 * Returns false when the cache is off, the key is empty or the item is not cached. A cached
	 * item returns true whatever happens to its file. An existing file is deleted in the
	 * background, and the callback resets the item to READY and uncached. A file already gone is
	 * reset at once, with no DELETED broadcast.
	 */
	public final boolean deleteItem (final String key)
	{
		if (cacheMap == null || key == null ||
				key.length () <= 0 || !CacheSettings.isCacheEnabled ())
		{
			return false;
		}

		if (cacheMap.isCached (key))
		{
			final String filePath = cacheMap.getFilePath (key);

			if (filePath != null && filePath.length () > 0)
			{
				File file = new File (filePath);

				if (file.exists ())
				{
					AsyncFileDeleter deleter =
							new AsyncFileDeleter (
									new AsyncFileDeleter
											.DeleteResultListener ()
									{
										@Override
										public void onDeleteResult (
												boolean status)
										{
											if (status)
											{
												cacheMap.setCached (
														key,
														false);
												cacheMap.setStatus (
														key,
														CacheState
																.READY);

												broadcastDeleted (
														key,
														filePath);
											}
											else
											{
												broadcastErrorMessage (
														key,
														getString (
																R.string
																		.unable_to_delete_file,
																filePath));
											}
										}
									});
					deleter.execute (filePath);
				}
				else
				{
					cacheMap.setCached (key, false);
					cacheMap.setStatus (key,
							CacheState.READY);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Starts a download without overwrite or autoplay.
	 */
	public final boolean downloadQuietly (String fromUri)
	{
		return download (fromUri, false, false,
				null);
	}

	/**
	 * A URI already pending returns true without a second request. A cached item whose file still
	 * exists is set READY and announced as ALREADY_IN_CACHE. Otherwise, with the cache enabled, it
	 * raises the foreground count, queues the item, creates the cache directory and starts
	 * FileDownloader.
	 */
	public final boolean download (String fromUri,
			boolean overwrite, boolean autoplay,
			PendingIntent autoplayPending)
	{
		if (isPending (fromUri))
		{
			return true;
		}

		if (cacheMap == null || fromUri == null ||
				fromUri.length () <= 0)
		{
			return false;
		}

		// A cached flag whose file has vanished falls through to a fresh download.
		if (!overwrite && cacheMap.isCached (fromUri))
		{
			String cachePath = cacheMap.getFilePath (fromUri);
			File cacheFile = new File (cachePath);
			if (cacheFile.exists ())
			{
				cacheMap.setStatus (fromUri,
						CacheState.READY);

				broadcastAlreadyInCache (fromUri,
						cachePath);

				return true;
			}
		}

		// This check comes after the cache lookup, so with the cache turned off, items already on
		// disk are still reported as cached.
		if (!CacheSettings.isCacheEnabled ())
		{
			return false;
		}

		// The foreground notification and the count go up only for a download that is started, so
		// each is matched by one onDownloadFinished call.
		startForegroundNotification (
				getNotificationBuilder ()
						.setContentText ("")
						.build ());

		cacheMap.setStatus (fromUri, CacheState.QUEUED);

		File dir = new File (cacheMap.getDirectoryPath ());
		dir.mkdirs ();
		// The generated name is stored first, so getFilePath returns the full destination used as
		// TO_PATH.
		String rootFilePath = cacheMap.generateFileName (fromUri);
		cacheMap.setFileName (fromUri, rootFilePath);

		Intent intent = new Intent (this, FileDownloader.class);
		intent.putExtra ("com.mivorio.dev377547.app795739.extra.FROM_URI",
				fromUri);

		intent.putExtra ("com.mivorio.dev377547.app795739.extra.TO_PATH",
				cacheMap.getFilePath (fromUri));

		intent.putExtra ("com.mivorio.dev377547.app795739.extra.ACCEPT_HEADER",
				"audio/*");

		intent.putExtra ("com.mivorio.dev377547.app795739.extra.AUTOPLAY",
				autoplay);

		// Tagging the request with the current file lets the downloader receiver tell whether
		// later broadcasts target the active map.
		intent.putExtra (
				"com.mivorio.dev377547.app795739.extra.AUDIO_CACHE_FILENAME",
				currentFileName);

		intent.putExtra ("com.mivorio.dev377547.app795739.extra.TIMESTAMP",
				System.currentTimeMillis ());

		if (autoplayPending != null)
		{
			intent.putExtra ("com.mivorio.dev377547.app795739.extra.AUTOPLAY_INTENT",
					autoplayPending);
		}

		intent.putExtra ("com.mivorio.dev377547.app795739.extra.OVERWRITE",
				false);

		// Responses of type text/html are listed as unacceptable for this download.
		ArrayList<String> mimeTypes =
				new ArrayList<String> ();
		mimeTypes.add ("text/html");

		intent.putStringArrayListExtra (
				"com.mivorio.dev377547.app795739.extra.UNACCEPTABLE_MIME_TYPES",
				mimeTypes);

		startService (intent);

		// The URI is marked pending only after the request has gone out, and the isPending check
		// at the top relies on this mark.
		addPendingDownload (fromUri);

		return true;
	}

	/**
	 * Asks the loader to fold another cache file into the active map, using MERGE_AND_DELETE mode.
	 * Names marked not found and the current name are skipped. filename must not be null.
	 */
	public final void preload (String filename)
	{
		if (filename.length () > 0)
		{
			if (!isMarkedNotFound (this, filename))
			{
				if (!filename.equals (currentFileName))
				{
					Intent intent =
							new Intent (this,
									AudioCacheLoader
											.class);
					intent.putExtra (
							"com.mivorio.dev377547.app795739.extra.FILENAME",
							filename);
					intent.putExtra (
							"com.mivorio.dev377547.app795739.extra.MERGE_AND_DELETE",
							true);
					startService (intent);
				}
			}
		}
	}

	/**
	 * Switching to the current name does nothing. The first file chosen takes over the default map
	 * through a merge. A later switch saves the current file first and then switches without
	 * merging. For example, "" to "a" merges, then "a" to "b" saves "a". With no map, as after
	 * onDestroy, it just switches.
	 */
	public final void setCurrentFile (String filename)
	{
		if (filename.length () > 0)
		{
			if (cacheMap != null)
			{
				if (filename.equals (currentFileName))
				{
					return;
				}

				if (currentFileName == null ||
						currentFileName.length () <= 0)
				{
					switchCacheMap (filename, true);
					return;
				}

				saveCurrent ();
			}

			switchCacheMap (filename, false);
		}
	}

	/**
	 * These item setters apply to the active map and do nothing once it is null.
	 */
	public final void setItemProgress (String key, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress (key, progress);
		}
	}

	public final void setItemFlag (String key, boolean flag)
	{
		if (cacheMap != null)
		{
			cacheMap.setCached (key, flag);
		}
	}

	public final void setItemStatus (String key, CacheState status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus (key, status);
		}
	}

	public final void setItemProgressWithStatus (String key,
			int progress, CacheState status)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgressAndStatus (key, progress, status);
		}
	}

	/**
	 * Only queued or downloading items get a CANCEL request to FileDownloader, tagged with the
	 * current file. Pending state is undone when the downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload (String fromUri)
	{
		if (cacheMap != null &&
				fromUri != null &&
				fromUri.length () > 0)
		{
			CacheState status = cacheMap.getStatus (fromUri);

			if (status == CacheState.QUEUED ||
					status == CacheState.DOWNLOADING)
			{
				Intent cancel = new Intent (
						"com.mivorio.dev377547.app795739.FileDownloader.action.CANCEL",
						null,
						getApplicationContext (),
						FileDownloader.class);

				cancel.putExtra (
						"com.mivorio.dev377547.app795739.extra.FROM_URI",
						fromUri);
				cancel.putExtra (
						"com.mivorio.dev377547.app795739.extra.TIMESTAMP",
						System.currentTimeMillis ());
				cancel.putExtra (
						"com.mivorio.dev377547.app795739.extra.AUDIO_CACHE_FILENAME",
						currentFileName);
				startService (cancel);
			}
		}
	}

	public final String getCurrentPath ()
	{
		return cacheMap != null ?
				cacheMap.getDirectoryPath () :
				"";
	}

	/**
	 * True only for a non-null URI that is currently tracked.
	 */
	final boolean isPending (String fromUri)
	{
		return pendingDownloads != null &&
				fromUri != null &&
				pendingDownloads.contains (fromUri);
	}

	final void broadcastDownloaded (String fromUri, String toFile)
	{
		Intent intent = new Intent ();
		intent.setAction ("com.mivorio.dev377547.app795739.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.mivorio.dev377547.app795739.extra.FROM_URI", fromUri);
		intent.putExtra ("com.mivorio.dev377547.app795739.extra.TO_PATH", toFile);
		localBroadcastManager.sendBroadcast (intent);
	}

	final void broadcastDeleted (String fromUri, String toFile)
	{
		Intent intent = new Intent ();
		intent.setAction ("com.mivorio.dev377547.app795739.AudioCache.broadcast.DELETED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.mivorio.dev377547.app795739.extra.FROM_URI", fromUri);
		intent.putExtra ("com.mivorio.dev377547.app795739.extra.TO_PATH", toFile);
		localBroadcastManager.sendBroadcast (intent);
	}

	final void broadcastLoaded (String filename)
	{
		Intent intent = new Intent ();
		intent.setAction ("com.mivorio.dev377547.app795739.AudioCache.broadcast.LOADED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.mivorio.dev377547.app795739.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast (intent);
	}

	void broadcastSaved (String filename)
	{
		Intent intent = new Intent ();
		intent.setAction ("com.mivorio.dev377547.app795739.AudioCache.broadcast.SAVED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.mivorio.dev377547.app795739.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast (intent);
	}

	/**
	 * Uses the same ERROR action as broadcastErrorMessage; this generic form carries an empty FILE
	 * and no ERROR_MESSAGE.
	 */
	final void broadcastError ()
	{
		Intent intent = new Intent ();
		intent.setAction ("com.mivorio.dev377547.app795739.AudioCache.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.mivorio.dev377547.app795739.extra.FILE", "");
		localBroadcastManager.sendBroadcast (intent);
	}

	/**
	 * status must not be null, because its enum name is sent as the STATUS extra.
	 */
	void broadcastStatusChange (String key, CacheState status)
	{
		Intent intent = new Intent ();
		intent.setAction ("com.mivorio.dev377547.app795739.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.mivorio.dev377547.app795739.extra.STATUS", status.name ());
		intent.putExtra ("com.mivorio.dev377547.app795739.extra.FILE", key);
		localBroadcastManager.sendBroadcast (intent);
	}

	final void broadcastErrorMessage (String key, String message)
	{
		Intent intent = new Intent ();
		intent.setAction ("com.mivorio.dev377547.app795739.AudioCache.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.mivorio.dev377547.app795739.extra.ERROR_MESSAGE", message);
		intent.putExtra ("com.mivorio.dev377547.app795739.extra.FILE", key);
		localBroadcastManager.sendBroadcast (intent);
	}

	final void broadcastCancelled (String filename)
	{
		Intent intent = new Intent ();
		intent.setAction ("com.mivorio.dev377547.app795739.AudioCache.broadcast.CANCELLED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.mivorio.dev377547.app795739.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast (intent);
	}

	void broadcastDownloading (String fromUri, String toFile)
	{
		Intent intent = new Intent ();
		intent.setAction ("com.mivorio.dev377547.app795739.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory (Intent.CATEGORY_DEFAULT);

		intent.putExtra ("com.mivorio.dev377547.app795739.extra.FROM_URI", fromUri);
		intent.putExtra ("com.mivorio.dev377547.app795739.extra.TO_PATH", toFile);

		localBroadcastManager.sendBroadcast (intent);
	}

}
