/*
 * Loads, expands and saves a playlist on this IntentService's worker thread, and reports each
 * outcome through local broadcasts. Each step records a status both in a field and in private
 * SharedPreferences, so other components can poll it through readStatus and the isXxx helpers
 * without binding. The loaded or expanded playlist is kept in the static currentPlaylist, which
 * later EXPAND and SAVE requests act on; without it they end in ERROR_EXPANDING or ERROR_SAVING. A
 * CANCEL intent is acted on in onStartCommand on the main thread, where it sets volatile flags
 * that the worker thread checks after its load or expand returns.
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
 * As an IntentService it handles queued intents one at a time on a single worker thread, so LOAD,
 * EXPAND and SAVE never overlap within one instance.
 */
public class Audio515857_PlaylistManager extends IntentService {
    /**
     * Constants ending in ".action.X" are requests sent to this service, and those ending in
     * ".broadcast.X" are local broadcasts it sends back.
     */
    static final String ACTION_BROADCAST_LOADED =
        "com.mivorio.dev377547.app795739.Audio515857.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_SAVED =
        "com.mivorio.dev377547.app795739.Audio515857.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_CANCEL = "com.mivorio.dev377547.app795739.Audio515857.PlaylistManager.action.CANCEL";
    static final String ACTION_ERROR = "com.mivorio.dev377547.app795739.Audio515857.PlaylistManager.broadcast.ERROR";
    static final String ACTION_EXPAND = "com.mivorio.dev377547.app795739.Audio515857.PlaylistManager.action.EXPAND";
    static final String ACTION_EXPANDED = "com.mivorio.dev377547.app795739.Audio515857.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_LOAD = "com.mivorio.dev377547.app795739.Audio515857.PlaylistManager.action.LOAD";
    static final String ACTION_NOT_FOUND =
        "com.mivorio.dev377547.app795739.Audio515857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_SAVE = "com.mivorio.dev377547.app795739.Audio515857.PlaylistManager.action.SAVE";
    /**
     * Extra keys use a shorter prefix without the Audio515857 segment, so they do not start with
     * the string returned by getActionPrefix.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS";
    static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * Private preference file holding one entry, the current status stored as its enum constant
     * name.
     */
    private static final String PREFERENCE_FILE_NAME =
        "com.mivorio.dev377547.app795739.Audio515857.PlaylistManager";
    private static final String PREFERENCE_KEY_STATUS = "STATUS";
    
