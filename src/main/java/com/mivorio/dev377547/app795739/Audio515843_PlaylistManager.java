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

public class Audio515843_PlaylistManager extends IntentService {

	// Constants defining actions that can be passed to this service
	// to exercise different functions.
	
	private static final String ACTION_BASE = "com.mivorio.dev377547.app795739.Audio515843.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions and broadcasts, so a receiver must match them
	 * with these constants and not by reusing ACTION_BASE.
	 */
	private static final String EXTRA_BASE = "com.mivorio.dev377547.app795739.PlaylistManager.";
	
	// Load a playlist file from storage.
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	// Expand the loaded playlist.
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	// Save the Expanded playlist to storage.
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	// Cancel any service operation.
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	// Constants defining Broadcasts that this service can send.
	// The app can register a receiver to receive these Broadcasts
	// and act accordingly.
	
	// This Broadcast is sent if the service enounters an error
	// performing an action.
	public static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	// This Broadcast is sent when a playlist file is
	// successfully loaded.
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	// This Broadcast is sent when a playlist is not loaded successfully.
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	// This Broadcast is sent when a Playlist is expanded.
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	// This Broadcast is sent when a playlist file has been successfully saved.
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

	// Constants defining the extras passed with these actions and broadcasts.

	// An extra property that describes the file to load or save.
	public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	// An extra property with the maximum age in milliseconds a loaded
	// playlist file may have before it counts as stale.
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	// An extra property that describes the ID of a Playlist.
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	
	// An extra property with the ID of a string-array resource listing
	// the media files of the playlist.
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	// An extra property with the ID of a string-array resource listing
	// the titles of the media files.
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	// An extra property with the ID of a string-array resource listing
	// the descriptions of the media files.
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	// An extra property with the ID of a string-array resource listing
	// the track types of the media files.
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	// An extra property indicating the current playlist should automatically be saved to local
	// storage after successfully expanding it.  The file is saved at EXTRA_FILENAME.
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	// An extra property that describes the state of the current playlist being loaded, saved, and/or expanded.
	public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";

	/**
	 * Status is persisted under this preferences name so the static is... helpers can read it from
	 * other components without binding to the service.
	 */
	private static final String STORAGE_AREA = "com.mivorio.dev377547.app795739.Audio515843.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
    private LocalBroadcastManager broadcaster;
	/**
	 * Static so the playlist loaded by one intent is still there when a later EXPAND or SAVE
	 * intent is handled; it is shared by every instance of the service.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set from onStartCommand on the main thread and read in onHandleIntent on the worker thread,
	 * hence volatile; it is never reset, so a cancelled instance refuses further work until it is
	 * destroyed.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio515843_PlaylistManager() {
		super("Audio515843_PlaylistManager");
	}

	/*
	 * Reads the last status of this service from the service's shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// With no stored status, or preferences unavailable, callers see UNKNOWN rather than null.
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STORAGE_AREA,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String name = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant, so renaming a constant breaks reading an old stored status.
			rc = PlaylistStatus.valueOf(name);
		}
		return rc;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/*
	 * Factory method that creates an Intent that causes this class
	 * to enter the state where it loads the playlist file called filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent rc = new Intent(ACTION_LOAD, null, context,
				Audio515843_PlaylistManager.class);
		rc.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero disables the staleness check in loadPlaylist, so a file loaded through
		// this factory is accepted at any age.
		rc.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return rc;
	}

	/*
	 * Stores the current Playlist.
	 */
	static void setCurrentPlaylist(Playlist value) {
		Audio515843_PlaylistManager.currentPlaylist = value;
	}

