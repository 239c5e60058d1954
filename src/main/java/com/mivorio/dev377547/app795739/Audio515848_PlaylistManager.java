/*
 * Runs play-list loading, expansion and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome by local broadcast. onHandleIntent dispatches on the intent
 * action: LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a new
 * play-list from the current one plus four string-array resources, and SAVE writes the current
 * play-list. The loaded or expanded play-list is kept in the static currentPlaylist, which EXPAND
 * and SAVE read, so a LOAD or EXPAND must succeed first. Every status change goes both to a field
 * and to SharedPreferences, so the static helpers can query progress from other components. CANCEL
 * is handled on the main thread in onStartCommand so that it reaches work already running.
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
 * Background service that loads, expands and saves play-lists and broadcasts the results.
 */
public class Audio515848_PlaylistManager extends IntentService {
  /**
   * Name of the SharedPreferences file that holds the single STATUS_KEY entry written by
   * saveStatus.
   */
  private static final String PREFS_NAME = "com.mivorio.dev377547.app795739.Audio515848.PlaylistManager";
  /**
   * Static so it outlives each service instance, which is destroyed once its queue empties; a
   * later EXPAND or SAVE in a new instance still finds the play-list here.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it is
   * per instance, so other components use readStatus instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcasterManager;
  /**
   * Holds the loader of the latest load or save; onStartCommand and onDestroy set its state to
   * CANCELLED from the main thread while the worker may be using it.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Set only by CANCEL; LOAD checks it after loading and EXPAND checks it before expanding.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistExpander;

  private static final String ACTION_PREFIX = "com.mivorio.dev377547.app795739.Audio515848.PlaylistManager";
  /* Managing media play-lists */
  private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
  private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
  private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

  private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + ".ERROR";
  private static final String STATUS_KEY = "STATUS";

  /**
   * Unlike ACTION_PREFIX this prefix has no Audio515848 segment, so senders must use these
   * constants rather than building keys from the action prefix.
   */
  private static final String EXTRA_PREFIX = "com.mivorio.dev377547.app795739.PlaylistManager.extra";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
  /**
   * Despite the _ARRAY_NAME suffix, these four extras carry int resource ids, read with
   * getIntExtra.
   */
  private static final String EXTRA_FILES_ARRAY_NAME = EXTRA_PREFIX + ".FILES_RES_ID";
  private static final String EXTRA_TITLES_ARRAY_NAME = EXTRA_PREFIX + ".TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_ARRAY_NAME = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_ARRAY_NAME = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

  /**
   * Returns the prefix of this manager's actions and broadcasts: PREFS_NAME, the preferences
   * name used by saveStatus and readStatus, with a trailing dot.
   */
  public static String getActionPrefix() {
    return PREFS_NAME + ".";
  }

