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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio515874_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds the last status, so callers can read it through readStatus()
	 * without a reference to a running service instance.
	 */
	private static final String PREFS = "com.mivorio.dev377547.app795739.Audio515874.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_PREFIX = "com.mivorio.dev377547.app795739.PlaylistManager.extra.";
    
	/**
	 * Every action and broadcast name is built from this prefix; senders and receivers must use
	 * the same "action." or "broadcast." suffix for matches to succeed.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev377547.app795739.Audio515874.PlaylistManager.";
	}
	
  /**
   * Contains state managed when loading and saving a playlist file.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  /**
   * Contains state managed when expanding the shared playlist from resource arrays.
   */
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Set only by a CANCEL intent in onStartCommand() and never reset, so every later intent this
   * instance handles is treated as cancelled.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the playlist outlives any one service instance and is shared with callers that use
   * getCurrentPlaylist().
   */
  private static Playlist sharedPlaylist;
  private LocalBroadcastManager broadcastManager;
  
    /**
     * Creates the service, naming its worker thread.
     */
    public Audio515874_PlaylistManager() {
            super("Audio515874_PlaylistManager");
    }

    /**
     * Builds a LOAD request. Passing 0 here overrides the one-day default that onHandleIntent()
     * uses when the extra is absent.
     */
    static Intent createLoadIntent( Context context, String playlistFileName ) {
    	final Intent result = new Intent( getActionPrefix()+ "action.LOAD", null, context, Audio515874_PlaylistManager.class );
        
        result.putExtra( EXTRA_PREFIX + "FILENAME", playlistFileName );
        // MAX_AGE of 0 disables the age check.  A MAX_AGE > 0 rejects a
        // file older than MAX_AGE millisecs as stale
        result.putExtra( EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0l );
        
    	return result;
    }
    
    /**
     * A null playlist, or a null or empty file name, fails at once with ERROR_SAVING. Any
     * IOException ends the same way after the stack trace is printed.
     */
    private void savePlaylist( Playlist toSave, String toFileName ) {
    	if ( ( toSave == null ) || ( toFileName == null ) || ( "".equals( toFileName ) ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            sendErrorBroadcast( toFileName, null );
            return;
    	}
    	
        setStatus( PlaylistStatus.SAVING );
        loader = new Playlist.PlaylistLoader( toSave );
        if ( loader != null ) {
            try {
				loader.write( this, toFileName );
	            // Status is set before the broadcast so a receiver that calls readStatus() already
	            // sees SAVED.
	            setStatus( PlaylistStatus.SAVED );
	            sendSavedBroadcast( toFileName );
				return;
			}
            catch ( IOException eIO ) {
				eIO.printStackTrace();
			}
        }
        setStatus( PlaylistStatus.ERROR_SAVING );
        sendErrorBroadcast( toFileName, null );
    }  

	/**
	 * Remember the given status.
	 */
	private void setStatus( PlaylistStatus newStatus ) {
		// The broadcast helpers read this field through status.name(), so the status must be set
		// before sending any broadcast.
		status = newStatus;
		// Persisted too, so the static status checks see the same value as this instance.
		saveStatus( PREF_STATUS, newStatus );
	}
	
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed, and sets the
	 * matching status in each case except cancel or failure. Those two leave LOADING in place for
	 * the caller to replace.
	 */
	private Playlist loadPlaylist( String fromFileName, long maxAgeMillis ) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                // The start time is taken before open(), so time spent reading the file does not
                // count toward its age.
                final long startTimeMillis = System.currentTimeMillis();
                
                // Attempt to load the playlist file
				loader.open( Audio515874_PlaylistManager.this, fromFileName );
				
				// Use the loaded file only if the loader is still valid
				if ( ( ! loader.isCancelled() ) && ( ! loader.hasFailed() ) ) {
					// Example: start 10,000 and saved time 4,000 give an age of 6,000 ms. With a
					// maximum of 5,000 the file is STALE. A negative age, meaning a saved time
					// after the start, is also STALE, but only while the check is enabled
					// (maxAgeMillis > 0).
					final long ageMillisecs = startTimeMillis - loader.savedTime;
					// If the playlist is not fresh...
					if ( ( maxAgeMillis > 0 ) && ( ( ageMillisecs < 0 ) || ( ageMillisecs > maxAgeMillis ) ) ) {
						setStatus( PlaylistStatus.STALE );
						result = null;
					}
					else {
						result = loader.readPlaylist( Audio515874_PlaylistManager.this );
				        setStatus( PlaylistStatus.FRESH );
				        
				        // Hand the resulting playlist to the audio service
				        AudioService.onPlaylistLoaded( result );
					}
				}
				else {
					if ( loader.hasFailed() ) {
						setStatus( PlaylistStatus.ERROR_LOADING );
					}
					result = null;
				}
            } 
			catch ( FileNotFoundException eNF ) {
                // This catch must stay before the IOException one because FileNotFoundException is
                // a subclass. A missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
                result = null;
            } 
			catch ( IOException eIO ) {
                eIO.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
                result = null;
			}
        }
        return( result );
	}

    
	/**
	 * Retrieve the saved status from the shared preferences.
	 * @param manager Context used to read the preferences
	 * @return Status saved earlier, or UNKNOWN if none was saved.  Update
	 * any UI in response to broadcast events rather than from this value.
	 */
	static PlaylistStatus readStatus( ContextWrapper manager ) {
        // Stays UNKNOWN if nothing was ever saved. valueOf() throws IllegalArgumentException for a
        // stored string that names no constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = manager.getSharedPreferences( PREFS, Context.MODE_PRIVATE );
        if ( prefs != null ) {
        	if ( prefs.contains( PREF_STATUS ) ) {
        		String value = prefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() );
        		result = PlaylistStatus.valueOf( value );
        	}
        }
        return ( result );
	}
	
	/**
	 * Persist the given status under the given preference name.
	 */
	private void saveStatus( String name, PlaylistStatus status ) {
        final SharedPreferences prefs = getSharedPreferences( PREFS, Context.MODE_PRIVATE );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
	            editor.putString( name, status.name() );
	            // commit() writes synchronously, so the status is on disk before the following
	            // broadcast is sent.
	            editor.commit();
            }
        }
	}
	
	/**
	 * Always carries the current status. The file name and playlist id are added only when they
	 * are non-null.
	 */
	private void sendErrorBroadcast( String fileName, String playlistId ) {
    	// Broadcast an intent to tell whoever cares that an operation failed
    	Intent intent = new Intent();
    	intent.setAction( getActionPrefix() + "broadcast." + "ERROR" );
    	intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_PREFIX + "STATUS", status.name() );
        
        if ( fileName != null ) {
        	intent.putExtra( EXTRA_PREFIX + "FILENAME", fileName );
        }
        if ( playlistId != null ) {
        	intent.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", playlistId );
        }
    	
    	// LocalBroadcastManager delivers only within this process.
    	broadcastManager.sendBroadcast( intent );
	}
	
	/**
	 * Internal broadcast helper.
	 * @param fileName Name of the saved file
	 */
	private void sendSavedBroadcast( String fileName ) {
		// Broadcast an intent to tell whoever cares that a playlist has been saved
		Intent intent = new Intent();
		intent.setAction( getActionPrefix() + "broadcast." + "PLAYLIST_SAVED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
	    intent.putExtra( EXTRA_PREFIX + "FILENAME", fileName );
		broadcastManager.sendBroadcast( intent );
	}
	
	/**
	 * Returns the shared playlist, which is kept in a static field.
	 * @return The in-memory shared playlist object.
	 */
	static  Playlist getCurrentPlaylist() { 
		return( Audio515874_PlaylistManager.sharedPlaylist );
	}

	
    static boolean isExpanding( ContextWrapper manager ) {
    	final boolean result = ( readStatus( manager ) == PlaylistStatus.EXPANDING );
    	return ( result );
    }
    
    static boolean isLoadingOrExpanding( ContextWrapper manager ) {
    	final PlaylistStatus status = readStatus( manager );
    	final boolean result = ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
    	return ( result );
    }
    
    static boolean isSavingOrExpanding( ContextWrapper manager ) {
    	final PlaylistStatus status = readStatus( manager );
    	final boolean result = ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
    	return ( result );
    }
  	
  static void setCurrentPlaylist( Playlist toShare ) { 
  	Audio515874_PlaylistManager.sharedPlaylist = toShare;
  }
  
  /**
   * Lifecycle method.
   */
  @Override
  public void onCreate() {
  	super.onCreate();
  	// The broadcast helpers rely on this field, so no broadcast can be sent before onCreate() has
  	// run.
  	broadcastManager = LocalBroadcastManager.getInstance( this );
  }

  
    @Override
    public void onDestroy() {
    	if ( ( status != PlaylistStatus.SAVING ) && ( loader != null ) ) { // Cannot cancel a save
            // Cancel this loader when killed
	    	if ( ( loader.isPending() ) || ( loader.isRunning() ) ) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	if ( ( expander != null ) ) { 
	    	if ( ( expander.isPending() ) || ( expander.isRunning() ) ) {
	    		expander.cancel();
	    	}
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            // LOAD ACTION
            if ( ( getActionPrefix() + "action.LOAD" ).equals( action ) ) {
                // LOADING is persisted before the extras are checked, so even a request with no
                // file name shows LOADING briefly.
                setStatus( PlaylistStatus.LOADING );
                
                // Note the default maximum age is 1 day.
                String fileName = intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
                // The default of 1*24*60*60*1000 is 86,400,000 ms and applies only when the extra
                // is absent.
                long maxAgeMillis = intent.getLongExtra( EXTRA_PREFIX + "MAX_AGE_MILLISECS", 1*24*60*60*1000l ); // 1 day

                if ( ( fileName != null ) && ( ! "".equals( fileName ) ) ) {
	                Playlist loaded = loadPlaylist( fileName, maxAgeMillis );
	                // If the load was cancelled...
	                if ( ( cancelled ) || ( ( loader != null ) && ( loader.isCancelled() ) ) || ( ( expander != null ) && ( expander.isCancelled() ) ) ) {
	                    setStatus( PlaylistStatus.CANCELLED_LOADING );
	                    sendErrorBroadcast( fileName, null );
	                }
	                // Else broadcast whether the playlist was loaded...
	                else if ( loaded == null ) {
	                	// Broadcast an intent to tell whoever cares that a playlist was NOT loaded
	                	Intent intent2 = new Intent();
	                	intent2.setAction( getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED" );
	                	intent2.addCategory( Intent.CATEGORY_DEFAULT );
	                    intent2.putExtra( EXTRA_PREFIX + "STATUS", status.name() );
	                    intent2.putExtra( EXTRA_PREFIX + "FILENAME", fileName );
	                	broadcastManager.sendBroadcast( intent2 );    	
	                }
					else {
	                	// Broadcast an intent to tell whoever cares that a playlist was loaded
	                	Intent intent2 = new Intent();
	                	intent2.setAction( getActionPrefix() + "broadcast." + "PLAYLIST_LOADED" );
	                	intent2.addCategory( Intent.CATEGORY_DEFAULT );
	                	// The shared playlist is replaced before the broadcast so receivers
	                	// calling getCurrentPlaylist() get the new one.
	                	setCurrentPlaylist( loaded );
	                    intent2.putExtra( EXTRA_PREFIX + "FILENAME", fileName );
	                    intent2.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", loaded.id );
	                	broadcastManager.sendBroadcast( intent2 );    	
	                }
				}
                else {
	                setStatus( PlaylistStatus.ERROR_LOADING );
	                sendErrorBroadcast( fileName, null );
					// A null or empty file name never reaches loadPlaylist().
					return;
                }
            }
            
            // EXPAND ACTION
            else if ( ( getActionPrefix() + "action.EXPAND" ).equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );
                
                // Actually do the playlist expansion...
                Playlist result = null;
                String fileName;
                boolean save = false;
                String playlistId;

                // Get the shared playlist to expand
                Playlist shared = getCurrentPlaylist();
                
                // Error if no playlist is currently loaded
                if ( shared != null ) {
                	playlistId = shared.id;

                    // Resource ids default to 0 when the extra is absent.
                    int filesResId = intent.getIntExtra( EXTRA_PREFIX + "FILES_RES_ID", 0 );
                    int titlesResId = intent.getIntExtra( EXTRA_PREFIX + "TITLES_RES_ID", 0 );
                    int descriptionsResId = intent.getIntExtra( EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0 );
                    int trackTypesResId = intent.getIntExtra( EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0 );
                    fileName = intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
                    // Saving requires both the flag and a file name that is not the empty string.
                    save = ( ( ! "".equals( fileName ) ) && ( intent.getBooleanExtra( EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false ) ) );

                    // If the user cancelled the expansion...
                    if ( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        sendErrorBroadcast( null, shared.id );
                        return;
                    }
                    else if ( shared != null ) {
                        Resources resources = getResources();
                        if ( resources != null ) {
                            expander = new Playlist.PlaylistExpander( this, shared.id, shared.folder );
    
                            if ( expander != null ) {
                                String[] files = resources.getStringArray( filesResId );
                                String[] titles = resources.getStringArray( titlesResId );
                                String[] descriptions = resources.getStringArray( descriptionsResId );
                                String[] trackTypes = resources.getStringArray( trackTypesResId );
    
                                expander.source = shared.source;
                                expander.ownerClassName = shared.ownerClassName;
                                expander.shuffleMode = shared.shuffleMode;
                                expander.repeatMode = shared.repeatMode;
    
                                // Runs on the worker thread. A CANCEL handled in onStartCommand()
                                // can call expander.cancel() while this call is in progress.
                                result = expander.expand( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }
    
                    // If the expansion was cancelled...
                    if ( ( expander != null ) && ( expander.isCancelled() ) ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        sendErrorBroadcast( null, playlistId );
                    }
                    // Notify of completion successful...
                    else if ( result != null ) {
                        setStatus( PlaylistStatus.EXPANDED );
                        
                    	// Notify the audio service of the expansion
                        AudioService.onPlaylistExpanded( shared );
                        
                        if ( result != null ) {
	                    	// Broadcast an intent to tell whoever cares that a playlist has been expanded
	                    	final Intent intent2 = new Intent();
	                    	intent2.setAction( getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED" );
	                    	intent2.addCategory( Intent.CATEGORY_DEFAULT );
	                    	// The shared playlist is replaced before the broadcast so receivers
	                    	// see the expanded playlist.
	                    	setCurrentPlaylist( result );
	                        intent2.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", result.id );
	                    	broadcastManager.sendBroadcast( intent2 );
                        }
                        
                        if ( save ) {
                            savePlaylist( result, fileName );
                        }
                    }
                    else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        sendErrorBroadcast( null, playlistId );
                    }
                }
                else {
	                setStatus( PlaylistStatus.ERROR_EXPANDING );
	                sendErrorBroadcast( null, null );
                }
            }
            // SAVE ACTION
            else if ( ( getActionPrefix() + "action.SAVE" ).equals( action ) ) {
                setStatus( PlaylistStatus.SAVING );
                // Note: the SAVING status overwrites any other status
                
                String toFileName = intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
                // Saves whatever static playlist exists when this intent is handled. If none
                // exists, the save fails with ERROR_SAVING.
                savePlaylist( sharedPlaylist, toFileName );
            }
            // CANCEL ACTION
            else if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) ) {
                // Handled in onStartCommand()
            }
        }
    }

    
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
    	// onStartCommand() runs on the main thread while onHandleIntent() is busy on the worker
    	// thread, so the cancel flags take effect mid-task. This is why those fields are volatile.
    	if ( ( intent != null ) && ( ( getActionPrefix() + "action.CANCEL" ).equals( intent.getAction() ) ) ) {
    		cancelled = true;
    		
            // Cancel the loader, if any
            if ( loader != null ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            // Cancel the expander, if any
            if ( expander != null ) {
               expander.cancel();
            }
    		
    		// And stop the service
    		stopSelf();
    	}
    	// Still passed to super, so the CANCEL intent is also queued and reaches onHandleIntent(),
    	// where it does nothing.
    	return super.onStartCommand( intent, flags, startId );
    }
}
