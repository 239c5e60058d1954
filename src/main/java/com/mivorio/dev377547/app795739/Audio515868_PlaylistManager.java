/*
 * Loads, expands and saves a playlist on the IntentService worker thread, choosing the operation
 * from the incoming intent's action and reporting each outcome through local broadcasts. Progress
 * is recorded as a PlaylistStatus, both in a volatile field and in private SharedPreferences, so
 * static helpers such as readStatus and isLoadingOrExpanding can query it without a service
 * instance. The loaded or expanded playlist is held in a static field, which the expand and save
 * actions read, so expanding needs a prior load or setCurrentPlaylist call. Cancel intents are
 * handled in onStartCommand on the main thread, which sets flags that the worker checks after
 * loading or expanding.
 */
package com.mivorio.dev377547.app795739;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio515868_PlaylistManager extends IntentService {
	/**
	 * Identical to the string getActionPrefix returns, so every action and broadcast name starts
	 * with it; extra keys use the different KEY_PREFIX, so senders must use these constants for
	 * extras.
	 */
	private static final String PKG_PREFIX = "com.mivorio.dev377547.app795739.Audio515868.PlaylistManager.";
	
	private static final String ACTION_PREFIX = PKG_PREFIX + "action.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	private static final String KEY_PREFIX = "com.mivorio.dev377547.app795739.PlaylistManager.extra.";
	private static final String KEY_FILENAME = KEY_PREFIX + "FILENAME";
	private static final String KEY_PLAYLIST_ID = KEY_PREFIX + "PLAYLIST_ID";
	private static final String KEY_STATUS = KEY_PREFIX + "STATUS";
	private static final String KEY_FILES_RES_ID = KEY_PREFIX + "FILES_RES_ID";
	private static final String KEY_TITLES_RES_ID = KEY_PREFIX + "TITLES_RES_ID";
	private static final String KEY_DESCRIPTIONS_RES_ID = KEY_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String KEY_TRACK_TYPES_RES_ID = KEY_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String KEY_MAX_AGE_MILLISECS = KEY_PREFIX + "MAX_AGE_MILLISECS";
	private static final String KEY_SAVE_AFTER_EXPANDING = KEY_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PREFIX = PKG_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker, hence
	 * volatile; nothing resets it, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the operation currently running on
	 * the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue drains;
	 * expand and save read it, and a load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio515868_PlaylistManager() {
		super("Audio515868_PlaylistManager");
	}
	
	/**
	 * Static method which constructs an {@link Intent} that may be used to start this {@link IntentService} to load a playlist
	 * @param context A {@link Context} from which to create the {@link Intent} to start the service
	 * @param filename The name of the file from which the playlist is to be loaded
	 * @return The {@link Intent} which may be used to start the service to perform a playlist load operation
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio515868_PlaylistManager.class);
		result.putExtra(KEY_FILENAME, filename);
		// 0L disables expiration checking
		long maxAgeMillisecs = 0L;
		result.putExtra(KEY_MAX_AGE_MILLISECS, maxAgeMillisecs);
		return result;
	}
	
	/**
	 * Loads the playlist from the file with the name given, unless the saved copy is older than the given maximum age
	 * @param filename The name of the file from which the playlist is to be loaded
	 * @param maxAgeMillisecs The maximum age of the saved playlist, or 0 for no limit
	 * @return The loaded playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// A new loader replaces the previous one, so a cancel from onStartCommand reaches the load
		// now in progress.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {	try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled load returns null without changing status; onHandleIntent then sees
				// loader.isCancelled() and records CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				long age = now - loader.savedTime;
				// Example: saved at 1000, now 5000, max 3000 gives age 4000, which is over the
				// limit, so STALE; a savedTime later than now gives a negative age and also counts
				// as stale.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist as current and
				// broadcasts it.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when setStatus has never stored a value; any ContextWrapper works, since
	 * only the shared preferences are read.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name must match the one in saveStatusToPrefs, or readers would never see
		// the service's status.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev377547.app795739.Audio515868.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev377547.app795739.Audio515868.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// No playlist, or a null or empty name, fails before any writing and is reported as
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {	try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so once this returns, readStatus in other components sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusToPrefs("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(KEY_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatusToPrefs(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev377547.app795739.Audio515868.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, newStatus.name()); 
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so every caller runs setStatus before calling this.
		broadcastIntent.putExtra(KEY_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus oldStatus = readStatus(context);
		return  oldStatus == PlaylistStatus.LOADING ||
				oldStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus oldStatus = readStatus(context);
		return  oldStatus == PlaylistStatus.SAVING ||
				oldStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not marked cancelled, leaving a write in
		// progress to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(KEY_FILENAME);
				// The default applies only when the extra is absent; createLoadIntent always
				// supplies it.
				long maxAge = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 86400000L); // one day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Three cancellation sources are checked once the load returns; the expander may
				// be left over from an earlier expand on this instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result covers not found, stale and load errors; the NOT_LOADED broadcast
				// carries the status so receivers can tell which.
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers calling getCurrentPlaylist get
						// this playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(KEY_FILENAME, filename);
						broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(KEY_STATUS, status.name());
					broadcastIntent.putExtra(KEY_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = playlist.id;
				// An absent id leaves 0, for which getStringArray throws
				// Resources.NotFoundException, so callers must supply all four.
				int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(KEY_FILENAME);
				// An empty filename forces false; a null one keeps the extra's value, and
				// savePlaylist then records ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander gets id and folder here and source, owner, shuffle and
						// repeat below, so the expanded playlist keeps the original's settings.
						expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.folder);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.source = playlist.source;
							expander.ownerClassName = playlist.ownerClassName;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel from onStartCommand during expand marks the expander cancelled, which
				// is caught here before any result is published.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the playlist from before expansion, not the expanded one.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current before the broadcast, so receivers
						// read the expanded version.
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(KEY_PLAYLIST_ID, expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
						
					}
					// The status then moves from EXPANDED to SAVING and on to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again on success, or ERROR_SAVING when the playlist or
				// name is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(KEY_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which also cancels any loader or expander still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