	/*
	 * Returns the current Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio515843_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * When the service is destroyed, cancel file processing that is still
	 * running (unless a save is in progress) and any running expansion.
	 */
	@Override
	public void onDestroy() {
		// A running save is left alone so destroying the service does not cut off a playlist
		// write.
		if (this.status != PlaylistStatus.SAVING && fileLoader != null && 
				(fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && 
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * Handles an intent representing an instruction for this service.
	 * LOAD      : Loads the expandable playlist file named filename and stores it
	 *             in this service's static playlist instance variable.
	 * EXPAND    : Expands the loaded playlist, if it exists, and stores
	 *             the expanded playlist in this service's static playlist instance.
	 *             if the saveAfterExpanding parameter is set the expanded playlist
	 *             is also written to local storage under filename.
	 * SAVE      : The expanded playlist stored in this services Playlist instance
	 *             is written to local storage at filename.
	 * CANCEL    : Aborts processing related to this service. If nothing is being
	 *             processed this action does nothing.
	 *             
	 * To be notified of the results, register a local receiver for the
	 * BROADCAST_ actions defined above.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        Playlist playlist;
		Intent msg;
        if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
	            String filename;
	            
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the default is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						1000 * 60 * 60 * 24);
	
				// A null or empty filename is reported as ERROR_LOADING without touching storage.
				if (filename != null && !"".equals(filename)) {
					// Load the expandable playlist file.
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled  ||
					    (fileLoader != null && fileLoader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						// If the expandable playlist exists, broadcast a
						// success message.
						if (playlist != null) {
							msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							msg.putExtra(EXTRA_FILENAME, filename);
							msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(msg);
						}
					} else {
						// If there is no expandable playlist, broadcast that fact.
						msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: NOT_FOUND, STALE,
						// ERROR_LOADING or the loader's own outcome.
						msg.putExtra(EXTRA_STATUS, status.name());
						msg.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(msg);
						return;
					}
				} else {
					// There is no filename to use with the load action.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
	            String completeFilename;
	            String expandedPlaylistId;
	            int fileArrayId;
	            int titleArrayId;
	            int descrArrayId;
	            int trackTypesArrayId;
	            boolean saveAfterExpanding;
	            Resources appResources;
	            Playlist loadedPlaylist;
	
				setStatus(PlaylistStatus.EXPANDING);
	            // To expand the playlist, use the Playlist that was
				// loaded before.
	            playlist = getCurrentPlaylist();
	            // The loaded playlist is kept because playlist is replaced by the expanded one
	            // below and AudioService is notified with the loaded one.
	            loadedPlaylist = playlist;
	            if (playlist==null) {
	            	// There is no playlist to expand; a playlist has to be
	            	// loaded before it can be expanded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	final String id = null;
	            	sendErrorBroadcast(null, id);
	            	return;
	            } else {
	            	expandedPlaylistId = playlist.id;
	            }
	            fileArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descrArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				completeFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this check; savePlaylist then rejects it and
				// broadcasts ERROR_SAVING.
				saveAfterExpanding = !"".equals(completeFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					playlist = null;
					return;
				} else if (playlist != null && 
						(appResources = this.getResources()) != null) {
					// If there is an expandable playlist, get its Resources, file, title,
					// descriptions and track type arrays specified by the intent, and
					// create the expander object to do the work of building the actual
					// playlist.
					this.expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.folder);
					if (this.expander != null) {
						// A resource ID of 0 from a missing extra is not a valid array, so
						// getStringArray throws Resources.NotFoundException here.
						String[] mediaFiles = appResources.getStringArray(fileArrayId);
						String[] mediaFileTitles = appResources.getStringArray(titleArrayId);
						String[] mediaFileDescriptions = appResources.getStringArray(descrArrayId);
						String[] mediaFileTrackTypesStrings = appResources.getStringArray(trackTypesArrayId);

						this.expander.source = playlist.source;
						this.expander.ownerClassName = playlist.ownerClassName;
						this.expander.shuffleMode = playlist.shuffleMode;
						this.expander.repeatMode = playlist.repeatMode;
						// The expanding is done here.
						playlist = this.expander.expand(mediaFiles, mediaFileTitles, mediaFileDescriptions, mediaFileTrackTypesStrings).build();
					} else {
						// There is no playlist expander object.
						playlist = null;
					}
				} else {
					// There are no resources to expand the playlist with.
					playlist = null;
	            }
	            // An expander cancelled during expand() wins over a result, so nothing is stored
	            // or broadcast as expanded.
	            if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, expandedPlaylistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
	            	// AudioService gets the playlist as loaded, not the expanded result.
	            	AudioService.onPlaylistExpanded(loadedPlaylist);
					if (playlist != null) {
						msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a second EXPAND works
						// on an already expanded playlist.
						setCurrentPlaylist(playlist);
						msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(msg);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, completeFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, expandedPlaylistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
	  			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	  			return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/*
	 *  Loads the playlist file named filename.  Returns null if the file
	 *  is missing, could not be read, loading was cancelled or failed, or
	 *  the file is older than maxAgeMillisecs (when that is positive).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist rc;
		long timeLoaded;

        // Stored in the field before loading so onStartCommand and onDestroy can cancel this load
        // while it runs.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
        	try {
				long now;
				long millisOld;
				// Age is measured from the time before loading, so load time does not count toward
				// the age.
				now = System.currentTimeMillis();
        		fileLoader.open(this, filename);
        		if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
        			rc = null;
        		} else {
            		// Once the playlist file is loaded, check how old it is.
        			timeLoaded = fileLoader.savedTime;
					millisOld = (now - timeLoaded);
					// A negative age, a timestamp in the future, counts as stale; for example with
					// a one-day limit a file saved 90,000,000 ms ago is stale.
					if (maxAgeMillisecs <= 0 || (millisOld >= 0 && millisOld <= maxAgeMillisecs)) {
						rc = fileLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(rc);
		        	} else {
		        		setStatus(PlaylistStatus.STALE);
		        		rc = null;
		        	}
        		}
        	} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				rc = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				rc = null;
			}
		} else {
			rc = null;
		}
		return rc;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // If there is a Intent sent to stop this service process the cancel action.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is set before the loader and expander are cancelled so an intent
				// reaching onHandleIntent later still sees it.
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The super call queues the intent, so CANCEL still reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
			filename != null && 
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader from a previous load, so a later cancel affects this save
			// instead.
			fileLoader = new Playlist.PlaylistLoader(playlist);
	        if (fileLoader == null) {
	        	return;
	        }
	        try {
	        	if (false) throw new IOException(); // keeps the IOException handler valid
				fileLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
		        return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write; filename may
		// be null in the broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void sendSavedBroadcast(String filename) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_PLAYLIST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(msg);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is updated first so broadcasts built right after carry the new status even if
		// the write to preferences is slow.
		writeStatus(KEY_STATUS, status);
	}

	/*
	 * Writes status to the key/value storage area of this service.
	 */
	private void writeStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences.Editor editor;
		SharedPreferences prefs = getSharedPreferences(STORAGE_AREA,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if ((editor = prefs.edit()) != null) {
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously so static readers in other components see the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status set just before the call, telling which step failed or was
		// cancelled.
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(msg);
    }
}
