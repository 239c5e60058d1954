/*
 * Runs LOAD, EXPAND and SAVE requests for playlists one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast under the action prefix. Each step records
 * a PlaylistStatus both in memory and in private SharedPreferences, so other components can poll
 * it through the static is* helpers without binding. The loaded or expanded playlist is kept in a
 * static field shared with the rest of the app, and EXPAND reads its source from there, so it
 * needs an earlier LOAD or setCurrentPlaylist. CANCEL is handled on the main thread in
 * onStartCommand, so it can stop work that onHandleIntent is already running.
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

public class Audio515833_PlaylistManager extends IntentService {

  /**
   * Volatile because onStartCommand on the main thread and onHandleIntent on the worker thread
   * both touch these fields.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives any single service instance and is read and replaced by other classes
   * through the accessors.
   */
  private static Playlist currentPlaylist;

  static Intent createLoadIntent(Context context, String filename) {
    final Intent result = new Intent("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.action.LOAD", null,
        context, Audio515833_PlaylistManager.class);
    result.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the saved
    // file whatever its age.
    result.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return result;
  }

  public Audio515833_PlaylistManager() {
    super("Audio515833_PlaylistManager");
  }

  public static String getActionPrefix() {
    // Ends with a dot; the SharedPreferences file name is this prefix without that trailing dot.
    return "com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.";
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // The persisted copy is what readStatus and the is* helpers see.
    saveStatus("STATUS", status);
  }

  /**
   * Returns null when the loader is cancelled or failed, or when the file is stale, missing or
   * unreadable. With maxAge 86400000 and a save time 25 hours ago, or a save time in the future,
   * the status becomes STALE and nothing is read.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader == null) return null;
    Playlist _playlist = null;
    try {
      final long _now = System.currentTimeMillis();
      playlistLoader.open(this, filename);
      if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null;
      final long _timeSinceSaved = _now - playlistLoader.savedTime;
      if (maxAge > 0 && (_timeSinceSaved < 0 || _timeSinceSaved > maxAge))
        setStatus(PlaylistStatus.STALE);
      else {
        _playlist = playlistLoader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told about the playlist here, before onHandleIntent broadcasts it.
        AudioService.onPlaylistLoaded(_playlist);
      }
    } catch (FileNotFoundException ex1) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ex2) {
      ex2.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return _playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or an empty filename ends the save with ERROR_SAVING and an error broadcast
    // that carries the filename.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader == null) return;
    try {
      playlistLoader.write(this, filename);
      // SAVED and its broadcast only follow a write that threw no IOException.
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    } catch (IOException ex) {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus _status = PlaylistStatus.UNKNOWN;
    final SharedPreferences _prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
    if (_prefs != null) {
      if (_prefs.contains("STATUS"))
        _status = PlaylistStatus.valueOf(_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return _status;
  }

  private void saveStatus(String key, PlaylistStatus value) {
    final SharedPreferences _prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
    if (_prefs != null) {
      final SharedPreferences.Editor _editor = _prefs.edit();
      if (_editor != null) {
        _editor.putString(key, value.name());
        // commit writes synchronously, so a status read right after setStatus already sees the new
        // value.
        _editor.commit();
      }
    }
  }

  private void broadcastSaved(String filename) {
    final Intent _intent = new Intent();
    _intent.setAction("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.broadcast.PLAYLIST_SAVED");
    _intent.addCategory(Intent.CATEGORY_DEFAULT);
    _intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(_intent);
  }

  private void broadcastError(String filename, String playlistId) {
    final Intent _intent = new Intent();
    _intent.setAction("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.broadcast.ERROR");
    _intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Error broadcasts always carry the current status name; filename and playlist id are added
    // only when non-null.
    _intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) _intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) _intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(_intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * These helpers read the persisted status, not the in-memory field, so they work without access
   * to the service instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus _status = readStatus(context);
    return _status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus _status = readStatus(context);
    return _status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String _action = intent.getAction();
      if ("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.action.CANCEL".equals(_action)) {
        cancelled = true;
        if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null) playlistExpander.cancel();
        stopSelf();
      }
    }
    // Every intent, CANCEL included, is still queued for onHandleIntent; that method ignores
    // CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; other pending work is cancelled
    if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    // An expander that is still pending or running is always cancelled on destroy.
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String _action = intent.getAction();
      if ("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.action.LOAD".equals(_action)) {
        setStatus(PlaylistStatus.LOADING);
        final String _filename = intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME");
        // Without the extra, a saved playlist older than 86400000 ms (24 hours) counts as stale.
        final long _maxAge = intent.getLongExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (_filename == null || "".equals(_filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(_filename, null);
        } else {
          final Playlist _playlist = loadPlaylist(_filename, _maxAge);
          // Cancellation is checked after loading and takes precedence over any playlist that was
          // read.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(_filename, null);
          } else if (_playlist != null) {
            if (_playlist != null) {
              final Intent _intent = new Intent();
              _intent.setAction("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.broadcast.PLAYLIST_LOADED");
              _intent.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is replaced before the broadcast is sent, so receivers that
              // call getCurrentPlaylist see the new one.
              currentPlaylist = _playlist;
              _intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", _filename);
              _intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.PLAYLIST_ID", _playlist.id);
              broadcastManager.sendBroadcast(_intent);
            }
          } else {
            final Intent _intent = new Intent();
            _intent.setAction("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            _intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status names the cause set by loadPlaylist, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            _intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS", status.name());
            _intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", _filename);
            broadcastManager.sendBroadcast(_intent);
          }
        }
      } else if ("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.action.EXPAND".equals(_action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The expansion source is whatever playlist is currently shared, so a LOAD, or a call to
        // setCurrentPlaylist, has to come first.
        final Playlist _source = currentPlaylist;
        if (_source == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String _playlistId = _source.id;
        final int _filesResId = intent.getIntExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID", 0);
        final int _titlesResId = intent.getIntExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int _descriptionsResId = intent.getIntExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int _trackTypesResId = intent.getIntExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String _filename = intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME");
        // Saving needs the flag and a filename that is not empty; a missing filename passes this
        // test but is then rejected by savePlaylist with ERROR_SAVING.
        final boolean _saveAfterExpanding = !"".equals(_filename)
            && intent.getBooleanExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        Playlist _playlist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, _source.id);
          return;
        } else if (_source != null) {
          final Resources _resources = getResources();
          if (_resources != null) {
            playlistExpander = new Playlist.PlaylistExpander(this, _source.id, _source.folder);
            if (playlistExpander != null) {
              final String[] _files = _resources.getStringArray(_filesResId);
              final String[] _titles = _resources.getStringArray(_titlesResId);
              final String[] _descriptions = _resources.getStringArray(_descriptionsResId);
              final String[] _trackTypes = _resources.getStringArray(_trackTypesResId);
              // The new expander takes the source's origin, owner class name, shuffle mode and
              // repeat mode, so the expanded playlist keeps them.
              final Playlist.PlaylistExpander _expander = playlistExpander;
              _expander.source = _source.source;
              _expander.ownerClassName = _source.ownerClassName;
              _expander.shuffleMode = _source.shuffleMode;
              _expander.repeatMode = _source.repeatMode;
              _playlist = _expander.expand(_files, _titles, _descriptions, _trackTypes).build();
            }
          }
        }
        // As with LOAD, a cancelled expander wins over any result that was built.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, _playlistId);
        } else if (_playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the source playlist, before currentPlaylist is replaced by the
          // expanded one.
          AudioService.onPlaylistExpanded(_source);
          if (_playlist != null) {
            final Intent _intent = new Intent();
            _intent.setAction("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            _intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = _playlist;
            _intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.PLAYLIST_ID", _playlist.id);
            broadcastManager.sendBroadcast(_intent);
          }
          // The save runs after the EXPANDED broadcast, so the status goes on from EXPANDED to
          // SAVING and then to SAVED or ERROR_SAVING.
          if (_saveAfterExpanding) {
            savePlaylist(_playlist, _filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, _playlistId);
        }
      } else if ("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.action.SAVE".equals(_action)) {
        setStatus(PlaylistStatus.SAVING);
        final String _filename = intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME");
        // SAVE writes whatever playlist is currently shared; if there is none, savePlaylist
        // reports ERROR_SAVING.
        savePlaylist(currentPlaylist, _filename);
      } else if ("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.action.CANCEL".equals(_action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }
}
