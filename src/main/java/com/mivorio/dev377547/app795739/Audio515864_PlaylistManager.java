/*
 * A background IntentService that loads, expands and saves a Playlist one request at a time on its
 * worker thread. Each stage is recorded as a PlaylistStatus in private SharedPreferences, and each
 * outcome goes out as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a
 * file through Playlist.PlaylistLoader and checks its age, EXPAND builds a fuller playlist from
 * four string-array resources through Playlist.PlaylistExpander, and SAVE writes the current
 * playlist. The static currentPlaylist is set by a successful load or expand and read by EXPAND
 * and SAVE, so those need a prior LOAD or setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand, so it reaches a request already running.
 */
package com.mivorio.dev377547.app795739;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio515864_PlaylistManager extends IntentService
{
	/**
	 * SharedPreferences file holding the last status under the key "STATUS"; readStatus lets other
	 * components read it without talking to the service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev377547.app795739.Audio515864.PlaylistManager";

	/**
	 * Request actions are dispatched in onHandleIntent, except CANCEL, whose work is done in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev377547.app795739.Audio515864.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev377547.app795739.Audio515864.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev377547.app795739.Audio515864.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev377547.app795739.Audio515864.PlaylistManager.action.CANCEL";

	/**
	 * Result actions, all sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String ACTION_LOADED = "com.mivorio.dev377547.app795739.Audio515864.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_NOT_LOADED = "com.mivorio.dev377547.app795739.Audio515864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_SAVED = "com.mivorio.dev377547.app795739.Audio515864.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_EXPANDED = "com.mivorio.dev377547.app795739.Audio515864.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.mivorio.dev377547.app795739.Audio515864.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions, so a receiver matching getActionPrefix
	 * matches actions but not these keys.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 hours (24 × 60 × 60 × 1000 ms), used only when a LOAD intent lacks the max-age extra;
	 * createLoadIntent always supplies 0 instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * loader and expander are volatile because onStartCommand and onDestroy run on the main thread
	 * and cancel them while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with callers
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by CANCEL; nothing in this class clears it, so it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;


	public Audio515864_PlaylistManager() {
		super("Audio515864_PlaylistManager");
	}

	// Builds a load request that accepts a cached playlist of any age.
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 fails the maxAge > 0 test in loadPlaylist, so the staleness check is
		// skipped and the file is read however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio515864_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	/**
	 * Shared prefix of every request and result action, letting receivers recognise this service's
	 * intents.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev377547.app795739.Audio515864.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast method uses this manager; onCreate runs before any intent is handled, so
		// it is set in time.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During SAVING the loader is left alone so an in-progress write is not cut short;
		// otherwise a pending or running loader is marked cancelled, and a live expander is
		// cancelled in every status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is recorded before validation, so an empty filename still leaves
				// ERROR_LOADING, not a stale earlier status.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading because CANCEL can mark the loader cancelled mid-read; if
				// not cancelled, a null playlist is reported with the status loadPlaylist left,
				// such as STALE, NOT_FOUND or ERROR_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
					broadcastPlaylistLoaded(playlist, filename);
				else
					broadcastPlaylistNotLoaded(filename, status);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist
				// partway through the expansion.
				final Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String filename = null;
				String playlistId = null;
				if (unexpandedPlaylist != null)
					playlistId = unexpandedPlaylist.id;
				Playlist expandedPlaylist = null;
				// Each resource id defaults to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for an id it cannot find, so callers must supply all
				// four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test when the flag is true, and savePlaylist then
				// rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				}
				else if (unexpandedPlaylist != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// The expander copies source, owner class name, shuffle mode and repeat
						// mode from the unexpanded playlist so the expanded one keeps those
						// settings.
						expander = new Playlist.PlaylistExpander(this, unexpandedPlaylist.id, unexpandedPlaylist.folder);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.source = unexpandedPlaylist.source;
							expander.ownerClassName = unexpandedPlaylist.ownerClassName;
							expander.shuffleMode = unexpandedPlaylist.shuffleMode;
							expander.repeatMode = unexpandedPlaylist.repeatMode;

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// CANCEL may cancel the expander while expand runs; that case is reported as
				// cancelled even if a playlist was built.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told with the unexpanded playlist, and the broadcast that
					// follows replaces currentPlaylist with the expanded one.
					AudioService.onPlaylistExpanded(unexpandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);

					// Saving comes after the broadcast, so currentPlaylist already holds the
					// expanded playlist when it is written.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever currentPlaylist holds; if nothing has been loaded it is null and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// onStartCommand runs on the main thread before the intent is queued, so this flag
				// and the cancel calls reach a request the worker thread is already processing.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, which is why onHandleIntent has an
		// empty branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		// A fresh loader replaces the field on each call, so cancellation from onStartCommand
		// targets the current job.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before opening, so time spent opening the file is not counted
				// in the file's age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// A saved time in the future gives a negative age and is counted as
					// stale. With maxAge 86400000, a file saved 90000000 ms ago is stale.
					long fileAge = now - loader.savedTime;
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
						setStatus(PlaylistStatus.STALE);
					else
					{
						// Reached when the file is fresh enough or when maxAge is 0 or negative,
						// which disables the age check.
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException and is caught first so a
				// missing file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist unexpandedPlaylist, String fileName)
	{
		// A null playlist, or a null or empty name, fails before any file is touched, and is
		// reported with ERROR_SAVING and the given name.
		if (unexpandedPlaylist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is replaced by the writer, and SAVING is already set, so onDestroy
		// leaves this loader uncancelled.
		loader = new Playlist.PlaylistLoader(unexpandedPlaylist);
		if (loader != null)
		{
			try
			{
				loader.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Updates the in-memory status used by broadcasts and onDestroy, and persists it for
	 * readStatus in other components.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String fileName)
	{
		if (loadedPlaylist != null)
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist
			// sees the new playlist.
			currentPlaylist = loadedPlaylist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String fileName, PlaylistStatus status2)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name; receivers turn it back with PlaylistStatus.valueOf.
		intent.putExtra(EXTRA_STATUS, status2.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so once setStatus returns, readStatus from any
				// component sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlistExpanded)
	{
		if (playlistExpanded != null)
		{
			Intent intent = new Intent();
			intent.setAction(ACTION_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlistExpanded;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, which is why every caller sets the status before
		// broadcasting an error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * These checks read the persisted status, so they report the last recorded stage; a stage
	 * interrupted before the next setStatus stays recorded as current.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
}
