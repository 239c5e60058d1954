/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. It also saves every status change to
 * SharedPreferences, so the static status helpers can answer from any component, even after the
 * service has stopped. Load and expand results replace the static current playlist, and expand and
 * save both read it. A cancel request is caught in onStartCommand on the main thread. There it
 * sets volatile flags and cancels the active loader or expander, and the worker checks these
 * between steps.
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

public class Audio515884_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is this prefix plus a suffix, so changing it renames all of
     * them at once for both senders and receivers.
     */
    static public String getActionPrefix() {
    	return "com.mivorio.dev377547.app795739.Audio515884.PlaylistManager.";
    }
    
    // Current playlist, shared with the rest of the app
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist incomingPlaylist) {
    	currentPlaylist = incomingPlaylist;
    }
    
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so the broadcast helpers
     * can use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;
    
    // Track status, loader, expander for interrupts/shutdown
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread that fills them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Reads the persisted status, not the instance field, so it works without a running service;
     * it returns UNKNOWN when the key is absent, and valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus statusPref = PlaylistStatus.UNKNOWN;
        SharedPreferences mPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev377547.app795739.Audio515884.PlaylistManager", 0);
        if (mPrefs != null && mPrefs.contains("STATUS")) {
        	statusPref = PlaylistStatus.valueOf(mPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusPref;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus statusPref = readStatus(contextWrapper);
        return (statusPref == PlaylistStatus.LOADING || statusPref == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus statusPref = readStatus(contextWrapper);
        return (statusPref == PlaylistStatus.SAVING || statusPref == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus statusPref = readStatus(contextWrapper);
        return (statusPref == PlaylistStatus.EXPANDING);
    }
    
    /**
     * The name given to the superclass names the worker thread that runs onHandleIntent.
     */
    public Audio515884_PlaylistManager() {
        super("Audio515884_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when maxAgeMillis is above zero, so a saved playlist of any age is read.
     */
    static Intent createLoadIntent(Context context, String filepath) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio515884_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", filepath);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// If status is not SAVING, check to see if loader was in the middle of reading or writing a file
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	// If the expander is still working, cancel it
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
            	// LOADING is saved before any work, so isLoadingOrExpanding reports true for the
            	// whole load.
            	setStatus(PlaylistStatus.LOADING);
            	Playlist playlist = null;
            	final String filepath = intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME");
                // The 86400000 default applies only when the extra is absent; createLoadIntent
                // always puts 0.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                
                // Attempt to load the playlist
                if (filepath != null && !"".equals(filepath)) {
                	playlist = loadPlaylist(filepath, maxAgeMillis);
                } else {
                	// A null or empty path fails at once with ERROR_LOADING, and the broadcast
                	// carries no FILENAME extra because broadcastError skips null names.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filepath, null);
                	return;
                }
                
                // If the service, the loader or the expander was cancelled, exit
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filepath, null);
                	return;
                }

                // A null result can follow STALE, NOT_FOUND or ERROR_LOADING, or FRESH if
                // readPlaylist returned null; the STATUS extra lets receivers tell these cases
                // apart.
                if (playlist == null) {
                	// Playlist not loaded - notify UI
                	Intent statusIntent = new Intent();
                	statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                	statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	statusIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS", status.name());
                	statusIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", filepath);
                	broadcastManager.sendBroadcast(statusIntent);
                } else {
                        // Notify UI that the playlist loaded
                        if (playlist != null) {
                        	// Signal broadcast of loaded playlist
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist sees the new one.
                            Audio515884_PlaylistManager.currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", filepath);
                            playlistLoadedIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                	return;
                }
                
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            	Playlist playlist = null;
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion always starts from the shared current playlist; when there is none,
            	// the outer else sets ERROR_EXPANDING and broadcasts with neither a file name nor
            	// an id.
            	Playlist originalPlaylist = currentPlaylist;
            	String playlistId = null;
            	if (originalPlaylist != null) {
            		playlistId = originalPlaylist.id;
                	// Resource ids of the string arrays that describe the tracks
                	final int filesResId = intent.getIntExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID", 0);
                	final int titlesResId = intent.getIntExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID", 0);
                	final int descriptionsResId = intent.getIntExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	final int trackTypesResId = intent.getIntExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	final String expandedPlaylistFilepath = intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME");
            		// Saving needs the SAVE flag set and a path other than empty; a null path
            		// passes this test, and savePlaylist then ends with ERROR_SAVING.
            		final boolean saveExpandedPlaylist = !("".equals(expandedPlaylistFilepath)) && intent.getBooleanExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (!cancelled) {
                    	if (originalPlaylist != null) {
                    		final Resources res = getResources();
                    		if (res != null) {
                    			// The expander is stored in a field before the long expand call,
                    			// so onStartCommand or onDestroy can cancel it midway.
                    			this.expander = new Playlist.PlaylistExpander(this, originalPlaylist.id, originalPlaylist.folder);
                    			if (this.expander != null) {
                    		        final String[] fileStrings = res.getStringArray(filesResId);
                    		        final String[] titleStrings = res.getStringArray(titlesResId);
                    		        final String[] descriptionStrings = res.getStringArray(descriptionsResId);
                    		        final String[] trackTypeStrings = res.getStringArray(trackTypesResId);
        	                    	// Source, owner and modes are copied from the original
        	                    	// playlist so the expanded one keeps them.
        	                    	expander.source = originalPlaylist.source;
        	                    	expander.ownerClassName = originalPlaylist.ownerClassName;
        	                    	expander.shuffleMode = originalPlaylist.shuffleMode;
        	                    	expander.repeatMode = originalPlaylist.repeatMode;
                    	            playlist = expander.expand(fileStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
                    			}
                    		}
                    	}
                    } else {
                    	// The cancelled flag was already set before expansion began, so nothing is
                    	// built and the original id is reported.
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, originalPlaylist.id);
                    	return;
                    }

                // If the expander was cancelled, exit
                if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	return;
                }
            
                if (playlist != null) {
                	// AudioService is told about the original playlist, not the expanded one,
                	// before the shared playlist is replaced.
                	setStatus(PlaylistStatus.EXPANDED);
                	AudioService.onPlaylistExpanded(originalPlaylist);
                	if (playlist != null) {
    	            	// Signal broadcast of expanded playlist
    	                Intent playlistExpandedIntent = new Intent();
    	                playlistExpandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    	                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio515884_PlaylistManager.currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    	                broadcastManager.sendBroadcast(playlistExpandedIntent);
                	}
                	// The save runs after the expanded broadcast, so a failed save changes the
                	// status from EXPANDED to ERROR_SAVING but the expansion still counts.
                	if (saveExpandedPlaylist) {
                		savePlaylist(playlist, expandedPlaylistFilepath);
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                	return;
                }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
                
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	// This writes the shared current playlist; if none is set or the name is null or
            	// empty, savePlaylist ends with ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
                
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This override runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is busy. The CANCEL intent itself still reaches onHandleIntent,
        // which does nothing with it. cancelled is only assigned here, so for the rest of this
        // instance each later load or expand ends as cancelled.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null in every case except a fresh read. When the loader is cancelled but has not
     * failed, no branch sets a status, so LOADING stays saved.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            	// The time is taken before open so that the time spent opening is not counted in
            	// the age.
            	long now = System.currentTimeMillis();
            	loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                	long age = (now - loader.savedTime);
                	// Example: with a max age of 86400000 and an age of 90000000, the playlist is
                	// STALE and is not read. A negative age, meaning a saved time in the future,
                	// also counts as stale.
                	if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    	setStatus(PlaylistStatus.STALE);
                	} else {
                		// FRESH is saved and AudioService is notified only after readPlaylist
                		// returns; an IOException thrown from the read skips both and records
                		// ERROR_LOADING.
                		playlist = loader.readPlaylist(this);
                    	setStatus(PlaylistStatus.FRESH);
                    	AudioService.onPlaylistLoaded(playlist);
                	}
                } else if (loader.hasFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * The field feeds the STATUS extra in broadcasts, and the preference feeds the static helpers,
     * so both are always updated together.
     */
    private void setStatus(PlaylistStatus updatedStatus) {
    	status = updatedStatus;
    	saveStatusPref("STATUS", updatedStatus);
    }
    
    /**
     * Replacing the loader field with a writer lets onDestroy see it, and the SAVING status keeps
     * onDestroy from cancelling it. The success path returns early, so the error status and
     * broadcast run only on bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null) return;
        	try {
        		loader.write(this, filename);
            	setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    /**
     * commit writes the preference synchronously, so another component calling readStatus right
     * after setStatus sees the new value.
     */
    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences mPrefs = getSharedPreferences("com.mivorio.dev377547.app795739.Audio515884.PlaylistManager", 0);
        if (mPrefs != null) {
        	SharedPreferences.Editor mPrefsEdit = mPrefs.edit();
        	if (mPrefsEdit != null) {
        		mPrefsEdit.putString(key, value.name());
        		mPrefsEdit.commit();
        	}
        }
    }
    
    /**
     * The STATUS extra is read from the field when the broadcast is sent, so each caller sets the
     * status first; the expanderId parameter is sent as the PLAYLIST_ID extra.
     */
    private void broadcastError(String filename, String expanderId) {
    	Intent statusIntent = new Intent();
    	statusIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    	statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	statusIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
        	statusIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (expanderId != null) {
        	statusIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.PLAYLIST_ID", expanderId);
    	}
    	broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Sent only after write returns without an exception, once the status is already SAVED.
     */
    private void broadcastPlaylistSaved(String filepath) {
        Intent savePlaylistIntent = new Intent();
        savePlaylistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savePlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savePlaylistIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", filepath);
        broadcastManager.sendBroadcast(savePlaylistIntent);
    }
}