    /**
     * Static, so it survives the service instance that IntentService stops once its queue is
     * empty, and stays available to later requests and to getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a CANCEL arrives every later LOAD or EXPAND handled by this
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistFile;
    private LocalBroadcastManager broadcastManager;
    
    public Audio515857_PlaylistManager() {
        super("Audio515857_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist skip the age check, whereas a LOAD intent without this
     * extra gets onHandleIntent's one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
            context, Audio515857_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed; the caller
     * tells these cases apart by the status set here, which stays unchanged for the cancelled and
     * failed cases.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus errCode = null;
        // Kept in a field so a CANCEL or onDestroy on the main thread can mark this loader
        // cancelled while open is still running.
        playlistFile = new Playlist.PlaylistLoader();
        
        if (playlistFile != null) {
            try {
                // Time is taken before open, so the age is measured from the start of the load.
                long currentTime = System.currentTimeMillis();
                playlistFile.open(this, filename);
                
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // For example, with savedTime 1,000 ms before currentTime and the default max
                    // age 86,400,000, the age is 1,000 and the playlist is read; a savedTime in
                    // the future gives a negative age, which is rejected unless the max age is 0
                    // or less.
                    long playlistAge = currentTime - playlistFile.savedTime;
                    
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillisecs <= 0L || (playlistAge >= 0L && playlistAge <= maxAgeMillisecs)) {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist here, before onHandleIntent
                        // checks for cancellation and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } 
            } catch (FileNotFoundException e) {
                errCode = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errCode = PlaylistStatus.ERROR_LOADING;
            } 
            
            // Both catch branches only record a code, so a single setStatus applies whichever one
            // fired.
            if (errCode != null)
                setStatus(errCode);
        }
        
        return playlist;
    }
    
    /**
     * Static and taking a ContextWrapper so an activity or another service can read the last
     * stored status; it returns UNKNOWN when nothing has been stored yet, and otherwise turns the
     * name written by putStoredStatus back into the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences
            (PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null) {
            if (prefs.contains(PREFERENCE_KEY_STATUS)) {
                String ordinalVal =
                    prefs.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(ordinalVal);
            }
        } 
        
        return status;
    }
    
    /**
     * Matches the start of every ACTION_ constant in this class, both request and broadcast
     * actions.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev377547.app795739.Audio515857.PlaylistManager.";
    }
    
    /**
     * Lets a caller supply the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
     * with an error broadcast; errStringId only serves as a flag that an error happened.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        String errStringId = null;
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in a field, but onDestroy leaves this loader alone while the status is SAVING,
            // so a write in progress is not marked cancelled.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    errStringId = PlaylistStatus.ERROR_SAVING.name();
                } 
            }
        } else {
            errStringId = PlaylistStatus.ERROR_SAVING.name();
        } 
        
        if (errStringId != null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // No playlist id is attached to save errors, only the filename.
            sendErrorBroadcast(filename, null);
        }
    }
    
    /**
     * The field feeds the EXTRA_STATUS of later broadcasts, and the stored copy is what the static
     * readers see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStoredStatus(PREFERENCE_KEY_STATUS, status);
    }
    
    private void sendSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private void putStoredStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is persisted
                // before any broadcast that follows it.
                edit.commit();
            }
        }
    }
    
    /**
     * EXTRA_STATUS comes from the status field, so callers must call setStatus before this to
     * report the right reason.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These checks read the persisted value, so they reflect the last status written by any
     * instance, even one already destroyed; for example, after a successful load the stored value
     * is FRESH and all three return false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Every send method depends on broadcastManager, so none of them can run before onCreate.
     */
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Cancels the loader unless a save is in progress, and cancels the expander if it is pending
     * or running, so the worker sees the cancellation once its current step returns.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null
            && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }
    
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String playlistFilename;
            Playlist playlist;
            
            String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the maximum age is 86,400,000 ms, one day.
                long maxAgeMillisecs = intent.getLongExtra
                    (EXTRA_MAX_AGE_MILLISECS, 86400000L);
                playlist = null;
                
                // A null or empty filename never reaches loadPlaylist and ends with ERROR_LOADING
                // and an error broadcast.
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(playlistFilename, null);
                    return;
                } 
                
                // Cancellation is checked after the load and wins even when a playlist was read,
                // so currentPlaylist keeps its old value and the stored FRESH status is
                // overwritten.
                if (cancelled
                    || playlistFile != null && playlistFile.isCancelled()
                    || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(playlistFilename, null);
                    
                    return;
                } 
                
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } 
                    
                } else {
                    // The not-found broadcast carries the reason as its status: NOT_FOUND, STALE,
                    // ERROR_LOADING, or LOADING when the loader was cancelled or failed without
                    // throwing.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_NOT_FOUND);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                
                if (playlist != null) {
                    playlistId = playlist.id;
                    
                    // Four resource ids name parallel string arrays of files, titles, descriptions
                    // and track types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    playlistFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpand =
                        !"".equals(playlistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                        
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        
                        if (resources != null) {
                            // Source, owner class, shuffle and repeat modes are copied from the
                            // current playlist, so the expanded playlist keeps them.
                            expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.folder);
                            
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] filenamesTitles = resources.getStringArray(titlesResId);
                                String[] filenamesDescriptions = resources.getStringArray(descriptionsResId);
                                String[] filenamesTrackTypes = resources.getStringArray(trackTypesResId);
                                expander.source = playlist.source;
                                expander.ownerClassName = playlist.ownerClassName;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = expander
                                    .expand(filenames, filenamesTitles, filenamesDescriptions, filenamesTrackTypes).build();
                            }
                        } 
                    } 
                    // expander.cancel() may be called from another thread during expand, so
                    // cancellation is checked again after building.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    
                    // The audio service is handed the original playlist, before currentPlaylist is
                    // replaced with the expanded one and the expanded broadcast is sent.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } 
                        
                        // Saving runs on the same worker thread, moving the status from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand)
                            savePlaylist(expandedPlaylist, playlistFilename);
                        
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } 
                    
                } else {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } 
                
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE always writes currentPlaylist, so a failed or cancelled load leaves the
                // previous playlist to be saved.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            } 
        } 
    }
    
    /**
     * Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead of
     * waiting in the queue behind the work it is meant to stop; stopSelf then asks the service to
     * stop, after which onDestroy cancels again.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                
                if (expander != null)
                    expander.cancel();
                
                stopSelf();
            } 
        } 

        // The super call still queues every intent, CANCEL included, and onHandleIntent ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
