/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches by action. Load reads a file through a
 * PlaylistLoader with an optional age check. Expand builds a new playlist from four string-array
 * resources through a PlaylistExpander and can then save it. Save writes the current playlist.
 * Every status change goes through setStatus, which keeps the volatile field and the
 * shared-preference entry in step. A cancel intent is caught in onStartCommand on the main thread,
 * which marks the loader and expander cancelled while the worker checks them once its step
 * returns.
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
 * IntentService that loads, expands and saves the playlist on one worker thread, one intent at a
 * time. Each outcome is sent as a local broadcast, and the last status is written to shared
 * preferences so other components can read it through readStatus.
 */
public class Audio515889_PlaylistManager extends IntentService
{
  /**
   * The action and broadcast names are assigned in the static block below from one package-based
   * prefix; the extra keys use a separate prefix without the Audio515889 part.
   */
  static private String ACTION_PREFIX;

  static private String ACTION_LOAD;
  static private String ACTION_EXPAND;
  static private String ACTION_CANCEL;
  static private String ACTION_SAVE;
  
  static private String EXTRA_FILENAME;
  static private String EXTRA_PLAYLIST_ID;
  static private String EXTRA_MAX_AGE_MILLISECS;
  /**
   * Carried by error and not-loaded broadcasts as the PlaylistStatus name, so receivers can tell
   * why the request ended.
   */
  static private String EXTRA_STATUS = "com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS";
  
  /**
   * Extras read only by the expand action; a missing int extra reads as 0.
   */
  static private String EXTRA_FILES_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID";
  static private String EXTRA_TITLES_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID";
  static private String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static private String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static private String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  static private String BROADCAST_PREFIX;

  static private String BROADCAST_PLAYLIST_LOADED;
  static private String BROADCAST_PLAYLIST_NOT_LOADED;
  static private String BROADCAST_PLAYLIST_EXPANDED;
  static private String BROADCAST_PLAYLIST_SAVED;
  static private String BROADCAST_ERROR;
  
  /**
   * Preference file and key under which setStatus stores the status enum name.
   */
  private static final String PREFS_NAME = "com.mivorio.dev377547.app795739.Audio515889.PlaylistManager";
  private static final String STATUS = "STATUS";
  
  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so it outlives any one service instance; expand and save read it, and broadcastResult
   * and broadcastExpanded replace it.
   */
  private static Playlist currentPlaylist = null;

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;

    static {
    String pkg = "com.mivorio.dev377547.app795739.Audio515889";
    ACTION_PREFIX = pkg + ".PlaylistManager.action.";

    ACTION_LOAD = ACTION_PREFIX + "LOAD";
    ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    ACTION_SAVE = ACTION_PREFIX + "SAVE";
    
    EXTRA_FILENAME = "com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME";
    EXTRA_PLAYLIST_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.PLAYLIST_ID";
    EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS";

    BROADCAST_PREFIX = pkg + ".PlaylistManager.broadcast.";
    BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  }
  
  private volatile Playlist.PlaylistExpander expander;
  
  public Audio515889_PlaylistManager() {
    // The name is given to the IntentService worker thread.
    super("Audio515889_PlaylistManager");
  }

  // Creates an intent that loads the playlist saved in the specified file.
  static Intent createLoadIntent(Context context, String filename) {
    Intent rc = new Intent(ACTION_LOAD, null, context, Audio515889_PlaylistManager.class);
    rc.putExtra(EXTRA_FILENAME, filename);
	// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	// gets the 24-hour default in onHandleIntent instead.
	rc.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return rc;
  }
  
