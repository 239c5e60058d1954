package com.mivorio.dev377547.app795739;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev377547.app795739.Playlist.PlaylistExpander;
import com.mivorio.dev377547.app795739.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Performs playlist management (loading, expanding and saving) in the background.
 */
public class Audio515846_PlaylistManager extends IntentService {
	
	/**
	 * Broadcast actions and request actions share this prefix, so receivers can match either by
	 * prefix alone.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev377547.app795739.Audio515846.PlaylistManager.";
	/**
	 * Name of the preferences file that holds the last status; readStatus() reads the same file,
	 * so both must stay in step.
	 */
	private static final String STATUS_PREFS = "com.mivorio.dev377547.app795739.Audio515846.PlaylistManager";
	private static final String STATUS_PARAM = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extras use a different prefix from the actions; senders and receivers must use these
	 * constants rather than building the key from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev377547.app795739.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
	// Runtime state. The loader and expander are kept so that onDestroy() and cancel requests can stop them;
	// the status is also stored in SharedPreferences so other components can read it.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static so the loaded or expanded playlist outlives each service instance; EXPAND and SAVE
     * read it from a later intent.
     */
    private static Playlist currentPlaylist;

    // Handles broadcasts sent to registered listeners
    private LocalBroadcastManager broadcastManager;

