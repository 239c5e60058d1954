/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: loading and saving go through Playlist.PlaylistLoader, and expanding goes through
 * Playlist.PlaylistExpander, fed with string arrays from resources. Every status change is written
 * to private shared preferences so other components can query it through the static readStatus
 * helpers. The latest playlist is kept in a static field shared across the process. Cancel
 * requests are caught in onStartCommand before they are queued, and they mark the running loader
 * or expander cancelled.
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

public class Audio515851_PlaylistManager extends IntentService {

	/**
	 * NAME doubles as the shared-preferences file name and, with a trailing dot, as the prefix
	 * returned by getActionPrefix.
	 */
	public static final String NAME = "com.mivorio.dev377547.app795739.Audio515851.PlaylistManager";
	
	private static final String ACTION_LOAD = "com.mivorio.dev377547.app795739.Audio515851.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev377547.app795739.Audio515851.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev377547.app795739.Audio515851.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev377547.app795739.Audio515851.PlaylistManager.action.CANCEL";

	/**
	 * Intent extra keys; FILENAME, STATUS and PLAYLIST_ID are also put on outgoing broadcasts so
	 * receivers can tell which file or playlist a result belongs to.
	 */
	private static final String FILENAME = "com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS = "com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS = "com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Resource ids of the four string arrays handed to the expander; an absent extra reads as 0.
	 */
	private static final String FILES_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Key of the persisted status in the shared preferences.
	private static final String PREF_STATUS = "STATUS";

	private static final String BROADCAST_PREFIX = "com.mivorio.dev377547.app795739.Audio515851.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; 
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Sent for every failure and cancellation, carrying the status name current at the moment of
	 * sending.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return NAME + ".";
	}
	
	/**
	 * In-memory copy of the status; the copy persisted in preferences is what readStatus returns
	 * to other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Playlist used by other threads and components.
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel the running job; volatile makes the latest instance visible there.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public Audio515851_PlaylistManager() {
		super("Audio515851_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved file is accepted
	 * whatever its saved time.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio515851_PlaylistManager.class);
		i.putExtra(FILENAME, fileName);
		i.putExtra(MAX_AGE_MILLISECS, (long)0);
		return i;
	}
	
	/**
	 * Memory and storage are updated together so a receiver calling readStatus sees the same value
	 * the broadcast carries.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String prefName, PlaylistStatus value) {
		// Save the status in persistent storage.
		SharedPreferences prefs = this.getSharedPreferences(NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(prefName, value.name());
				// commit writes synchronously, so the status is stored before any broadcast sent
				// after setStatus.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS, status.name());
		if(filename != null) {
			i.putExtra(FILENAME, filename);
		}
		if(playlistId != null) {
			i.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Falls back to UNKNOWN when no status was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper resolver) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = 
				resolver.getSharedPreferences(NAME, ContextWrapper.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper resolver) {
		return readStatus(resolver) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper resolver) {
		PlaylistStatus s = readStatus(resolver);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper resolver) {
		PlaylistStatus s = readStatus(resolver);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, with the status recording which;
	 * a cancelled or failed loader also yields null but leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		PlaylistStatus newStatus;
		
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			try {
				long now = System.currentTimeMillis();
				
				loader.open(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the 24-hour default of 86,400,000 ms, a file saved 25 hours
					// ago gives fileAge 90,000,000 and is stale. A savedTime later than now gives
					// a negative age and is also stale.
					final long fileAge = now - loader.savedTime;
					if(maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						// Stale
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before the caller broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
				return result;
			} catch(FileNotFoundException ex) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch(IOException ex) {
				ex.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}	
			setStatus(newStatus);
		}

		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is performing the write and is left alone; otherwise a pending
		// or running loader is marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
			
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			// The status is set before work starts so isLoadingOrExpanding reports the job to
			// other components while it runs.
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				// Defaults to 24 hours when the intent lacks the extra.
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 24l * 3600l * 1000l);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading, from the global flag or either
					// worker's own state, and takes priority over any result.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(loadedPlaylist != null) {
						if(loadedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published in the static field before the broadcast
							// goes out, so receivers can fetch it with getCurrentPlaylist.
							Audio515851_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
				            loadedIntent.putExtra(FILENAME, filename);
				            loadedIntent.putExtra(PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// A null result that was not cancelled covers stale, missing and
						// unreadable files; the status extra tells receivers which.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(STATUS, status.name());
			            notLoadedIntent.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the last load or expansion published; with
				// none, the request fails with ERROR_EXPANDING and carries no ids.
				Playlist loadedPlaylist = Audio515851_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					final String playlistId = loadedPlaylist.id;
					final int filesId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(FILENAME);
					// A null filename still passes this test, and savePlaylist then rejects it
					// with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if(loadedPlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistExpander(this, loadedPlaylist.id, loadedPlaylist.folder);
							if(expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								// The expander copies source, owner class, shuffle and repeat
								// settings from the loaded playlist so the built playlist keeps
								// them.
								expander.source = loadedPlaylist.source;
								expander.ownerClassName = loadedPlaylist.ownerClassName;
								expander.shuffleMode = loadedPlaylist.shuffleMode;
								expander.repeatMode = loadedPlaylist.repeatMode;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Expander cancellation is checked before the result, so a cancel that arrives
					// mid-expansion is reported as CANCELLED_EXPANDING even when a playlist was
					// built.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if(expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio515851_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
				            expandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
				            broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Audio515851_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(FILENAME);
				// With no current playlist or no filename, the save fails with ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if(currentPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader wrapping the playlist replaces the loader field, so onDestroy and
			// cancel requests now target this save.
			loader = new Playlist.PlaylistLoader(currentPlaylist);
			if(loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for null or empty input and for a failed write; the successful path returns
		// earlier.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
	 * reaches the running job at once instead of waiting behind it.
	 */
	@Override  
	public int onStartCommand(Intent intent, int flags, int startId) { 
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
	    // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
	    // with it.
	    return super.onStartCommand(intent, flags, startId); 
	}
}
