/*
 * Loads, expands and saves playlists on the IntentService worker thread. It records progress as a
 * status name in private shared preferences and reports results as local broadcasts.
 * onHandleIntent dispatches on the action: LOAD reads a file through a PlaylistLoader and checks
 * its age, EXPAND builds a new playlist from four string-array resources based on the static
 * loadedPlaylist, and SAVE writes loadedPlaylist to a file. CANCEL is acted on in onStartCommand
 * on the main thread, which sets flags that the worker checks after loading or expanding. The
 * static readers such as isLoadingOrExpanding read the persisted status, so they work without a
 * service instance.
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

public class Audio515861_PlaylistManager extends IntentService {
	
	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; the same field holds the loader for loading and for saving.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and cleared nowhere here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance; successful load and expand
	 * broadcasts replace it, as does setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;

	public Audio515861_PlaylistManager() {
		super("Audio515861_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, which needs maxAgeMillis >
	 * 0; an intent without this extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context,String filename) {
		Intent intent = new Intent("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.action.LOAD",null,context,Audio515861_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME",filename);
		intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);
		return intent;
	}
	
	/**
	 * Returns null on every failure path, leaving the reason in status, which onHandleIntent then
	 * passes to broadcastNotLoaded.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMillis) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		// Runs at most once; break ends loading early.
		while (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.open(this,filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (!playlistStore.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					break;
				}
				// A file saved 1,000 ms ago with a 86,400,000 ms limit is fresh; a saved time
				// later than now gives a negative age, which also counts as stale.
				long playlistAge = now - playlistStore.savedTime;
				if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					break;
				}
				result = playlistStore.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told of the new playlist before onHandleIntent sends the loaded
				// broadcast.
				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			break;
		}
		return result;
	}
	
	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	public static String getActionPrefix() {
		// The prefix of this manager's actions and broadcasts; without the trailing dot it is the
		// file name used by readStatus and putStatus.
		return "com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.";
	}

	/**
	 * Keeps the volatile field and the persisted copy in step; the broadcast methods read the
	 * field, the static queries read the preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS",status);
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException while writing all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist,String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
				return;
			try {
				playlistStore.write(this,filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	private void putStatus(String key,PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key,status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new status.
				prefsEditor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS",(long)24*60*60*1000);
				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename,maxAgeMilliseconds);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}
				// A CANCEL can arrive on the main thread while loading runs, so cancellation is
				// checked after the load and takes priority over a result.
				if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
				}
				else if (playlist != null) {
					broadcastLoaded(playlist,filename);
				}
				else {
					// Passes the status loadPlaylist left, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					broadcastNotLoaded(status, filename);
				}
			}
			else if ("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Captured once so that a concurrent setCurrentPlaylist cannot swap the playlist
				// during expansion.
				final Playlist unexpandedPlaylist = loadedPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				final String originalPlaylistId = unexpandedPlaylist.id;
				// An absent id extra yields 0, which getStringArray rejects with
				// Resources.NotFoundException.
				int filesResourceId = intent.getIntExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID",0);
				int titlesResourceId = intent.getIntExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID",0);
				int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
				int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
				String saveFilename = intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME");
				// A null filename passes this test because "".equals(null) is false; savePlaylist
				// then reports ERROR_SAVING.
				boolean save = (!"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,unexpandedPlaylist.id);
					return;
				}
				else if (unexpandedPlaylist == null) {
				}
				else {
					Resources res = getResources();
					if (res != null) {
						// The expander keeps the id and folder of the source playlist, and the
						// next lines copy its source, owner and playback modes, so the expanded
						// playlist keeps them.
						playlistExpander = new Playlist.PlaylistExpander(this,unexpandedPlaylist.id,unexpandedPlaylist.folder);
						if (playlistExpander != null) {
							String [] filePaths = res.getStringArray(filesResourceId);
							String [] titles = res.getStringArray(titlesResourceId);
							String [] descriptions = res.getStringArray(descriptionsResourceId);
							String [] trackTypes = res.getStringArray(trackTypesResourceId);
							playlistExpander.source = unexpandedPlaylist.source;
							playlistExpander.ownerClassName = unexpandedPlaylist.ownerClassName;
							playlistExpander.shuffleMode = unexpandedPlaylist.shuffleMode;
							playlistExpander.repeatMode = unexpandedPlaylist.repeatMode;
							playlist = playlistExpander.expand(filePaths, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// Cancellation during expand wins over a built playlist, so no expanded broadcast
				// is sent after a cancel.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,originalPlaylistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the unexpanded playlist, while broadcastExpanded
					// replaces loadedPlaylist with the expanded one.
					AudioService.onPlaylistExpanded(unexpandedPlaylist);
					if (playlist != null) {
						broadcastExpanded(playlist);
					}
					// Saves the expanded playlist rather than loadedPlaylist, using the filename
					// from the same intent.
					if (save)
						savePlaylist(playlist, saveFilename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,originalPlaylistId);
				}
			}
			else if ("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, so a cancel
			// reaches a running load or expand instead of waiting in the queue behind it.
			if ("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The call to super below still queues the CANCEL intent, which onHandleIntent
				// ignores.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so that a write in progress is not marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename,String id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS",status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME",filename);
		if (id != null)
			intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.PLAYLIST_ID",id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastLoaded(Playlist playlist,String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// A successful load also publishes the playlist through the static field that
			// getCurrentPlaylist reads.
			loadedPlaylist = playlist;
			intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME",filename);
			intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The status parameter shadows the field; onHandleIntent passes the field itself.
	 */
	private void broadcastNotLoaded(PlaylistStatus status,String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS",status.name());
		intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As in broadcastLoaded, the expanded playlist becomes the one getCurrentPlaylist
			// returns.
			loadedPlaylist = playlist;
			intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Sent only after the write and the SAVED status have both succeeded.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(intent);
	}
	
}