	public Audio515846_PlaylistManager() {
		super(Audio515846_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds an intent that asks the manager to load the given playlist file. A max age of 0 means any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio515846_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// 0 disables the age check in loadPlaylist(); an intent without this extra instead gets a
		// one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Called immediately after service creation
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// This gets called when about to kill the service. So if it's running things in the background, kill them.
	@Override
	public void onDestroy() {
		// Playlist saving can't be cancelled
		if (status != PlaylistStatus.SAVING) {
			// Loading is cancelled through its state field rather than a method; a loader that has
			// already finished is left alone.
			if (loader != null  && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled even while saving, because only the loader check is skipped by
		// the SAVING test.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	// This method is called after onCreate() for intents requesting background work
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// Set the status now so the caller knows what's happening if it isn't in a handler yet
			setStatus(PlaylistStatus.LOADING);
			
			final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Default is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
			// Cancellation is checked after loading returns, so a cancelled load reports
			// CANCELLED_LOADING and never becomes the current playlist.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is published before the broadcast so receivers calling
					// getPlaylist() see the new one.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else {
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status set by loadPlaylist(), such as NOT_FOUND, STALE or
				// ERROR_LOADING, so receivers can tell why loading failed.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				
				broadcastManager.sendBroadcast(notLoadedIntent);			}

		} else if (ACTION_EXPAND.equals(action)) {
			// Set the status now so the caller knows what's happening if it isn't in a handler yet
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist masterPlaylist = currentPlaylist;
			if (masterPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured now because currentPlaylist is replaced by the expanded playlist
			// further down.
			final String playlistId = masterPlaylist.id;
			final Playlist playlist;
			// A missing resource id stays 0, and getStringArray() on 0 throws
			// Resources.NotFoundException, so callers must supply all four arrays.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test; savePlaylist() then rejects it and reports
			// ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, masterPlaylist.id);
				playlist = null;
				return;
			} else if (masterPlaylist == null) {
				playlist = null;
			} else {
				final Resources resources = getResources();
				if (resources == null) {
					playlist = null;
				} else {
					expander = new PlaylistExpander(this, masterPlaylist.id, masterPlaylist.folder);
					if (expander != null) {
						final String[] rawFilenames = resources.getStringArray(filesResId);
						final String[] rawTitles = resources.getStringArray(titlesResId);
						final String[] rawDescriptions = resources.getStringArray(descriptionsResId);
						final String[] rawTrackTypes = resources.getStringArray(typesResId);
						expander.source = masterPlaylist.source;
						expander.ownerClassName = masterPlaylist.ownerClassName;
						expander.shuffleMode = masterPlaylist.shuffleMode;
						expander.repeatMode = masterPlaylist.repeatMode;

						playlist = expander.expand(
								rawFilenames, rawTitles, rawDescriptions, rawTrackTypes).build();
					} else {
						playlist = null;
					}
				}				
			}
			
			// Checked after expanding, so a cancel during expand() reports CANCELLED_EXPANDING
			// even if a playlist came back.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the master playlist, not the expanded one that
				// becomes currentPlaylist.
				AudioService.onPlaylistExpanded(masterPlaylist);
				if (playlist != null) {
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(expandedIntent);
				}
				
				// Saving runs within this same intent, so the status passes from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(playlist, expandedFilename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				
				return;
			}

		
		} else if (ACTION_SAVE.equals(action)) {
			// Set the status now so the caller knows what's happening if it isn't in a handler yet
			setStatus(PlaylistStatus.SAVING);

			final Playlist playlist = currentPlaylist;
			final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

			// A null current playlist or an empty filename ends in ERROR_SAVING inside
			// savePlaylist().
			savePlaylist(playlist, playlistFilename);			
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand()
		}
	}

	/**
	 * Calls the PlaylistLoader to read the playlist file. Sets the status of the PlaylistManager accordingly.
	 * @param playlistFilename the filename to load
	 * @param maxAgeMillis			maximum allowed age of the file before we won't use it; 0 or less accepts any age
	 * @return a basic Playlist object
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis){

		loader = new PlaylistLoader();
		if (loader == null)
			return null;

        Playlist playlist = null;
        try {
            final long now = System.currentTimeMillis();

            loader.open(this, playlistFilename);	// do the actual loading here
            if (loader.isCancelled()) {	// then we are being cancelled
                return null;
            }
            
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

        	// The time is taken before loading, so a slow load does not count against the file's
        	// age.
        	final long fileAgeMillis = now - loader.savedTime;			
            // A negative age means the file timestamp is later than now, and it is treated as
            // stale as well.
            if (maxAgeMillis > 0L && (fileAgeMillis < 0L || fileAgeMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Happens before the caller checks for cancellation, so AudioService may already hold
            // a playlist the caller reports as cancelled.
            AudioService.onPlaylistLoaded(playlist);	// Set it up to handle the Playlist
            
            return playlist;
            
        } catch (FileNotFoundException e) {
        	// Must come before the IOException catch, since FileNotFoundException is a subclass
        	// and would otherwise be caught as a general error.
        	setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }

	}
	
	/**
	 * Sets the status and also stores it in SharedPreferences so that it can be read from other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatus(STATUS_PARAM, newStatus);
	}
	/**
	 * Helper method for SharedPreferences access to stored info about the status of the PlaylistManager
	 */
	private void putStatus(String param, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(param, value.name());
				// commit() writes synchronously, so other components reading right after see the
				// new status.
				editor.commit();
			}
		}
	}
	/**
	 * Helper method for SharedPreferences access to get the status of the PlaylistManager from anywhere.
	 * Is used by anything that wants to know the status of the PlaylistManager object. 
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = c.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS_PARAM))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PARAM, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Returns the prefix used for the PlaylistManager's actions.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Write the information loaded up into a playlist file for later re-use. 
	 * @param playlist		the playlist info
	 * @param playlistFilename	the name of the file that we're saving to
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the loader means a later cancel request targets this save loader and not the
		// earlier load.
		loader = new PlaylistLoader(playlist);
		if (loader == null)
			return;

        try {
            loader.write(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            // broadcast a success
            broadcastSaved(playlistFilename);			
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	private void broadcastSaved(String playlistFilenamne) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, playlistFilenamne);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_ERROR);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status at send time, so setStatus() must be called before broadcastError().
		savedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			savedIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			savedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * Handles cancel requests at once, before the queued intents are processed.
	 * @param intent	the intent to call the manager with
	 * @param flags		some flags to manage how we handle the attempt
	 * @param startId	the id of the service
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread as soon as the intent arrives, while
				// queued intents wait on the worker thread; setting the flag here lets the running
				// job see the cancel.
				cancelled = true;
				
				if (loader != null) {
	                loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// The running onHandleIntent() call is not interrupted; the cancelled flags make
				// it stop, and onDestroy() cancels again.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued; onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Helper method for SharedPreferences access to get the status of the PlaylistManager from anywhere
	 * @return <code>true</code> if the PlaylistManager is currently busy expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper c) { return readStatus(c) == PlaylistStatus.EXPANDING; }

	/**
	 * Helper method for SharedPreferences access to get the status of the PlaylistManager from anywhere
	 * @return <code>true</code> if the PlaylistManager is currently busy loading or expanding the playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) { 
		PlaylistStatus playlistStatus = readStatus(c);
		// EXPANDING counts as loading too, so callers wait for both steps.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Helper method for SharedPreferences access to get the status of the PlaylistManager from anywhere
	 * @return <code>true</code> if the PlaylistManager is currently busy saving or expanding the playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) { 
		PlaylistStatus playlistStatus = readStatus(c);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING; 
	}
	
}
