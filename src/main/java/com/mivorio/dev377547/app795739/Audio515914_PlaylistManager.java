/*
 * Runs playlist work on the IntentService worker thread, one queued request after another: LOAD
 * reads a saved playlist file and accepts it only if it is recent enough, EXPAND builds a fuller
 * playlist from four string-array resources, and SAVE writes the current playlist back to a file.
 * Each step records its progress through setStatus, which keeps the value in a volatile field and
 * in shared preferences so the static is/read helpers can query it from any Context. Results go
 * out as local broadcasts. The playlist being worked on lives in a static field that EXPAND and
 * SAVE read and that LOAD and EXPAND replace. Cancel requests are acted on in onStartCommand, on
 * the main thread, before they are queued.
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

public class Audio515914_PlaylistManager extends IntentService
{
	/**
	 * Request actions this service handles in onHandleIntent; CANCEL is acted on earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND = "com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions sent through LocalBroadcastManager to report results; receivers match them
	 * by these strings.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_ERROR = "com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras use a different prefix from the actions, so getActionPrefix does not cover them.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String PREFS_FILE_NAME = "com.mivorio.dev377547.app795739.Audio515914.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance within the process; EXPAND and SAVE work
	 * only if LOAD or setCurrentPlaylist stored a playlist here first, otherwise they report
	 * ERROR_EXPANDING or ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent on the main thread and read by the worker; nothing here clears it, so
	 * it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio515914_PlaylistManager()
	{
		super("Audio515914_PlaylistManager");
	}
	
	/**
	 * Shared prefix of every request and broadcast action above, for callers that build filters.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.";
	}
	
	/**
	 * Persisting as well as storing lets readStatus see the value from another component, even
	 * when this service is not running.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(PREFS_STATUS, status);
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = cw.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			// Check if a value has been set for this key
			if (sharedPrefs.contains(PREFS_STATUS))
			{
				String strStatus = sharedPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(strStatus); 
			}
		}
		
		return status;
	}

	private void putStatus(String prefsKey, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null)
			{
				editor.putString(prefsKey, status.name());
				// commit writes synchronously, so the status is on disk before setStatus returns.
				editor.commit();
			}
		}
	}
	
    /**
     * Builds an intent that starts this service to load the given playlist file.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String playlist_filename) 
    {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Audio515914_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, playlist_filename);
    	// A max age of zero makes loadPlaylist accept a saved file of any age.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    	return intent;
    }
    
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) 
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) 
			{
				String filename;
				long maxAgeMillisecs;
				Playlist playlist = null;
				
		    	setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Provide a sensible default value so that this extra can be left out 
		    	// of Intent if it is not required
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); 
				if (filename != null && !"".equals(filename))
				{
    	    		playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled 
						|| (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) 
					{
						if (playlist != null)
						{
							Intent notify_intent = new Intent();
							notify_intent.setAction(ACTION_PLAYLIST_LOADED);
							notify_intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							notify_intent.putExtra(EXTRA_FILENAME, filename);
							notify_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(notify_intent);
						};
					}
					else 
					{
						// The status extra tells receivers why nothing loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING as set inside loadPlaylist.
						Intent notify_intent = new Intent();
						notify_intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notify_intent.addCategory(Intent.CATEGORY_DEFAULT);
						notify_intent.putExtra(EXTRA_STATUS, status.name());
						notify_intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notify_intent);
					}
				}
				else
				{
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				Resources resources;
				String filename;
				boolean save;

				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					// Each id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the first test, because "".equals(null) is
					// false; savePlaylist then rejects it with ERROR_SAVING.
					save = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						resources = getResources();
						if (resources != null)
						{
							// Stored in the field so a cancel intent or onDestroy can stop the
							// expansion while it runs.
							expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.folder);
		    				if (expander != null)
			    			{
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								{
		    		    			// The expander starts from the loaded playlist's id and folder.
		    		    			// These copies carry its source, owner and modes over
		    		    			// to the expanded result.
		    		    			expander.source = playlist.source;
		    		    			expander.ownerClassName = playlist.ownerClassName;
	    		    				expander.shuffleMode = playlist.shuffleMode;
		    		    			expander.repeatMode = playlist.repeatMode;
			    		    		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								};
			    			};
						};
					};
					
					// The expander may be cancelled from the main thread during expand, so this is
					// checked before trusting the result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null)
				    	{
							Intent notify_intent = new Intent();
							notify_intent.setAction(ACTION_PLAYLIST_EXPANDED);
							notify_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist means a later SAVE writes the
							// expanded version.
							currentPlaylist = expandedPlaylist;
							notify_intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(notify_intent);
				    	};
						// Saving runs on the same worker thread after the EXPANDED broadcast, so
						// PLAYLIST_SAVED or ERROR follows it.
						if (save)
						{
							savePlaylist(expandedPlaylist, filename); 
						};
					}
					else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				String filename;
				Playlist playlist;

				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				playlist = currentPlaylist;
				// Writes whatever the static field holds; a null playlist or a null or empty
				// filename ends as ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		// All three helpers read the persisted status, so a status left at LOADING by a killed
		// process stays until the next setStatus.
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
	  	currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Keeps the loader in a field so cancellation can reach it, and returns null on cancel,
	 * failure, staleness, a missing file or an I/O error, with status recording which one.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
	    long last_saved_millisec;
	    long now_millisec;
	    
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) 
		{
    		playlist = null;
		}
		else
		{
			try 
			{
				now_millisec = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancel without failure leaves status at LOADING; onHandleIntent sees the
				// cancelled loader and sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
	            	playlist = null;
				}
				else
				{
					// Because && binds tighter than ||, the test is max <= 0 or 0 <= age <= max:
					// with a max of 86400000, a file saved 3600000 ms ago loads as FRESH, one
					// saved 90000000 ms ago is STALE, and a saved time in the future gives a
					// negative age and is STALE too.
					last_saved_millisec = loader.savedTime;
					// A max age of zero or less means any saved playlist is accepted
					if (maxAgeMillisecs <= 0 
		    		    	|| (now_millisec - last_saved_millisec) >= 0 
		    		    	&& (now_millisec - last_saved_millisec) <= maxAgeMillisecs)
		    	    {
		    	    	playlist = loader.readPlaylist(this);
		    	    	setStatus(PlaylistStatus.FRESH);
		    	    	AudioService.onPlaylistLoaded(playlist);
		    		}
		    	    else
		    	    {
		    	    	setStatus(PlaylistStatus.STALE);
		    	    	playlist = null;
		    	    };
				};
			} 
		    catch (FileNotFoundException e) 
		    {
		    	// Listed before IOException because FileNotFoundException is its subclass;
		    	// reversed, this branch could never run.
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    	playlist = null;
			} 
	    	catch (IOException e) 
	    	{
				e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    	playlist = null;
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null 
				&& filename != null && ! "".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a loader that wraps the playlist to write, so a cancel
			// intent now targets the save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try 
				{
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} 
		    	catch (IOException e)
		    	{
					e.printStackTrace();
			    	setStatus(PlaylistStatus.ERROR_SAVING);
			    	broadcastError(filename, null);
				}
			}
		}
		else
		{
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
		}
	}


	@Override
	public void onCreate() 
	{
		super.onCreate();
		
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// While saving, the loader's state is left alone, so a write in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) 
			{
				// onStartCommand runs on the main thread before the intent is queued, so it can
				// reach a task the worker is already running instead of waiting behind it.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf asks the service to stop; onDestroy then cancels any expander still
				// pending or running.
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	};
	
	/**
	 * Carries the status at the moment of the call, and adds the filename and playlist id only
	 * when they are known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		};
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		};
		broadcastManager.sendBroadcast(intent);
	};

}
