/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, and reports each outcome
 * through local broadcasts and a status string kept in shared preferences. A LOAD intent opens a
 * stored playlist through Playlist.PlaylistLoader and keeps it only if its saved time is within
 * the allowed age. The kept playlist goes into the static loadedPlaylist. An EXPAND intent builds
 * a new playlist from loadedPlaylist and four string-array resources, publishes it, and can then
 * write it to a file. A CANCEL intent is handled on the main thread in onStartCommand, which flags
 * the service and the current loader and expander so the worker sees it. The static readStatus and
 * its helpers let other components ask how far the work has got.
 */
package com.mivorio.dev377547.app795739;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio515854_PlaylistManager extends IntentService {	
    

	/**
	 * Set in onCreate and used by every send method to deliver broadcasts within the app.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These three are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile boolean cancelled;
	/**
	 * Always mirrored to preferences by setStatus, and put into the not-loaded and error
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
		
	public Audio515854_PlaylistManager() {
		super("Audio515854_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a loader or expander while an earlier intent is still being handled. The cancel intent
		// is still passed on and later does nothing in onHandleIntent.
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if(playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}				

				if(playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is left alone while saving, so a write in progress is not marked cancelled.
		// The expander is cancelled whenever it is running or pending.
		if(status != PlaylistStatus.SAVING &&	(playlistStore != null) &&
			(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent == null)return;
		
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the limit is 86400000 ms, one day. createLoadIntent passes
			// 0, which loadPlaylist treats as no limit.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				this.sendError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after loading, so a playlist read just before a cancel is
			// dropped and reported as CANCELLED_LOADING.
			if(cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
					((playlistBuilder != null) && playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.sendError(filename, null);
				return;
			}
			
			// A null result covers the stale, not-found and failed cases. The not-loaded broadcast
			// carries the status, so receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
			if(playlist != null) {
				this.sendPlaylistLoaded(playlist, filename);
			}
			else {				
				sendPlaylistNotLoaded(filename);				
			}
		}
		else if(ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// Read once so that a concurrent setCurrentPlaylist cannot change the source partway
			// through the expansion.
			final Playlist src = loadedPlaylist;
			if(src == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.sendError(null, null);
				return;
			}
			final String sourcePlaylistId = src.id;
			// All four resource ids are needed. A missing extra becomes 0, which is not a valid
			// resource id, so getStringArray would throw.
			final int fileNameArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypeArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With filename "list" and the save flag true, the result is saved after expanding.
			// With a null filename and the flag true, expandOnly is false and savePlaylist reports
			// ERROR_SAVING.
			final boolean expandOnly = "".equals(filename) ||
			 	!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			final Playlist result;
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.sendError(null, src.id);
				result = null;
				return;
			}
			else if(src != null) {
				final Resources resources = getResources();			
				if(resources != null) {
				
					// Stored in the field so that onStartCommand and onDestroy can cancel it while
					// expand runs.
					playlistBuilder = new Playlist.PlaylistExpander(this, src.id, src.folder);
					
					if(playlistBuilder != null) {
						final String[] fileNames = resources.getStringArray(fileNameArrayResId);
						final String[] titles = resources.getStringArray(titlesArrayResId);
						final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
						final String[] trackTypes = resources.getStringArray(trackTypeArrayResId);
						// The source's modes and owner are carried over to the expanded
						// playlist.
						playlistBuilder.source = src.source;
						playlistBuilder.shuffleMode = src.shuffleMode;
						playlistBuilder.repeatMode = src.repeatMode;
						playlistBuilder.ownerClassName = src.ownerClassName;
						result = playlistBuilder.expand(fileNames, titles, descriptions, trackTypes).build();
					}
					else {
						result = null;
					}
				}
				else {
					result = null;
				}
			}
			else {
				result = null;
			}
			
			// This check comes before the null check, so a cancelled expansion reports
			// CANCELLED_EXPANDING even if build returned a playlist.
			if((playlistBuilder != null) && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.sendError(null, sourcePlaylistId);
				return;			
			}
			
			if(result == null) {				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.sendError(null, sourcePlaylistId);
			}
			else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the source playlist, and the broadcast then makes the
				// expanded result current. Saving happens after this, so receivers get EXPANDED
				// before SAVED or an error.
				AudioService.onPlaylistExpanded(src);
				this.sendPlaylistExpanded(result);
				if(!expandOnly) {
					savePlaylist(result, filename);
				}
			}
		}
		else if(ACTION_SAVE.equals(action))
		{
			// Writes whatever loadedPlaylist holds at this moment. A null playlist or a missing
			// filename ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final Playlist playlist = loadedPlaylist;
			savePlaylist(playlist, filename);
		}
		else if(ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Sends SAVED on success. An IOException from the write sends an error that carries the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader, so a cancel during the write acts on this writer.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if(playlistStore != null) {
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				this.sendPlaylistSaved(filename);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				this.sendError(filename, null);
			}			
		}
	}
	
	/**
	 * Returns the playlist only when it is fresh, and null otherwise, with status telling why. now
	 * is taken before open, so the age is measured from the start of the load.
	 */
	private Playlist loadPlaylist(String filename, long maxLoadAge) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				// A loader that is cancelled but not failed matches neither branch, so status
				// stays LOADING. The caller's cancellation check then reports it.
				if(!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					long diff = now - playlistStore.savedTime;
					// Example: savedTime 1000 and now 5000 give diff 4000, which is fresh when
					// maxLoadAge is 4000 or more. A negative diff, from a saved time in the
					// future, counts as stale.
					if(maxLoadAge <= 0 || ((diff >= 0) && (diff <= maxLoadAge))) {
						result = playlistStore.readPlaylist(this);	
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the loaded broadcast goes out.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Writing to preferences as well lets readStatus report progress to components that hold no
	 * reference to this service.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
		// Only saveStatus writes this key, and always with an enum name, so valueOf maps it back.
		// With no stored key the status is UNKNOWN.
		final PlaylistStatus status = ((prefs != null) && prefs.contains(PREF_STATUS)) ?
				PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Mode 0 is MODE_PRIVATE. commit writes synchronously, so the status is stored before any
	 * broadcast that follows.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, 0);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}		
	}
	
	private void sendPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before the broadcast so receivers can fetch the playlist with getCurrentPlaylist.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces its source as the current playlist before receivers hear
		// of it.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Status is always included, so callers set it first. Filename and id are added only when
	 * non-null.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);	
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Lets callers supply the playlist that later EXPAND and SAVE intents work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	private static final String packagePrefix = "com.mivorio.dev377547.app795739.Audio515854.PlaylistManager.";
	// extras use a prefix without the audio component name
	private static final String extraPrefix = "com.mivorio.dev377547.app795739.PlaylistManager.";

	public static String getActionPrefix() {
		return packagePrefix;
	}
	
	/**
	 * A max age of 0 makes the load accept the stored playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, (Uri)null, context, Audio515854_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
    public static final String BROADCAST_PLAYLIST_LOADED = packagePrefix + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = packagePrefix + "broadcast.PLAYLIST_NOT_LOADED";    
    public static final String BROADCAST_PLAYLIST_EXPANDED = packagePrefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = packagePrefix + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = packagePrefix + "broadcast.ERROR";
    
    private static final String ACTION_LOAD = packagePrefix + "action.LOAD";
    private static final String ACTION_EXPAND = packagePrefix + "action.EXPAND";
    private static final String ACTION_SAVE = packagePrefix + "action.SAVE";
    private static final String ACTION_CANCEL = packagePrefix + "action.CANCEL";    
   
    public static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";    
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";  
    
    /**
     * The preferences file is named after packagePrefix without its trailing dot.
     */
    private static final String PREF_NAME = packagePrefix.substring(0, packagePrefix.length() - 1);
    private static final String PREF_STATUS = "STATUS";
}
