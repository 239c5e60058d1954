/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus twice: in
 * a volatile field for this instance, and in private shared preferences so that static helpers
 * such as readStatus can query it from other components. onHandleIntent dispatches by action: LOAD
 * reads a file through a PlaylistLoader, EXPAND builds a new list from the static loadedPlaylist
 * plus string-array resources, and SAVE writes loadedPlaylist out. CANCEL is handled on the main
 * thread in onStartCommand, which flags the live loader or expander; the worker checks those flags
 * after each step.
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

public class Audio515913_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches on these action names. CANCEL is also acted on in onStartCommand
     * before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev377547.app795739" +
      ".Audio515913.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev377547.app795739" +
      ".Audio515913.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev377547.app795739" +
      ".Audio515913.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev377547.app795739" +
      ".Audio515913.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     * Every action and broadcast name here begins with PREF_PREFIX; the extra keys below do not.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev377547" +
      ".app795739.Audio515913.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev377547" +
      ".app795739.Audio515913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev377547" +
      ".app795739.Audio515913.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev377547" +
      ".app795739.Audio515913.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev377547" +
      ".app795739.Audio515913.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev377547.app795739" +
      ".PlaylistManager.extra.FILENAME";
    /**
     * Carries PlaylistStatus.name(), taken from the status field at the moment of sending.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev377547.app795739" +
      ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev377547" +
      ".app795739.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev377547" +
      ".app795739.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev377547" +
      ".app795739.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev377547" +
      ".app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev377547" +
      ".app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev377547" +
      ".app795739.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev377547" +
      ".app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_PREFIX = "com.mivorio.dev377547.app795739" +
      ".Audio515913.PlaylistManager.";
    /**
     * The preferences file that putStatus writes and readStatus reads; PREF_STATUS is the single
     * key used in it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev377547.app795739" +
      ".Audio515913.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Assigned in onCreate, which runs before any intent is handled, and used by every broadcast.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Written by the worker in setStatus and read on the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent on the main thread and never cleared in this class; the worker
     * polls it during LOAD and EXPAND.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load, expand or save, and kept in fields so that a cancel or onDestroy can
     * reach the one in flight.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE read it, and LOAD and
     * EXPAND replace it before broadcasting.
     */
    private static Playlist loadedPlaylist;

    public Audio515913_PlaylistManager() {
        super("Audio515913_PlaylistManager");
    }


    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when the
     * limit is positive. Without the extra, onHandleIntent falls back to 1000*60*60*24 =
     * 86,400,000 ms.
     */
    static Intent createLoadIntent(Context context, String sourceFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
          Audio515913_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, sourceFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only on a fresh read. Otherwise it returns null and leaves the reason
     * in status (ERROR_LOADING, STALE or NOT_FOUND), which onHandleIntent forwards in the
     * NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String sourceFileName, long maxAgeMillis) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus newStatus;
            try {
                // The time is taken before open, so the time spent opening the file does not add
                // to the file's age.
                final long nowMillis = System.currentTimeMillis();
                playlistLoader.open(this, sourceFileName);
                // A loader that reports cancelled or failed here returns null with status set to
                // ERROR_LOADING; the caller then records a cancel as CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }
                // A negative age means the saved time is in the future; with a positive limit
                // that is treated as stale too.
                final long fileAgeMillis = (nowMillis-playlistLoader.savedTime);
                if (maxAgeMillis > 0 &&
                  (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // Status becomes FRESH and AudioService is told only after readPlaylist returns;
                // an IOException thrown while reading lands in the catch below instead.
                result = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            }
            catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }
        return result;
    }

    /**
     * Reads the persisted value, so it works without a running service instance and returns
     * UNKNOWN if nothing was ever stored. Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
          contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
              PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return PREF_PREFIX;
    }


    /**
     * Lets other code supply the base list for EXPAND and SAVE without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    /**
     * These checks reflect the last status written, which stays stored after the service stops;
     * they do not show whether a worker is actually running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
          status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
          status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
					playlistExpander.cancel();
				}
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving so that a write in progress can finish. The
        // expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() ||
              playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
		}
		if (playlistExpander != null &&
		  (playlistExpander.isPending() ||
		  playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Setting LOADING before anything else means isLoadingOrExpanding is true for the
                // whole load. An empty or null name fails at once, and the error broadcast carries
                // the same value ("" is included, null is omitted).
                setStatus(PlaylistStatus.LOADING);
                final String sourceFileName =
                  intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (sourceFileName == null || "".equals(sourceFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sourceFileName, null);
                    return;
                }
                final Playlist playlist =
                  loadPlaylist(sourceFileName, maxAgeMillis);
                // A cancelled loader ends as CANCELLED_LOADING here, matching the early return in
                // loadPlaylist.
                if (cancelled || (playlistLoader != null &&
                  playlistLoader.isCancelled()) || (playlistExpander != null &&
				  playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(sourceFileName, null);
                    return;
                }
                // The status extra tells receivers why nothing was loaded, using the value left by
                // loadPlaylist.
                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS,
                      status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, sourceFileName);
                    localBroadcast.sendBroadcast(broadcastIntent);
                }
                else {
                    if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting so receivers calling getCurrentPlaylist see the new
                    // playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, sourceFileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                      playlist.id);
                    localBroadcast.sendBroadcast(broadcastIntent);
                    }
                }

            }
            else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Takes a snapshot, so a later setCurrentPlaylist or assignment does not
                    // change the base list during expansion.
                    final Playlist baseList = loadedPlaylist;
                    if (baseList == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    String result = baseList.id;
					Playlist newList = null;
                    // Each id defaults to 0 if absent, and Resources.getStringArray throws
                    // NotFoundException for id 0, so all four extras must be supplied.
                    final int filesResId =
                      intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                      intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                      intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                      intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                      intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the name is not empty. A null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                      intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseList.id);
                        return;
                    }
                    else {
                        if (baseList != null) {
                            Resources res = getResources();
                            if (res != null) {
								playlistExpander = new Playlist.PlaylistExpander(this, baseList.id, baseList.folder);
								if (playlistExpander != null) {
                                    String[] items = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
									// Copies the base list's source, owner, shuffle and repeat
									// settings so the built list keeps them.
									playlistExpander.source = baseList.source;
									playlistExpander.ownerClassName = baseList.ownerClassName;
									playlistExpander.shuffleMode = baseList.shuffleMode;
									playlistExpander.repeatMode = baseList.repeatMode;
									newList = playlistExpander.expand(items, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after expansion, so a cancel that arrives during expand overrides
                    // any built list. The error broadcast carries the base list's id held in
                    // result.
                    if (playlistExpander != null &&
					  playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, result);
                        return;
                    }
                    if (newList == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, result);
                    }
                    else {
                        // AudioService receives the base list, while loadedPlaylist becomes the
                        // new list before the broadcast carries the new id. Saving comes after, so
                        // receivers hear EXPANDED before SAVED or ERROR.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(baseList);
                        if (newList != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = newList;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                          newList.id);
                        localBroadcast.sendBroadcast(broadcastIntent);
                        }

                        if (save) {
                            savePlaylist(newList, filename);
                        }
                    }
                }
                else {
                    if (ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        final String filename =
                          intent.getStringExtra(EXTRA_FILENAME);
                        // Saves whatever is current at the time; if nothing is, savePlaylist
                        // reports ERROR_SAVING.
                        final Playlist playlist = loadedPlaylist;
                        savePlaylist(playlist, filename);
                    }
                    else {
                        if (ACTION_CANCEL.equals(action)) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Success returns early after SAVED. Every other path, whether a null playlist, a null or
     * empty name, or an IOException, ends in ERROR_SAVING and an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onDestroy can see it; the SAVING status set just
            // before keeps onDestroy from cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before this. Null
        // filename and id extras are left out rather than sent empty.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
          playlistId);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * The field serves onDestroy in this instance; the preference serves readStatus callers
     * elsewhere.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
          Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows, and receivers that call readStatus see the new
                // value.
                editor.commit();
            }
        }
    }


    /**
     * Returns the playlist set by the last successful load or expand, or by setCurrentPlaylist;
     * null if none has been set.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }
}
