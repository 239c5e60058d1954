/*
 * Entries live in one LinkedHashMap guarded by the instance's monitor; every setter goes through
 * obtain, which runs evict only before adding a new key. write and read give the binary form that
 * AudioCacheSaver and AudioCacheLoader store, and EMPTY holds no entries and is used for its path
 * and name helpers.
 */
package com.mivorio.dev377547.app795739;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev377547.app795739.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries, keyed by the track's URI, in the order they were added. Setters
 * add an entry for an unknown key; once the map holds capacity entries, adding one first drops
 * the oldest entry whose file is not kept (or the oldest entry when all are kept), deletes its
 * file and tells deleteCallback. All methods may be called from any thread.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDelete (String key, String filePath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap (0, null);

	// The app's own folder on external storage, written without a permission from API 19 on.
	private static final String DIRECTORY =
			"Android/data/com.mivorio.dev377547.app795739/files/audio_cache";

	/**
	 * Both callbacks are volatile and read once into a local before use, so a concurrent reset to
	 * null between the check and the call cannot cause a null call.
	 */
	volatile StatusListener statusListener;

	volatile DeleteCallback deleteCallback;

	/**
	 * With capacity 0 or less, evict empties the whole map before each new key, so a setter adding
	 * a key leaves one entry.
	 */
	private final int capacity;

	private final LinkedHashMap<String,CacheItem> items =
			new LinkedHashMap<String,CacheItem> ();

	public AudioCacheMap (int capacity, DeleteCallback deleteCallback)
	{
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	/**
	 * An existing key is returned as it is, so updating an entry never evicts; every caller
	 * already holds the lock.
	 */
	private CacheItem obtain (String key)
	{
		CacheItem item = items.get (key);
		if (item == null)
		{
			evict ();
			item = new CacheItem ();
			items.put (key, item);
		}
		return item;
	}

	/**
	 * The victim is the first not-cached entry in insertion order, or the very first entry if all
	 * are cached. Its path is taken before removal because getFilePath resolves through the entry,
	 * and the callback fires only when a file existed. Example: capacity 2 holding a (cached) and
	 * b (not cached); adding c drops b, leaving a and c.
	 */
	private void evict ()
	{
		while (!items.isEmpty () && items.size () >= capacity)
		{
			String key = items.keySet ().iterator ().next ();
			for (Map.Entry<String,CacheItem> entry : items.entrySet ())
			{
				if (!entry.getValue ().cached)
				{
					key = entry.getKey ();
					break;
				}
			}

			String filePath = getFilePath (key);
			items.remove (key);

			File file = new File (filePath);
			if (file.isFile ())
			{
				boolean success = file.delete ();
				DeleteCallback callback = deleteCallback;
				if (callback != null)
				{
					callback.onDelete (key, filePath, success);
				}
			}
		}
	}

	/**
	 * Entries are copied under other's lock, then applied under this lock, so the two monitors are
	 * never held at once. Existing keys are overwritten in place; new keys are appended after
	 * evict, which may drop an entry merged earlier in the same call.
	 */
	public void merge (AudioCacheMap other)
	{
		Map<String,CacheItem> entries = new LinkedHashMap<String,CacheItem> ();
		synchronized (other)
		{
			for (Map.Entry<String,CacheItem> entry : other.items.entrySet ())
			{
				entries.put (entry.getKey (), entry.getValue ().copy ());
			}
		}

		synchronized (this)
		{
			for (Map.Entry<String,CacheItem> entry : entries.entrySet ())
			{
				if (!items.containsKey (entry.getKey ()))
				{
					evict ();
				}
				items.put (entry.getKey (), entry.getValue ());
			}
		}
	}

	public synchronized boolean contains (String key)
	{
		return items.containsKey (key);
	}

	/**
	 * Only a real change, an unknown key or a different state, reaches statusListener, which is
	 * called with the lock held; setting DOWNLOADED twice notifies once.
	 */
	public synchronized void setStatus (String key, CacheState state)
	{
		CacheItem item = items.get (key);
		if (item == null || item.state != state)
		{
			obtain (key).state = state;

			StatusListener listener = statusListener;
			if (listener != null)
			{
				listener.onStatusChanged (key, state);
			}
		}
	}

	public synchronized CacheState getStatus (String key)
	{
		CacheItem item = items.get (key);
		return item != null ? item.state : CacheState.NONE;
	}

	public synchronized void setCached (String key, boolean cached)
	{
		obtain (key).cached = cached;
	}

	public synchronized boolean isCached (String key)
	{
		CacheItem item = items.get (key);
		return item != null && item.cached;
	}

	/** A copy of the entry, or an empty item for an unknown key; never null. */
	public synchronized CacheItem getItem (String key)
	{
		CacheItem item = items.get (key);
		return item != null ? item.copy () : CacheItem.empty ();
	}

	public synchronized String getItemName (String key)
	{
		CacheItem item = items.get (key);
		return item != null ? item.fileName : "";
	}

	/**
	 * The full path of a key's file; an argument that is not a key is taken as a stored file name
	 * and resolved in the same directory. "" when there is no file name.
	 */
	public synchronized String getFilePath (String key)
	{
		CacheItem item = items.get (key);
		String fileName = item != null ? item.fileName : key;
		if (fileName == null || fileName.length () == 0)
		{
			return "";
		}
		return new File (getDirectoryPath (), fileName).getAbsolutePath ();
	}

	public String getDirectoryPath ()
	{
		return new File (Environment.getExternalStorageDirectory (),
				DIRECTORY).getAbsolutePath ();
	}

	/** The URL's own file name behind the hash of the whole URI, e.g. "5f2c81a0_track.mp3". */
	public String generateFileName (String fromUri)
	{
		return Integer.toHexString (fromUri.hashCode ()) + "_" +
				URLUtil.guessFileName (fromUri, null, null);
	}

	public synchronized void setFileName (String key, String fileName)
	{
		obtain (key).fileName = fileName;
	}

	public synchronized void setProgress (String key, int progress)
	{
		obtain (key).progress = progress;
	}

	/**
	 * Progress is stored before setStatus, so a listener that reads the entry sees it; the nested
	 * synchronized call reuses the lock already held.
	 */
	public synchronized void setProgressAndStatus (String key, int progress,
			CacheState state)
	{
		obtain (key).progress = progress;
		setStatus (key, state);
	}

	/**
	 * Layout: an int count, then per entry the key, cached flag, file name, state name and
	 * progress in insertion order, which read restores; writeUTF needs a non-null file name.
	 */
	synchronized void write (DataOutputStream out) throws IOException
	{
		out.writeInt (items.size ());
		for (Map.Entry<String,CacheItem> entry : items.entrySet ())
		{
			CacheItem item = entry.getValue ();
			out.writeUTF (entry.getKey ());
			out.writeBoolean (item.cached);
			out.writeUTF (item.fileName);
			out.writeUTF (item.state.name ());
			out.writeInt (item.progress);
		}
	}

	/**
	 * Entries are put straight into items, bypassing evict, so a file with more entries than the
	 * default size loads whole. The map has no delete callback, and a count of 0 or less gives an
	 * empty map.
	 */
	static AudioCacheMap read (DataInputStream in) throws IOException
	{
		AudioCacheMap map =
				new AudioCacheMap (AudioCacheService.getDefaultCacheSize (), null);
		for (int count = in.readInt (); count > 0; count --)
		{
			String key = in.readUTF ();
			CacheItem item = new CacheItem ();
			item.cached = in.readBoolean ();
			item.fileName = in.readUTF ();
			item.state = CacheState.valueOf (in.readUTF ());
			item.progress = in.readInt ();
			map.items.put (key, item);
		}
		return map;
	}
}