  /**
   * Returns null when the file is stale, missing, failed or cancelled. A cancelled loader that has
   * not failed sets no status here, so the caller's LOADING stays until onHandleIntent checks
   * cancellation.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    loader = new Playlist.PlaylistLoader();
    Playlist theList = null;
    if (loader != null) {
      try { 
        // The age is measured from the moment before open, so time spent opening the file does not
        // count toward it.
        long loadStart = System.currentTimeMillis();
        loader.open(this, filename);
        
        // savedTime is only meaningful after a successful open, so the age test sits inside this
        // branch.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // A negative age means the file's saved time is later than the load start. With a
          // positive max age that also counts as stale. For example, with a max age of 86400000
          // (24 hours), a file saved 25 hours ago is STALE and is not read.
          long age = loadStart - loader.savedTime;
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            theList = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new list before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(theList);
          }
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } 
      catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so this catch must stay first to
        // report NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
    	e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return theList;
  }
  
  /**
   * Yields UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
   * stored string is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    if (settings != null && settings.contains(STATUS)) {
      status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * These helpers read the persisted status, not the instance field, so they need only a context
   * and no running service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static void setCurrentPlaylist(Playlist list) {
    currentPlaylist = list;
  }
  

  /**
   * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
   * without touching any file.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);            
    // The loader field now wraps the playlist being written; onDestroy leaves it alone while the
    // status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader != null) {
      try {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    } 
  }

  /**
   * Returns a fixed string; ACTION_PREFIX adds "action." after this same text.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev377547.app795739.Audio515889.PlaylistManager.";
  }

  /**
   * commit writes synchronously on the calling thread, so the stored status matches the field
   * before the method returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus(STATUS, status);
  }

  private void putStatus(String name, PlaylistStatus status) {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(name, status.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Includes the status set just before, such as CANCELLED_LOADING or ERROR_SAVING.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
	super.onCreate();
    // Every broadcast method uses this manager, so it must be set before the first intent is
    // handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is not cancelled, so a write in progress is not abandoned.
    if (status != PlaylistStatus.SAVING &&
        loader != null &&
        (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    
    if (expander != null &&
        (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A restarted service can be handed a null intent.
    if (intent == null) return;

    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);

      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // With no max-age extra, files saved more than 24 hours ago count as stale.
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

      Playlist theList = null;

      if (filename != null && !"".equals(filename)) {
        theList = loadPlaylist(filename, maxAge);
        // Any one of the three cancel signals wins over a loaded list, which is then not
        // broadcast.
        if (cancelled || 
            (loader != null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if ((theList != null)) {
          broadcastResult(theList, filename);
        }
        else {
          // The status extra tells receivers why, for example STALE or NOT_FOUND.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } 
      else {
        // A null or empty filename fails at once without creating a loader.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    } 
    else {
      if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist theList = getCurrentPlaylist();
        Playlist expandedList = null;
        
        if (theList == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = theList.id;

        // Resource ids of the string arrays that describe the tracks.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing filename is not equal to "", so with the flag set it still reaches
        // savePlaylist, which then reports ERROR_SAVING.
        final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        
        // Handles a cancel that arrived before expansion began.
        if (cancelled) {
          expandedList = null;
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, theList.id);
          return;
        }
        else {
          if (theList != null) {
	        Resources res = getResources();
	        if (res != null) {
	          expander = new Playlist.PlaylistExpander(this, theList.id, theList.folder);
	          if (expander != null) {
        	    // Each of the four ids must name a string array resource; 0, the default when an
        	    // extra is missing, names none.
        	    String[] files = res.getStringArray(filesResId);
        	    String[] titles = res.getStringArray(titlesResId);
        	    String[] descriptions = res.getStringArray(descriptionsResId);
        	    String[] trackTypes = res.getStringArray(trackTypeResId);
        	    
        	    // The expanded list takes these settings from the current list, so source, owner
        	    // and play modes carry over.
        	    expander.source = theList.source;
        	    expander.ownerClassName = theList.ownerClassName;
        	    expander.shuffleMode = theList.shuffleMode;
	        	expander.repeatMode = theList.repeatMode;
	        	
	        	expandedList = expander.expand(files, titles, descriptions, trackTypes).build();
	          }
	        }
          }
        }
        // A null expander, as when getResources returns null, leaves expandedList null and leads
        // to ERROR_EXPANDING.
        if (expander == null || !expander.isCancelled()) {
          if (expandedList != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(theList);
            // broadcastExpanded makes the expanded list current; the save below gets the same list
            // directly.
            broadcastExpanded(expandedList);
            if (saveAfter) {
              savePlaylist(expandedList, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again once its inputs pass the check.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      } 
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  private void broadcastExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The field is replaced before sending, so a receiver calling getCurrentPlaylist sees the
      // list named in the broadcast.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastResult(Playlist playlist, String filename) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * This runs on the main thread before the intent is queued, so a cancel takes effect while the
   * worker is busy instead of waiting its turn. The cancel intent is still queued, and
   * onHandleIntent then does nothing for it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // The flag is never reset within this instance, so each later expand is refused until the
        // service is recreated.
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
