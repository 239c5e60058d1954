/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * the static readStatus-based checks without binding to the service. Loading reads a file through
 * a Playlist.PlaylistLoader and can reject it by age. Expanding builds a new playlist from the
 * current one plus string-array resources, and can save it afterward. The static currentPlaylist
 * carries the playlist between requests, and a cancel intent is intercepted before queueing to
 * flag the active loader and expander.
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

public class Audio515840_PlaylistManager extends IntentService {
	/**
	 * Last value passed to setStatus; volatile because onStartCommand and onDestroy read it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load or save; onStartCommand and onDestroy mark it CANCELLED from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance; set by setCurrentPlaylist and by the
	 * loaded and expanded broadcasts, read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent and cleared nowhere here, so later load or expand requests
	 * handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	public Audio515840_PlaylistManager() {
		super("Audio515840_PlaylistManager");
	}

	/**
	 * Returns the same string as ACTION_PREFIX, letting outside code build or match the action
	 * names.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev377547.app795739.Audio515840.PlaylistManager.";
	}

	private static final String PACKAGE_PREFIX = "com.mivorio.dev377547.app795739";
	private static final String ACTION_PREFIX = PACKAGE_PREFIX +".Audio515840.PlaylistManager.";
	/**
	 * Extras use a prefix without the Audio515840 segment, so receivers must read them by these
	 * exact names.
	 */
	private static final String EXTRA_PREFIX = PACKAGE_PREFIX +".PlaylistManager.";
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String STATUS_PREFS = PACKAGE_PREFIX + ".Audio515840.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * A zero maximum age turns off the age check, because loadPlaylist only tests age when the
     * maximum is positive; without this extra onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Audio515840_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
	/**
	 * Returns the read playlist, or null after setting a status that explains why; the clock is
	 * read before opening so time spent opening does not count toward the age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;			
		try {
			final long nowMillis = System.currentTimeMillis();
			loader.open(this, filename);
			// A cancelled loader returns null without a status change, leaving LOADING for
			// onHandleIntent to replace with CANCELLED_LOADING.
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return null;
			// Example: savedTime two hours ago with a one hour maximum gives an age of
			// 7,200,000 ms, above 3,600,000, so the playlist is STALE.
			final long playlistAgeMillis = nowMillis - loader.savedTime;
			// A positive maximum age rejects playlists that are too old or dated in the future
			if (maxAgeMillis > 0 && (playlistAgeMillis<0 || playlistAgeMillis>maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;	
			}	    	
			final Playlist playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told here, while currentPlaylist is only replaced later, in
			// broadcastPlaylistLoaded.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;	
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;	
		}
	}

	/**
	 * A missing key gives UNKNOWN; a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (statusPrefs!=null && statusPrefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING with an
	 * error broadcast, as does an IOException from the write.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean ok = playlist!=null && filename!=null && !"".equals(filename);
		if (ok) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;			
			try {  
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				ok = false;
				e.printStackTrace();
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError reads the status field, so setStatus must run first for the broadcast
			// to carry ERROR_SAVING.
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatusPref(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void putStatusPref(final String key, final PlaylistStatus status) {
		final SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (statusPrefs!=null) {
			final SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor!=null) {
				editor.putString(key, status.name());
				// commit writes before returning, which keeps the worker thread from moving on
				// before other components can read the new status.
				editor.commit();
			}
		}
	}

	/**
	 * The filename and id extras are added only when non-null; EXTRA_STATUS always carries the
	 * status current at send time.
	 */
	private void broadcastError(final String filename, final String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (id!=null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These checks read the stored preference rather than the field, so they work from any
	 * component holding a ContextWrapper.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {		
		// The loader is not cancelled while saving, so a write already under way is left to
		// finish.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);		    	
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, playlists older than one day are treated as stale.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);

			boolean ok = filename!=null && !"".equals(filename);
			Playlist playlist = null;
			if (ok) {
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading returns, so a cancel that arrives mid-load
				// turns even a successful read into CANCELLED_LOADING.
				ok = !cancelled &&
						(loader==null || !loader.isCancelled()) && 
						(expander==null || !expander.isCancelled());
				if (ok) {
					if (playlist!=null) {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						}
					} else {
						// Here loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING,
						// which the broadcast carries as EXTRA_STATUS.
						broadcastPlaylistNotLoaded(filename);					
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);		    	

			final Playlist currPlaylist = getCurrentPlaylist();
			boolean ok = currPlaylist!=null;
			if (!ok) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so error broadcasts name the playlist that was being expanded.
			final String currPlaylistId = currPlaylist.id;

			// Each id must name a string-array resource; getStringArray throws
			// Resources.NotFoundException for an id it cannot find.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int desResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);


			// A null filename still passes this test, since "".equals(null) is false; savePlaylist
			// then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currPlaylistId);
				return;
			} else {
				final Resources res = getResources();
				ok = res!=null;
				if (ok) { 
					// The expander takes the id and folder, then source, owner, shuffle and repeat
					// settings, so the built playlist keeps the current playlist's identity and
					// modes.
					expander = new Playlist.PlaylistExpander(this, currPlaylist.id, currPlaylist.folder);
					ok = expander!=null;
					if (ok) {
						final String[] files =  res.getStringArray(filesResId);
						final String[] titles =  res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(desResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.source = currPlaylist.source;
						expander.ownerClassName = currPlaylist.ownerClassName;
						expander.shuffleMode = currPlaylist.shuffleMode;
						expander.repeatMode = currPlaylist.repeatMode;													
						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Cancellation is tested before the result, so a cancel during expansion wins over a
			// playlist that was built anyway.
			if (expander!=null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currPlaylistId);
			} else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(currPlaylist);

				if (newPlaylist != null) {
					// This broadcast also replaces currentPlaylist with the expanded playlist.
					broadcastPlaylistExpanded(newPlaylist);
				}

				if (saveAfterExpanding) {
					// Saving moves the status through SAVING to SAVED or ERROR_SAVING, so after a
					// save the stored status is no longer EXPANDED.
					savePlaylist(newPlaylist, filename);				
				}						
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currPlaylistId);
			}


		} else if(ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING inside
			// savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	private void broadcastPlaylistLoaded(final String filename,
			final Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so a receiver that calls getCurrentPlaylist sees the playlist named
		// in the broadcast.
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Receivers learn why loading gave no playlist from the status extra, for example STALE or
	 * NOT_FOUND.
	 */
	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent!=null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader!=null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or expander still pending
				// or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