  public Audio515848_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super(Audio515848_PlaylistManager.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Local broadcasts are delivered only to receivers registered in this process.
    broadcasterManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is the one doing the write, so it is not marked cancelled; the
    // expander is cancelled whatever the status.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null) {
        if (playlistLoader.isPending() || playlistLoader.isRunning()) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (playlistExpander != null) {
      if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Creates an intent to tell the play-list manager to load the play-list
   *
   * @param context  The context of the activity starting the service
   * @param filename Name of the file to load
   * @return An intent to launch the service with.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // Explicit component, so the intent always reaches this service.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio515848_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 makes loadPlaylist skip the age check, so any saved copy loads; leaving the
    // extra out would give the 24-hour default instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  private Playlist loadPlaylist(String filename, long maxAge) {
    // Stored in the field before opening so a CANCEL or onDestroy can reach this loader.
    playlistLoader = new Playlist.PlaylistLoader();
    PlaylistStatus error = null;
    Playlist playlist = null;
    try {
      if (playlistLoader != null) {
        // Taken before open, so the age is measured against when loading began.
        long now = System.currentTimeMillis();
        playlistLoader.open(this, filename);
        if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
          long age = now - playlistLoader.savedTime;
          // Example: with maxAge 86,400,000 and a file saved one hour earlier, age is 3,600,000
          // and the play-list loads as FRESH; a savedTime later than now gives a negative age and
          // counts as STALE.
          if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
            playlist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent publishes currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            // A stale file returns null, so onHandleIntent broadcasts PLAYLIST_NOT_LOADED with
            // status STALE.
            setStatus(PlaylistStatus.STALE);
          }
        } else if (playlistLoader.hasFailed()) {
          error = PlaylistStatus.ERROR_LOADING;
        }
      }
    } catch (FileNotFoundException e) {
      error = PlaylistStatus.NOT_FOUND;
    } catch (IOException e) {
      e.printStackTrace();
      error = PlaylistStatus.ERROR_LOADING;
    }
    if (error != null) {
      setStatus(error);
    }
    return playlist;
  }

  /**
   * Save a play-list
   *
   * @param filename Filename to save the play-list to
   */
  private void savePlaylist(Playlist playlist, String filename) {
    IOException error = null;
    // Null or empty input sets ERROR_SAVING and broadcasts an error without a filename extra when
    // filename is null.
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      // Couldn't start the playlist saving
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Save the current play-list
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader != null) {
      try {
        playlistLoader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        error = e;
        e.printStackTrace();
      }
    }
    if (error != null) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcasterManager.sendBroadcast(intent);
  }

  /**
   * Set the status of the play-list manager
   *
   * @param status The new status value
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // The field is set first so broadcastError, which reads it, reports the same value that was
    // persisted.
    saveStatus(STATUS_KEY, status);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends whatever status is current, so callers must call setStatus before this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcasterManager.sendBroadcast(intent);
  }

  private void saveStatus(String statusKey, PlaylistStatus status) {
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(statusKey, status.name());
        // commit writes synchronously, so readStatus on another thread sees the new value once
        // setStatus returns.
        editor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist thePlaylist) {
    currentPlaylist = thePlaylist;
  }

  /**
   * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if the
   * stored name is not a PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
    String statusName = null;
    String defaultName = PlaylistStatus.UNKNOWN.name();
    SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains(STATUS_KEY)))
      statusName = preferences.getString(STATUS_KEY, defaultName);
    theStatus = (statusName != null) ? PlaylistStatus.valueOf(statusName) : theStatus;
    return theStatus;
  }

  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread while onHandleIntent may be busy on the worker, so CANCEL takes
    // effect at once instead of waiting in the queue; super still queues the intent, and
    // onHandleIntent has no CANCEL branch, so it is ignored there.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null) playlistExpander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set before any check so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent the default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        if ((filename != null) && (!"".equals(filename))) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Check for cancellation
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            // Couldn't load from file
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Status here is what loadPlaylist left, for example STALE, NOT_FOUND or
            // ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcasterManager.sendBroadcast(broadcastIntent);
          } else {
            // Remember the loaded play-list
            if (playlist != null) {
              // Announce the play-list is available for use
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Published before the broadcast so receivers calling getCurrentPlaylist already see
              // it.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcasterManager.sendBroadcast(broadcastIntent);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Check that we have a play-list to expand
        Playlist sourcePlaylist = currentPlaylist;
        Playlist playlist = null;
        if (sourcePlaylist != null) {
          final String playlistId = sourcePlaylist.id;
          // A missing extra yields resource id 0, so callers must supply all four ids.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_ARRAY_NAME, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_ARRAY_NAME, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_NAME, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_NAME, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test because "".equals(null) is false; savePlaylist then
          // rejects it with ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(filename))
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // Check for cancellation
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          // Expand the play-list
          else {
            if (sourcePlaylist != null) {
              Resources resources = getResources();
              if (resources != null) {
                // Stored in the field before expanding so onStartCommand and onDestroy can cancel
                // it.
                playlistExpander = new Playlist.PlaylistExpander(this, sourcePlaylist.id, sourcePlaylist.folder);
                if (playlistExpander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  playlistExpander.source = sourcePlaylist.source;
                  playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;
                  playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                  playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                  playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // Check that the expander didn't get cancelled
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the source play-list, while currentPlaylist and the broadcast
            // carry the expanded one.
            AudioService.onPlaylistExpanded(sourcePlaylist);
            if (playlist != null) {
              // Announce the play-list is expanded for use
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcasterManager.sendBroadcast(broadcastIntent);
            }
            // Save the expanded play-list if required
            if (saveAfterExpanding) {
              // Runs after the EXPANDED broadcast, so the final status becomes SAVED or
              // ERROR_SAVING.
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // No current play-list exists, so the error broadcast carries neither filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // If currentPlaylist is null, savePlaylist replaces this with ERROR_SAVING and broadcasts
        // an error.
        setStatus(PlaylistStatus.SAVING);
        // Get the play-list to save
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
    }
  }
}
