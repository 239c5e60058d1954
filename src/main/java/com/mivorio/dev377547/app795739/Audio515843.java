/*
 * Displays one playlist of audio tracks in a list, with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar and per-track context actions such as setting a track as a ringtone,
 * sharing it, caching it and showing its details. The playlist is either built at once from
 * resource arrays or loaded and expanded by Audio515843_PlaylistManager, which reports back
 * through local broadcasts that PlaylistManagerReceiver handles. Playback runs in AudioService,
 * bound in onStart and unbound in onStop, and AudioServiceReceiver keeps the title, times, seek
 * bar and buttons in step with its state broadcasts. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the local playlist and the service's copy. Permission flows park
 * the requested sound type and track in pendingRequestType and pendingTrackIndex until the system
 * result comes back.
 */
package com.mivorio.dev377547.app795739;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev377547.app795739.AudioService.PlaybackState;
import com.mivorio.dev377547.app795739.CacheItem.CacheState;
import com.mivorio.dev377547.app795739.Playlist.AdvanceReason;
import com.mivorio.dev377547.app795739.Playlist.PlaylistExpander;
import com.mivorio.dev377547.app795739.Playlist.PlaylistSource;
import com.mivorio.dev377547.app795739.Playlist.RepeatMode;
import com.mivorio.dev377547.app795739.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the transport buttons and as the item-click and
 * context-menu listener that PlaylistAdapter calls back into for each row.
 */
public class Audio515843 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Holds -1 until onCreate fills it with the app name resource; share actions use it for the
   * fallback text when there is nothing else to describe.
   */
  int defaultTitleRes = -1;

  private int toolbarColor;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  /**
   * Mirrors the text last passed to setTrackTitle, even when the title view is missing; it
   * survives recreation through the "StatusText" bundle key and is compared with the no_track
   * string to decide whether a title may be overwritten.
   */
  private String statusText;
  private MenuItem refreshItem;
  /**
   * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu reads it to
   * show the spinner once refreshItem is available.
   */
  private boolean progressPending;
  /**
   * Decides whether the refresh item stays in the options menu; it is only set when the playlist
   * is expandable, and is carried across recreation in the bundle.
   */
  private boolean needRefreshAction;
  /**
   * True when the resource arrays describe a playlist that has to be loaded or expanded through
   * the playlist manager rather than built directly; onRestart and onStop only touch the manager
   * when it is set.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next service connection or refreshList call starts track 0 and then clears it;
   * onCreate resets it to false.
   */
  private boolean loadPending;
  /**
   * Turned on in onRetainCustomNonConfigurationInstance and off again in onPause.
   */
  private boolean retainingInstance;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private CacheBinding cacheLoader;
  private Playlist playlist;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop so no background reconciliation outlives the visible activity.
   */
  private CacheSyncTask cacheSyncTask;
  private boolean cacheBound;
  /**
   * Both pending fields use -1 for "nothing pending"; they carry the request across the settings
   * screen and the permission dialog, and every exit path of those flows resets them.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;
  private int normalColor = 0xdfffffff;
  private int accentColor = 0xdfffffff;
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Toggled by the blinker runnable on each tick; it decides whether the current-time text is
   * shown or hidden on that tick.
   */
  private boolean blinking = false;
  private View trackInfoView;
  /**
   * The trackInfo fields hold the contents of the track-info dialog so onPrepareDialog can refill
   * it and so they survive recreation through onSaveInstanceState and onCreate.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose details are being fetched; non-null while a fetch started from GET_HTML_DIALOG
   * is running, and cleared when showTrackInfo runs or the fetch is cancelled.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a track URI by isNewHtml; it is saved and restored under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  boolean showingTrackInfo;
  /**
   * Track index taken from the "AutoPlayTrack" intent extra on first creation; it is played once
   * the service and playlist are both available, then reset to -1 so it fires only once.
   */
  private int autoPlayTrack = -1;

  /**
   * Receives the playback service binding; connecting syncs the UI and playlists, and
   * disconnecting only clears serviceBound.
   */
  final private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
      // The service comes from the binder's reference holder; the result is null-checked below
      // before any call on it.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
      serviceBound = true;

      // Runs first so the seek bar, times, title and buttons reflect the service's state as soon
      // as it is known.
      updateSeekBar();

      if (audioService != null)
      {
        // When the service is paused on this same playlist, the current-time text starts blinking,
        // matching what AudioServiceReceiver does on a Paused broadcast.
        if (isPlayingPlaylist())
        {
          if (audioService.getPlaybackState() == PlaybackState.Paused)
          {
            if (blinker != null)
              blinker.start();
          }
        }
      }

      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();

        // A service with no playlist, or an empty one, is given the local list without starting
        // playback, so later play requests already find it in place.
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setPlayWhenReady(false);
        }
        else
        {
          // When the lists match, the service's instance replaces the local one. Later calls to
          // isSamePlaylist() and shuffle changes then act on the same object, and the adapter is
          // pointed at it too.
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setPlayWhenReady(false);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
              playlistAdapter.setPlaylist(playlist);
            }
          }
        }

        // A track requested through the launching intent takes precedence over loadPending; both
        // are consumed here so refreshList will not start them again.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          loadPending = false;
        }
        else if (loadPending)
        {
          playTrack(0);
          loadPending = false;
        }
      }

      // The indicators are redrawn here because the mode getters can fall back to the service when
      // neither preferences nor a playlist supply a value.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      serviceBound = false;
    }
  };

  /**
   * Handles the audio cache service binding; on connect it points the service at its current data
   * file and preloads this screen's cache file.
   */
  final private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
      cacheBound = true;

      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.preload("Audio515843_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      cacheBound = false;
      // Dropping cacheLoader on disconnect keeps a reference from outliving the binding it came
      // from.
      cacheLoader = null;
    }
  };

  /**
   * Shared starting value for the five menu flags below; the flags are read when the options and
   * context menus are built and when their items are chosen.
   */
  private static boolean defaultEnabled = true;
  private boolean ringtoneMenuEnabled = defaultEnabled;
  private boolean notificationMenuEnabled = defaultEnabled;
  private boolean alarmMenuEnabled = defaultEnabled;
  private boolean shareMenuEnabled = defaultEnabled;
  /**
   * Controls whether the share item is pinned to the toolbar as an action or removed from the
   * options menu.
   */
  private boolean shareActionEnabled = defaultEnabled;

  /**
   * Each tick flips the current-time text between visible and invisible, producing the blink used
   * while paused; showCurrentTime stops it and forces the text visible again.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinking ? View.VISIBLE : View.INVISIBLE);
        blinking = !blinking;
      }
    }
  });

  public Audio515843()
  {
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio515843_activity_title);
  }

  /**
   * Delegates to the shared static themeChecker with the "material" key.
   */
  @Override
  protected boolean isParentReachable()
  {
    return themeChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Yields "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Created with the activity, so it posts work to the main thread; showTrackInfo and
   * onPrepareDialog use it to move callback work onto the UI thread.
   */
  final private Handler handler = new Handler();

  /**
   * Stays -1 unless onCreate can read the display's rotation.
   */
  private int rotation = -1;

  /**
   * Starts a background expansion of the playlist: an empty playlist carrying the id, source,
   * saved modes and owner class is published through the manager's static holder, then an EXPAND
   * intent names the four resource arrays, the JSON file to write and asks for a save afterwards.
   * The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, both of which hide the
   * spinner shown at the end.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev377547.app795739.Audio515843.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515843_PlaylistManager.class);

    PlaylistExpander expander = new PlaylistExpander(this);
    expander.id = "Audio515843/playlist_5";
    expander.source = PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();  // Get from preferences
    expander.repeatMode = getRepeatMode();  // Get from preferences
    expander.ownerClassName = getClass().getName();

    // The playlist is published before startService so it is already in the manager's holder when
    // the intent is sent.
    Playlist playlist = expander.build();
    Audio515843_PlaylistManager.setCurrentPlaylist(playlist);

    intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515843_track_files);
    intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515843_track_titles);
    intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515843_track_descriptions);
    intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515843_track_types);
    intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515843_playlist.json");
    intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    showRefreshItem();
  }

  /**
   * Removing the action view brings back the plain refresh icon; progressPending is cleared too so
   * a later onCreateOptionsMenu does not restart the spinner.
   */
  private void hideRefreshItem()
  {
    if (refreshItem != null)
      MenuItemCompat.setActionView(refreshItem, (View) null);

    progressPending = false;
  }

  /**
   * With the menu already built the spinner appears at once; otherwise progressPending records the
   * request and onCreateOptionsMenu shows it when refreshItem is found.
   */
  private void showRefreshItem()
  {
    if (refreshItem != null)
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);

    progressPending = refreshItem == null;
  }

  /**
   * Asks the manager to read the saved JSON playlist, passing the age limit in milliseconds;
   * onCreate passes 86400000 (24 hours) or 0, and onRestart passes the same 24 hours. The answer
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMilliSecs)
  {
    Intent intent = new Intent("com.mivorio.dev377547.app795739.Audio515843.PlaylistManager.action.LOAD", null, this, Audio515843_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515843_playlist.json");
    intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  /**
   * The current playlist is published to the manager first, then a SAVE request for the same JSON
   * file is sent; PLAYLIST_SAVED is received but not acted on.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev377547.app795739.Audio515843.PlaylistManager.action.SAVE", null, this, Audio515843_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515843_playlist.json");
    Audio515843_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * The adapter is created on the first call with this activity as its three listeners; later
   * calls only swap the playlist into it, so the adapter instance lives as long as the view.
   */
  private void refreshList()
  {
    if (recyclerView == null)
      return;

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null)
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515843));
    else
    {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
      if (playlistAdapter != null)
        playlistAdapter.setPlaylist(playlist);
    }

    // Scroll position is restored after every refresh, using the index saved by saveListPosition.
    restoreListPosition();

    if (playlist != null && audioService != null)
    {
      // With a requested track, playback starts only when the service is stopped, or paused on a
      // different playlist; && binds before ||, so a service paused on this playlist is left
      // alone. Either way autoPlayTrack is reset, so the request is not retried.
      if (autoPlayTrack >= 0)
      {
        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist)
          playTrack(autoPlayTrack);

        autoPlayTrack = -1;
      }
      else
      {
        // Without an auto-play request or a pending load there is nothing more to do; loadPending
        // is already false on this path.
        if (!loadPending)
          return;

        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist)
          playTrack(0);
      }

      loadPending = false;
    }
  }

  /**
   * Named preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys read and written by the
   * mode methods.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev377547.app795739.AudioActivity", 0);
  }

  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    // A missing key yields OFF, so null is only returned when no preferences object is available;
    // a stored string that is not a RepeatMode constant name makes valueOf throw
    // IllegalArgumentException.
    return (prefs != null) ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    // Same pattern as the repeat mode: a missing key yields SEQUENTIAL, and a stored value that is
    // not a ShuffleMode name makes valueOf throw.
    return (prefs != null) ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Uses the activity's own preferences file from getPreferences, separate from getPrefs, to read
   * the "listIndex" that saveListPosition writes; 0 means the top of the list.
   */
  private void restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      int topIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null)
        layoutManager.scrollToPosition(topIndex);
    }
  }

  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      // With no fully visible row, for example an empty list, NO_POSITION comes back and is stored
      // as 0 so restoreListPosition scrolls to the top.
      int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (topIndex == RecyclerView.NO_POSITION)
        topIndex = 0;

      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", topIndex);

          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // commit writes synchronously; the values are on disk before onPause returns.
          editor.commit();
        }
      }
    }
  }

  /**
   * Resolves the repeat mode in order: saved preference, then the local playlist, then the
   * service, then OFF. Because getSavedRepeatMode already defaults to OFF for a missing key, the
   * later steps run only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    RepeatMode mode = getSavedRepeatMode();

    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.repeatMode;
      else
      {
        if (audioService != null)
          mode = audioService.getRepeatMode();
        else
          mode = RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * Same resolution order as getRepeatMode: preference, local playlist, service, then SEQUENTIAL.
   */
  private ShuffleMode getShuffleMode()
  {
    ShuffleMode mode = getSavedShuffleMode();

    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else
      {
        if (audioService != null)
          mode = audioService.getShuffleMode();
        else
          mode = ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Ends any blinking and leaves the current-time text visible; it is used whenever playback is
   * not paused.
   */
  private void showCurrentTime()
  {
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True only when the service's playlist is the same playlist as this screen's, by
   * isSamePlaylist, whether or not sound is playing; many UI updates and receiver broadcasts are
   * gated on it.
   */
  private boolean isPlayingPlaylist()
  {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
   * stream, and, for ringtones, a device with phone service. Only when all pass is
   * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type,
   * and each failure shows its own long toast instead.
   */
  private void setAsSound(int index, int type)
  {
    if (isStorageMounted())
    {
      if (playlist == null)
      {
        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
        toast.show();
      }
      else
      {
        AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            // getSoundTypeName throws for any type other than the three RingtoneManager types;
            // this class only passes those three.
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
          }
          else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            toast.show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
          }
        }
        else
        {
          Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
          toast.show();
        }
      }
    }
    else
    {
      Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
      toast.show();
    }
  }

  /**
   * A missing telephony manager is treated as having phone service; only a reported
   * PHONE_TYPE_NONE hides the ringtone option and blocks setting one.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Maps the RingtoneManager type to a display label for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType)
  {
    int labelId;

    switch (soundType)
    {
    case RingtoneManager.TYPE_RINGTONE:
      labelId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      labelId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      labelId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
    }

    String ret = getString(labelId);
    return ret;
  }

  private static boolean isStorageMounted()
  {
    String state = Environment.getExternalStorageState();
    return (Environment.MEDIA_MOUNTED.equals(state));
  }

  /**
   * Below API 23 writing system settings is granted at install time, so the check is true there;
   * from M on it asks Settings.System.canWrite.
   */
  private boolean canWriteSettings()
  {
    return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
  }

  /**
   * The view is looked up lazily and cached; if the lookup fails the text is silently not shown.
   */
  private void setCurrentTimeText(String currentTimeStr)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(currentTimeStr);
  }

  private void setTotalTimeText(String totalTimeStr)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);

    if (totalTimeView != null)
      totalTimeView.setText(totalTimeStr);
  }

  /**
   * statusText is updated before the view lookup so the text is remembered even when the title
   * view cannot be found; onStop and playTrack null titleView to force a fresh lookup.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;

    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);

    if (titleView != null)
      titleView.setText(title);
  }

  /**
   * Used when the app may not write system settings: the request is parked in the pending fields,
   * and a confirm dialog offers the system WRITE_SETTINGS screen for this package.
   * onActivityResult with request code 50 rechecks the permission and continues with
   * handleStoragePermission; declining or cancelling clears the pending fields.
   */
  private void handleSettingsPermission(final int requestType, final int trackIndex)
  {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;

    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev377547.app795739"));
          startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          pendingRequestType = -1;
          pendingTrackIndex = -1;
          break;
        default:
          pendingRequestType = -1;
          pendingTrackIndex = -1;
          break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    };

    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, clickListener, cancelListener);
  }

  /**
   * Second step of setting a sound: with storage permission already granted it calls setAsSound at
   * once and clears the pending fields. Otherwise it either shows a rationale dialog or requests
   * the permission directly, using requestType as the request code so onRequestPermissionsResult
   * can tell ringtone, notification and alarm apart.
   */
  private void handleStoragePermission(final int requestType, int trackIndex)
  {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
              // Reads pendingRequestType at click time rather than the method argument; both hold
              // the same value unless another request replaced it meanwhile.
              ActivityCompat.requestPermissions(Audio515843.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestType = -1;
              pendingTrackIndex = -1;
              break;
            default:
              pendingRequestType = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        };

        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
      }
      else
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
    }
    else
    {
      // requestType values are the MY_PERMISSIONS_REQUEST constants, each mapped to its
      // RingtoneManager type; any other value does nothing and the pending fields are still
      // cleared.
      switch (requestType)
      {
      case MY_PERMISSIONS_REQUEST_RINGTONE:
        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case MY_PERMISSIONS_REQUEST_NOTIFICATION:
        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case MY_PERMISSIONS_REQUEST_ALARM:
        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }

      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio515843_activity_title);

    // The controls are inflated from the stub; NO_ID leaves the inflated root with the id from its
    // own layout instead of overriding it, and a failed inflation hides the stub.
    ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlStub != null)
    {
      musicControlStub.setLayoutResource(R.layout.music_controls);
      musicControlStub.setInflatedId(View.NO_ID);
      View view = musicControlStub.inflate();
      if (view == null)
        musicControlStub.setVisibility(View.GONE);
    }

    // Every control is null-checked, so a layout without some of them still works; the same button
    // fields are looked up lazily again in updatePlayPauseButtons.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    // Not null-checked; the rest of the class assumes the layout always contains the recycler
    // view.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultTitleRes == -1)
      defaultTitleRes = AppInfo.getAppNameResId(this);

    // This local flag also turns true when a track-info fetch was still running at save time,
    // while the field keeps only the saved dialog state; either one makes the playlist load below
    // pass 0 instead of the 24-hour limit.
    boolean showingTrackInfo = false;

    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      // The key must match the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null)
        showingTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null)
        setTrackTitle(statusText);

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // Intent extras are read only on first creation, so a recreated activity does not start the
    // requested track a second time.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra("fromNotification", false);
    }

    loadPending = false;

    // If the manager is already loading or expanding, for example across a rotation, no second
    // request is sent; its result still arrives through the receiver registered in onStart.
    if (!Audio515843_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio515843_track_types, R.array.Audio515843_track_files);

      // An expandable playlist is loaded asynchronously from the saved JSON file; otherwise it is
      // built right away from the resource arrays with the saved modes and shown through
      // refreshList.
      if (playlistExpandable)
      {
        needRefreshAction = true;
        loadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio515843/playlist_5";
        PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio515843_track_files, R.array.Audio515843_track_titles, R.array.Audio515843_track_descriptions, R.array.Audio515843_track_types);
        resourceExpander.source = PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();  // Get from preferences
        resourceExpander.repeatMode = getRepeatMode();  // Get from preferences
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshList();
      }
    }
    else
    {
      // After recreation these flags come from the bundle; on a first start while the manager is
      // busy they are computed here instead.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio515843_track_types, R.array.Audio515843_track_files);
        needRefreshAction = playlistExpandable;
      }

      // The options menu does not exist yet, so showRefreshItem only sets progressPending and the
      // spinner appears when onCreateOptionsMenu runs.
      if (Audio515843_PlaylistManager.isExpanding(this))
        showRefreshItem();
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.showAds(this, layout);

    // The display is reached through WindowManager; its rotation is only recorded.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();

    // -1 asks applyToolbarTheme to take the colour from the toolbar theme attribute.
    applyToolbarTheme(-1);
  }

  /**
   * Builds the share text: the title followed by the available album, artist and year in brackets.
   * Example: title "T", no album, artist "R", year "Y" gives "T (R, Y)"; title "T" alone gives
   * "T". Without a title only the URI is used, and the shareable link is appended only in the
   * titled case. The result always passes through the listening_to string, even when the metadata
   * is empty.
   */
  private String describeItem(AudioItem item)
  {
    String metadata = "";

    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasAlbum || hasArtist || hasYear)
        {
          metadata = title + " (";

          if (hasAlbum)
          {
            metadata += album;

            if (hasArtist)
              metadata += ", " + artist;

            if (hasYear)
              metadata += ", " + year;
          }
          else
          {
            if (hasArtist)
            {
              metadata += artist;

              if (hasYear)
                metadata += ", " + year;
            }
            else
            {
              if (hasYear)
                metadata += year;
            }
          }

          metadata += ")";
        }
        else
          metadata = title;

        if (item.isShareableLink())
          metadata += ((metadata.length() > 0) ? " " : "") + item.uri;
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
          metadata = item.uri;
      }
    }

    return getString(R.string.listening_to, metadata);
  }

  /**
   * One checker shared by every instance, used by isParentReachable.
   */
  private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

  /**
   * Tints the play, pause, previous and next icons, the title and both time texts with
   * normalColor, and the shuffle and repeat indicators with accentColor. With color -1 normalColor
   * is the text colour of the toolbar theme; when that theme attribute is 0, normalColor keeps its
   * previous value.
   */
  private void applyToolbarTheme(int color)
  {
    if (color == -1)
    {
      // Get the color from the theme
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
        normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
    }
    else
      normalColor = color;

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(normalColor);

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(normalColor);

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null)
      imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null)
      imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

    // accentColor starts equal to normalColor and, when a toolbar theme exists, becomes the
    // inactive tone derived from the theme colour and normalColor; the indicator methods use it
    // for modes that are off.
    accentColor = normalColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      int tone = ThemeUtils.getThemeColor(this, toolbarTheme);
      accentColor = ThemeUtils.getInactiveColor(tone, normalColor);
    }

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
      imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
      imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(normalColor);
  }

  /**
   * A swatch of -1 means none was found, so the controls keep their background; textColor is
   * passed on unchanged, and -1 there makes applyToolbarTheme use the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int swatch, int textColor)
  {
    if (swatch != -1)
    {
      toolbarColor = swatch;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if(layout != null)
        layout.setBackgroundColor(toolbarColor);
    }

    applyToolbarTheme(textColor);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    // refreshItem is captured only when the refresh action is wanted; progressPending replays a
    // spinner request made before the menu existed.
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending)
        showRefreshItem();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * True only with a bound cache service, a non-empty file name and an existing file at the path
   * the service reports for it.
   */
  private boolean isCacheFileAvailable(String fileName)
  {
    return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Background pass that reconciles the cache service's per-track records with the caching
   * settings and, when the playback service is available, with what it is playing. doInBackground
   * returns true when any record changed, and onPostExecute then redraws the list. The activity
   * field must be assigned before execute, since every step dereferences it.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio515843 activity;

    @Override
    protected final Object doInBackground(Object[] a)
    {
      boolean rv = false;

      Playlist list = activity.playlist;

      if (list != null && activity.cacheService != null)
      {
        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        boolean queuingEnabled = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null)
        {
          // Only when the service holds this playlist can its current item mark a row as playing.
          boolean audioServicePlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

          // With another playlist active, an empty item is used, so matches never holds and
          // every PLAYING or STREAMING entry is reset to STOPPED.
          AudioItem serviceItem = (audioServicePlaylistActive) ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int trackCount = activity.playlist.size();

          for (int i = 0; i < trackCount; i++)
          {
            if (isCancelled())
              break;

            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean playing = item.matches(serviceItem);

              if (activity.cacheService.containsItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);

                // A pinned entry is unpinned when caching is turned off or its file is missing, so
                // the list never shows a pin without a file behind it.
                if (cacheItem.cached) // Pinned
                {
                  if (!(cachingEnabled && activity.isCacheFileAvailable(cacheItem.fileName)))
                  {
                    activity.cacheService.setItemFlag(uri, false); // UnPin the item
                    rv = true;
                  }
                }
                else if (cacheItem.state == CacheState.DOWNLOADED)
                {
                  // A downloaded but unpinned entry is pinned when its file exists and caching is
                  // on; otherwise it goes back to NONE. Both outcomes count as a change.
                  if (cachingEnabled && activity.isCacheFileAvailable(cacheItem.fileName))
                    activity.cacheService.setItemFlag(uri, true);
                  else
                    activity.cacheService.setItemStatus(uri, CacheState.NONE);

                  rv = true;
                }

                CacheState cacheState = cacheItem.state;

                // With auto-download on, a queued entry is downloaded quietly, but only if the
                // item is downloadable and not a live stream.
                if (queuingEnabled && cacheState == CacheState.QUEUED)
                {
                  if (item.isDownloadable())
                  {
                    if (!item.type.isLiveStream())
                      activity.cacheService.downloadQuietly(item.uri); // Start caching
                  }
                }
                else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                {
                  // An entry still marked PLAYING or STREAMING that is not the service's current
                  // item on this playlist is reset to STOPPED.
                  if (!audioServicePlaylistActive || !playing)
                  {
                    activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
                    rv = true;
                  }
                }
              }

              // The current item's status is written from the service state even when the cache
              // service has no entry for it yet; a stopped service leaves it unchanged.
              if (audioServicePlaylistActive && playing)
              {
                if (activity.audioService.isPlaying())
                {
                  activity.cacheService.setItemStatus(uri, (activity.audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING);
                  rv = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.setItemStatus(uri, CacheState.PAUSED);
                  rv = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a playback service only the pin and download reconciliation runs; no playing
          // states are touched.
          int trackCount = activity.playlist.size();

          for (int i = 0; i < trackCount; i++)
          {
            if (isCancelled())
              break;

            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;

              if (activity.cacheService.containsItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);

                if (cacheItem.cached) // Pinned
                {
                  if (!(cachingEnabled && activity.isCacheFileAvailable(cacheItem.fileName)))
                  {
                    activity.cacheService.setItemFlag(uri, false); // UnPin the item
                    rv = true;
                  }
                }
                else if (cacheItem.state == CacheState.DOWNLOADED)
                {
                  if (cachingEnabled && activity.isCacheFileAvailable(cacheItem.fileName))
                    activity.cacheService.setItemFlag(uri, true);
                  else
                    activity.cacheService.setItemStatus(uri, CacheState.NONE);

                  rv = true;
                }
              }
            }
          }
        }
      }

      return rv;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object a)
    {
      // doInBackground returns a boxed boolean, which is unboxed here; a cancelled task never
      // redraws.
      Boolean success = (Boolean) a;

      if (!isCancelled())
      {
        if (success)
        {
          if (activity.recyclerView != null)
          {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // The player type preference is read on every start.
    streamType = PodcastPreferences.getPlayerType(this);

    // serviceBindRequested stops a second bindService while a connection is still pending; both
    // flags are reset in onStop after unbinding, so each start binds once.
    if (serviceBound == false && serviceBindRequested == false)
    {
      serviceBindRequested = true;

      Intent playIntent = new Intent("com.mivorio.dev377547.app795739.audio.action.START", null, this, AudioService.class);
      playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);

      bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null, and onStop unregisters it and
    // nulls the field again, so registrations pair with unregistrations.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev377547.app795739.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev377547.app795739.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev377547.app795739.Audio515843.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev377547.app795739.Audio515843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev377547.app795739.Audio515843.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev377547.app795739.Audio515843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev377547.app795739.Audio515843.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    // Before the service connects audioService is null, so this resets the controls to the
    // no-track state; the connection callback calls it again with the service.
    updateSeekBar();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.showAds(this, layout);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    // Saving here means the scroll position is kept even when the activity is finished rather than
    // stopped.
    super.onPause();

    saveListPosition();

    retainingInstance = false;
  }

  @Override
  public void onDestroy()
  {
    // The running metadata fetch is cancelled with interruption and the fields cleared, so its
    // result is not applied after destruction.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    trackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * The same click listener serves both buttons and tells them apart by the which argument;
   * dismissing the dialog goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
    dialog.create().show();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // A running fetch is remembered so onCreate can treat the dialog as showing after recreation;
    // the keys written here must match those read in onCreate.
    if (trackInfoItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo)
    {
      // The scroll offset is read from the live dialog view only while the dialog is shown;
      // otherwise the value is not written and onCreate falls back to 0.
      if (trackInfoView != null)
      {
        View v = trackInfoView.findViewById(R.id.scrollview);
        if (v != null)
        {
          trackInfoScrollY = v.getScrollY();
          savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that a configuration change is retaining the instance; onPause clears the flag again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only expandable playlists are refreshed on restart: after an expansion the playlist is
    // expanded again, and after a save it is reloaded from the file if not older than 24 hours;
    // any other status does nothing.
    if (playlistExpandable)
    {
      AdManager.resetAds();

      PlaylistStatus status = Audio515843_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(24L * 60 * 60 * 1000); // 24 hours
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // Save playlist, if it is not currently being saved or expanded
    if (playlistExpandable && !Audio515843_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding resets both flags so the next onStart binds again; audioService itself stays set
    // until onDestroy.
    if (serviceBound)
    {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Nulling seekBar ends the progressUpdater loop at its next run; titleView is looked up again
    // on the next update.
    titleView = null;
    seekBar = null;

    hideRefreshItem();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null)
    {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null)
      {
        // Checks the shuffle radio item that matches the current mode; any mode other than
        // SEQUENTIAL counts as on.
        int id = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        menuItem = subMenu.findItem(id);
        if (menuItem != null)
          menuItem.setChecked(true);
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null)
    {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null)
      {
        int id;
        RepeatMode mode = getRepeatMode();

        switch (mode)
        {
        // default shares the OFF branch, so an unexpected mode checks the "off" item.
        default:
        case OFF:
          id = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          id = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
          break;
        }

        menuItem = subMenu.findItem(id);

        if (menuItem != null)
          menuItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled = false;

    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track:
    {
      Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
      toast.show();

      handled = true;
      break;
    }
    // handled stays false for the shuffle items, so after the mode changes the item is also passed
    // to super.onOptionsItemSelected.
    case R.id.shuffle_mode_off:
    {
      setShuffleMode(ShuffleMode.SEQUENTIAL, null);
      break;
    }
    case R.id.shuffle_mode_on:
    {
      setShuffleMode(ShuffleMode.SHUFFLE, null);
      break;
    }
    // The text comes from the service's now-playing text and its shareable link when it has a
    // current track, otherwise from the playlist's current item; with neither it falls back to the
    // app name.
    case R.id.share:
    {
      String text = "";

      if (audioService == null || !audioService.hasCurrentTrack())
      {
        if (playlist != null && playlist.getCurrentIndex() != -1)
          text = describeItem(playlist.getCurrentItem());
      }
      else
      {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          text = getString(R.string.listening_to, title);

        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null)
        {
          if (audioItem.isShareableLink())
            text += ((text.length() > 0) ? " " : "") + audioItem.uri;
        }
      }

      if (text.length() == 0)
        text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(intent);

      handled = true;
      break;
    }
    // The repeat items act only with a loaded playlist; without one handled stays false and super
    // gets the item.
    case R.id.repeat_mode_off:
    {
      if (playlist != null)
      {
        setRepeatMode(RepeatMode.OFF, null);
        handled = true;
      }
      break;
    }
    case R.id.repeat_mode_single:
    {
      if (playlist != null)
      {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    }
    case R.id.repeat_mode_all:
    {
      if (playlist != null)
      {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    }
    case R.id.stop:
    {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

      handled = true;
      break;
    }
    case R.id.refresh:
    {
      // The scroll position is saved before expanding so the list can return to it when the new
      // playlist is shown.
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    }
    default:
      handled = false;
      break;
    }

    return (handled) ? handled : super.onOptionsItemSelected(menuItem);
  }

  /**
   * Looks up the seek bar on every call. It is enabled only when the service plays this playlist;
   * then it shows the track's duration, position and both times, and starts the one-second
   * progress loop while playing. Otherwise everything is reset to 0:00 with the no_track title and
   * the list is redrawn.
   */
  private void updateSeekBar()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      boolean seekBarEnabled = audioService != null && isPlayingPlaylist();
      seekBar.setEnabled(seekBarEnabled);
      if (seekBarEnabled)
      {
        if (audioService.hasCurrentTrack())
        {
          seekBar.setMax(audioService.getDuration());

          // The title is only replaced when it is unknown or still the no_track text, so error
          // text and broadcast titles are not overwritten.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());

          int position = audioService.getCurrentPosition();
          String currentTimeStr = "0:00";

          // -1 from the service means the position is unknown; the bar then shows 0 and the text
          // 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            currentTimeStr = TimeFormatter.format(position);
          }
          else
            seekBar.setProgress(0);

          setCurrentTimeText(currentTimeStr);

          int length = audioService.getDuration();
          String totalTimeStr = "0:00";

          if (length != -1)
            totalTimeStr = TimeFormatter.format(length);

          setTotalTimeText(totalTimeStr);

          // Starts the progressUpdater loop, which repeats every 1000 ms for as long as the
          // service reports playing.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
          seekBar.setProgress(0);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only while the service plays this playlist; programmatic
            // setProgress calls arrive with fromUser false and are ignored.
            if (fromUser && audioService != null)
            {
              if (isPlayingPlaylist())
                audioService.seekTo(progress);

              String currentTimeStr = TimeFormatter.format(progress);
              setCurrentTimeText(currentTimeStr);
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        String currentTimeStr = "0:00";
        setCurrentTimeText(currentTimeStr);

        String totalTimeStr = "0:00";
        setTotalTimeText(totalTimeStr);

        setTrackTitle(getString(R.string.no_track));

        showCurrentTime();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The pause button shows only when playing is true and the service holds this playlist; in every
   * other case the play button shows.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean isPlayingPlaylist = playing && isPlayingPlaylist();

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null)
      playButton.setVisibility(isPlayingPlaylist ? View.GONE : View.VISIBLE);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if (pauseButton != null)
      pauseButton.setVisibility(isPlayingPlaylist ? View.VISIBLE : View.GONE);
  }

  /**
   * Polls the service once per second: it sets the bar and current time, then reposts itself while
   * the service is playing. The loop ends when the service stops playing, audioService is null or
   * seekBar has been nulled in onStop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int progress = audioService.getCurrentPosition();
          if (progress != -1)
          {
            seekBar.setProgress(progress);
            String currentTimeStr = TimeFormatter.format(progress);
            setCurrentTimeText(currentTimeStr);
          }
          else
          {
            // Here progress is -1; SeekBar clamps it to its minimum, so the bar shows the start,
            // and the text reads 0:00.
            seekBar.setProgress(progress);

            String currentTimeStr = "0:00";
            setCurrentTimeText(currentTimeStr);
          }

          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;

    int viewId = view.getId();
    if (viewId == R.id.play)
    {
      // Play hands the local playlist to the service and sends the play action with the playlist's
      // current index, or 0 without a playlist.
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
        startIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
        startService(startIntent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (viewId == R.id.pause)
    {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    else if (viewId == R.id.stop)
    {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    else if (viewId == R.id.prev)
    {
      // While the service plays this playlist, previous is handled by the service; otherwise only
      // the local current index moves back and the list is redrawn, without starting playback.
      if (isPlayingPlaylist())
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      else
      {
        Playlist list = playlist;
        if (list != null)
        {
          list.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          toast.show();
        }
      }
    }
    else if (viewId == R.id.next)
    {
      // Mirrors the previous button: the service handles next for its own playlist; otherwise the
      // local playlist advances with MANUAL as the reason and only the highlight changes.
      if (isPlayingPlaylist())
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      else
      {
        Playlist list = playlist;
        if (list != null)
        {
          list.advance(AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          toast.show();
        }
      }
    }
    else if (viewId == R.id.indicator_shuffle)
    {
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (viewId == R.id.indicator_repeat)
    {
      // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
      // naming the new mode.
      RepeatMode repeatMode = getRepeatMode();

      switch (repeatMode)
      {
      case ONE_TRACK:
        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      case OFF:
        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      }
    }
  }

  /**
   * Applies the mode to the service and the local playlist, redraws the indicator, stores it under
   * REPEAT_MODE, then shows the message if one is given; menu choices pass null and so show no
   * toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);

    if (playlist != null)
      playlist.repeatMode = mode;

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Changes the local and service playlists separately. The service list is shuffled again only
   * when it is not the local instance, so a shared instance is not shuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;

      // Only turning shuffle on reorders the list; choosing SEQUENTIAL just changes the mode field
      // here.
      if (mode == ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    // Update the service's copy of the playlist
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;

      // When the service holds the very same instance, it was already shuffled above; a second
      // shuffle would reorder it twice.
      if (mode == ShuffleMode.SHUFFLE && ((playlist != null) ? !servicePlaylist.isSameInstance(playlist) : true))
        servicePlaylist.shuffle();
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Active shuffle uses normalColor and keeps the current drawable; sequential and any other mode
   * use the shuffle icon with accentColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
    {
      switch (mode)
      {
      case SEQUENTIAL:
        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        imageButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        break;

      case SHUFFLE:
        imageButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        break;

      default:
        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        imageButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * ONE_TRACK swaps in the repeat-one icon; OFF and unknown modes use accentColor, while ONE_TRACK
   * and ALL_TRACKS end with normalColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      switch (repeatMode)
      {
      case OFF:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        break;
      default:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * One Toast is reused for all mode messages, so quick repeated taps replace its text instead of
   * queueing new toasts.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Managed dialogs: TRACK_INFO_DIALOG inflates trackInfoView once for onPrepareDialog to fill and
   * clears showingTrackInfo when dismissed either way. GET_HTML_DIALOG is an indeterminate
   * progress dialog whose cancellation stops the fetch and removes the dialog, so the next
   * showDialog builds it afresh.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;

    switch (id)
    {
    case TRACK_INFO_DIALOG:
    {
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

      dialog = dialogBuilder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();

      break;
    }
    case GET_HTML_DIALOG:
    {
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;

      String loadMsg = getString(R.string.getting_track_info);
      progressDialog.setMessage(loadMsg);

      progressDialog.setIndeterminate(true);

      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialogInterface)
        {
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            trackInfoItem = null;

            removeDialog(GET_HTML_DIALOG);
          }
        }
      });

      break;
    }
    default:
      dialog = super.onCreateDialog(id);
      break;
    }

    return dialog;
  }

  /**
   * True for any non-null string that differs from lastBadHtml; null is never new.
   */
  private boolean isNewHtml(String html)
  {
    boolean ret = (html != null && !html.equals(lastBadHtml));
    return ret;
  }

  /**
   * A newly filled track-info dialog opens scrolled to the top.
   */
  void restoreTrackInfoDialog()
  {
    trackInfoScrollY = 0;
  }

  /**
   * Completion point of a metadata fetch; it may be called off the main thread, so the work is
   * posted to handler. The running-fetch fields are cleared first, then the progress dialog is
   * removed and the info dialog shown. With song title "S" the displayed title is the track title,
   * two line separators, then "S".
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
  {
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(GET_HTML_DIALOG);

          String displayText = "";
          String shoutcastText = "";

          if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
            displayText = item.title;
          else
          {
            String propertyStr = System.getProperty("line.separator");
            displayText = (shoutcastInfo.getSongTitle().length() > 0) ? item.title + propertyStr + propertyStr + shoutcastInfo.getSongTitle() : item.title;

            // The stream statistics are joined with the platform line separator, one per line:
            // online status, current and unique listeners, peak, maximum and bitrate.
            shoutcastText = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + propertyStr +
                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + propertyStr +
                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + propertyStr +
                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + propertyStr +
                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
          }

          // Artist, album and year are blanked, so onPrepareDialog hides those sections for this
          // dialog; the scroll resets to the top.
          trackInfoTitle = displayText;
          trackInfoShoutcast = shoutcastText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Runs on every showDialog. For TRACK_INFO_DIALOG it fills the title and shows each of artist,
   * album, year, stream and description only when its text is non-empty. For GET_HTML_DIALOG it
   * starts the metadata fetch for trackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == TRACK_INFO_DIALOG)
    {
      if (this.showingTrackInfo)
      {
        if (trackInfoView != null)
        {
          TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null)
            titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

          View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
          View artistLineView = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (artistHeadingView != null)
              artistHeadingView.setVisibility(View.VISIBLE);

            if (artistLineView != null)
              artistLineView.setVisibility(View.VISIBLE);

            if (artistTextView != null)
            {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeadingView != null)
              artistHeadingView.setVisibility(View.GONE);
            if (artistLineView != null)
              artistLineView.setVisibility(View.GONE);
            if (artistTextView != null)
              artistTextView.setVisibility(View.GONE);
          }

          View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
          View albumLineView = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (albumHeadingView != null)
              albumHeadingView.setVisibility(View.VISIBLE);

            if (albumLineView != null)
              albumLineView.setVisibility(View.VISIBLE);

            if (albumTextView != null)
            {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeadingView != null)
              albumHeadingView.setVisibility(View.GONE);
            if (albumLineView != null)
              albumLineView.setVisibility(View.GONE);
            if (albumTextView != null)
              albumTextView.setVisibility(View.GONE);
          }

          View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
          View yearLineView = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (yearHeadingView != null)
              yearHeadingView.setVisibility(View.VISIBLE);

            if (yearLineView != null)
              yearLineView.setVisibility(View.VISIBLE);

            if (yearTextView != null)
            {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeadingView != null)
              yearHeadingView.setVisibility(View.GONE);
            if (yearLineView != null)
              yearLineView.setVisibility(View.GONE);
            if (yearTextView != null)
              yearTextView.setVisibility(View.GONE);

          }

          View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (shoutcastHeadingView != null)
              shoutcastHeadingView.setVisibility(View.VISIBLE);

            if (shoutcastLineView != null)
              shoutcastLineView.setVisibility(View.VISIBLE);

            if (shoutcastTextView != null)
            {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeadingView != null)
              shoutcastHeadingView.setVisibility(View.GONE);
            if (shoutcastLineView != null)
              shoutcastLineView.setVisibility(View.GONE);
            if (shoutcastTextView != null)
              shoutcastTextView.setVisibility(View.GONE);

          }

          View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionHeadingView != null)
              descriptionHeadingView.setVisibility(View.VISIBLE);

            if (descriptionLineView != null)
              descriptionLineView.setVisibility(View.VISIBLE);

            if (descriptionTextView != null)
            {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);

              // The scroll offset is applied in a posted runnable so it takes effect after the
              // text has been laid out; this only happens when a description is shown.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                scrollView.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descriptionHeadingView != null)
              descriptionHeadingView.setVisibility(View.GONE);
            if (descriptionLineView != null)
              descriptionLineView.setVisibility(View.GONE);
            if (descriptionTextView != null)
              descriptionTextView.setVisibility(View.GONE);

          }

        }
      }
    }
    else if (id == GET_HTML_DIALOG)
    {
      final AudioItem item = trackInfoItem;

      if (item != null)
      {
        // Live streams are queried over HTTP only when their URI passes isNewHtml; otherwise the
        // dialog opens straight away with empty stream info.
        if (item.type.isLiveStream()) // Live stream
        {
          if (isNewHtml(item.uri))
          {
            trackInfoItem = item;
            HttpMetadataTask streamTask = new HttpMetadataTask(new Audio515843MetadataCallback(this, item));

            trackInfoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }

          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }

        trackInfoItem = item;
        Audio515843InfoCallback metadataListener = new Audio515843InfoCallback(this, item);

        // Asset tracks are opened from the app's assets, prefixed with the playlist folder when
        // one is set; for example folder "music" and URI "a.mp3" open "music/a.mp3". If opening
        // fails, the fetch fields are cleared and a fallback runnable is posted.
        if (item.isAsset())
        {
          AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
          trackInfoTask = assetInfoTask;

          try
          {
            String path = item.uri;
            String folder = (playlist != null) ? playlist.folder : null;

            if (folder != null && !"".equals(folder))
              path = folder + "/" + path;

            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;

            if (handler != null)
              handler.post(new Audio515843TrackInfoFallback(this, item));
            return;
          }
        }

        // Every other track is probed from its URI by StreamInfoTask, reporting to the same
        // callback as assets.
        StreamInfoTask metadataTask = new StreamInfoTask(metadataListener);
        trackInfoTask = metadataTask;
        metadataTask.execute(new String[] { item.uri });
        return;
      }

      // With no item to fetch, the progress dialog is removed on the next loop turn instead of
      // staying open, and the failure is reported.
      if (handler != null)
        handler.post(new Audio515843ErrorToast(this));
    }
  }

  @Override
  public void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    if (position < 0)
      return;

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Moves the local current index, then, only when the adapter returns an item and the service is
   * available, hands the playlist to the service and sends the play action with the index. Without
   * a binding it binds with the same intent; with one it refreshes the seek bar at once.
   */
  private void playTrack(int position)
  {
    if (playlist != null)
      playlist.setCurrentIndex(position);

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setPlayWhenReady(false);

      Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      startIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", position);
      startService(startIntent);

      // Dropping the cached title view forces the next title update to look the view up again.
      titleView = null;

      if (serviceBound == false)
      {
        serviceBindRequested = true;
        bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else
        updateSeekBar();
    }
  }

  /**
   * Each entry carries the row position as its item id and the action as its group id;
   * onContextItemSelected decodes both. The ringtone entry is only offered on devices with phone
   * service.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_DETAILS, position, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (ringtoneMenuEnabled && hasPhoneService())
        menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

      if (notificationMenuEnabled)
        menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

      if (alarmMenuEnabled)
        menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

      if (shareMenuEnabled)
        menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Dialog ids and menu group ids are separate numbering spaces, so a value shared between the two
   * does not clash.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int GET_HTML_DIALOG = 3;

  private static final int MENU_GROUP_DETAILS = 6;
  private static final int MENU_GROUP_SET_RINGTONE = 1;
  private static final int MENU_GROUP_SET_NOTIFICATION = 2;
  private static final int MENU_GROUP_SET_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;

  /**
   * Groups 11 to 19 are the cache and playback actions handled in onContextItemSelected.
   */
  private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
  private static final int MENU_GROUP_CACHE = 12;
  private static final int MENU_GROUP_CANCEL_CACHING = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_RESUME = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_RESTART = 18;
  private static final int MENU_GROUP_DELETE = 19;

  /**
   * These double as permission request codes and as the values kept in pendingRequestType;
   * handleStoragePermission and onRequestPermissionsResult both switch on them.
   */
  private static final int MY_PERMISSIONS_REQUEST_RINGTONE = 1;
  private static final int MY_PERMISSIONS_REQUEST_NOTIFICATION = 2;
  private static final int MY_PERMISSIONS_REQUEST_ALARM = 3;

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the row position set in onCreateItemContextMenu; -1, or an unknown group,
    // goes to super, and every handled group returns true.
    int position = item.getItemId();

    if (position != -1)
    {
      int groupId = item.getGroupId();

      switch (groupId)
      {
      case MENU_GROUP_SET_RINGTONE:
      {
        if (ringtoneMenuEnabled)
        {
          // With write-settings access the flow goes straight to the storage permission; otherwise
          // the user is sent to the settings screen first and the flow resumes in
          // onActivityResult.
          if (canWriteSettings())
            handleStoragePermission(MY_PERMISSIONS_REQUEST_RINGTONE, position);
          else
            handleSettingsPermission(MY_PERMISSIONS_REQUEST_RINGTONE, position);
        }
        break;
      }
      case MENU_GROUP_SET_NOTIFICATION:
      {
        if (notificationMenuEnabled)
        {
          if (canWriteSettings())
            handleStoragePermission(MY_PERMISSIONS_REQUEST_NOTIFICATION, position);
          else
            handleSettingsPermission(MY_PERMISSIONS_REQUEST_NOTIFICATION, position);
        }
        break;
      }
      case MENU_GROUP_SET_ALARM:
      {
        if (alarmMenuEnabled)
        {
          if (canWriteSettings())
            handleStoragePermission(MY_PERMISSIONS_REQUEST_ALARM, position);
          else
            handleSettingsPermission(MY_PERMISSIONS_REQUEST_ALARM, position);
        }
        break;
      }
      case MENU_GROUP_DETAILS:
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null)
          {
            // Only the item is recorded here; showDialog then triggers onPrepareDialog, which
            // starts the fetch for it.
            trackInfoItem = audioItem;
            showDialog(GET_HTML_DIALOG);
          }
        }
        break;
      }
      case MENU_GROUP_SHARE:
      {
        if (shareMenuEnabled)
        {
          Intent sharingIntent = null;

          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
              String text = describeItem(audioItem);
              // describeItem always wraps its text in the listening_to string, so this fallback
              // applies only if that string itself comes out empty.
              if (text.length() == 0)
                text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));

              sharingIntent = new Intent(Intent.ACTION_SEND);
              sharingIntent.setType("text/plain");
              sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else
            {
              Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
              toast.show();
            }
          }
          else
          {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
          }

          if (sharingIntent != null)
            startActivity(sharingIntent);
        }
        break;
      }
      case MENU_GROUP_CACHE_AND_PLAY:
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);

          // Live streams and non-downloadable items are skipped, since they cannot be fetched into
          // the cache.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // Fresh request codes keep each PendingIntent distinct: PendingIntents whose intents
            // differ only in extras are otherwise matched, and with flags 0 an existing one is
            // returned with its old extras.
            int requestCode2 = IdGenerator.next();

            Playlist currentPlaylist = playlist;
            String itemTitle = audioItem.title;

            Intent playIntent = new Intent("com.mivorio.dev377547.app795739.audio.action.PLAY", null, this, AudioService.class);

            playIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);

            if (currentPlaylist != null)
              playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_ID", currentPlaylist.id);

            // The play intent carries everything the service needs to find this playlist again
            // after the download: the track index, playlist id, manager action prefix, title and a
            // PendingIntent that reloads the saved JSON file.
            playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_MANAGER_PREFIX", Audio515843_PlaylistManager.getActionPrefix());

            if (itemTitle != null && !itemTitle.isEmpty())
              playIntent.putExtra("com.mivorio.dev377547.app795739.extra.TITLE", itemTitle);

            Intent loadIntent = Audio515843_PlaylistManager.createLoadIntent(this, "Audio515843_playlist.json");

            final int flags = 0;
            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, flags);

            playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

            final int flags2 = 0;
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode2, playIntent, flags2);

            if (pendingIntent != null)
            {
              // A bound cache service is called directly; otherwise a DOWNLOAD intent with
              // AUTOPLAY true and the play PendingIntent starts the cache service, which plays
              // once the whole file is present.
              if (cacheService != null)
                cacheService.download(audioItem.uri, false, true, pendingIntent);
              else
              {
                // Download the entire file, then play it
                Intent intent2 = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", audioItem.uri);
                intent2.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY", true);
                intent2.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(intent2);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
              toast.show();
            }
          }
        }
        break;
      }
      case MENU_GROUP_CACHE:
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            if (cacheService != null)
              cacheService.downloadQuietly(audioItem.uri);
            else
            {
              Intent intent2 = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent2.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", audioItem.uri);
              intent2.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY", false);
              startService(intent2);
            }
          }
        }
        break;
      }
      case MENU_GROUP_CANCEL_CACHING:
      {
        // Cancelling needs a bound cache service; without one the entry does nothing.
        if (playlist != null && cacheService != null)
        {
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null)
            cacheService.cancelDownload(audioItem.uri);
        }
        break;
      }
      case MENU_GROUP_PLAY:
      case MENU_GROUP_RESUME:
      {
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case MENU_GROUP_PAUSE:
      {
        // Pause and stop act only when the row is the current track of the playlist the service is
        // playing; any other row is ignored.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.startIndex = 0;
          audioService.setPlayWhenReady(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      }
      case MENU_GROUP_STOP:
      {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.startIndex = 0;
          audioService.setPlayWhenReady(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      }
      // Restart resets the stored progress for the row's key to 0; when the row is the service's
      // current track it also seeks playback to 0. The list is redrawn only when a reset happened.
      case MENU_GROUP_RESTART:
      {
        boolean cacheChanged = false;

        if (audioService != null && playlist != null)
        {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            audioService.startIndex = 0;
            audioService.setPlayWhenReady(false);

            audioService.seekTo(0);

            if (cacheService != null)
              cacheService.setItemProgress(playlist.getItemKey(position), 0);
            cacheChanged = true;
          }
          else if (cacheService != null)
          {
            cacheService.setItemProgress(playlist.getItemKey(position), 0);
            cacheChanged = true;
          }

          if (cacheChanged)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      }
      case MENU_GROUP_DELETE:
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null)
          {
            // A bound cache service deletes the entry directly; otherwise a DELETE intent is sent
            // to start the service for it.
            if (cacheService != null)
              cacheService.deleteItem(audioItem.uri);
            else
            {
              Intent intent2 = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent2.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", audioItem.uri);
              startService(intent2);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
      }
    }
    else
      return super.onContextItemSelected(item);

    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
    // 50 is the request code used when opening the write-settings screen in
    // handleSettingsPermission; access granted resumes the parked request, and anything else drops
    // it.
    case (50):
    {
      if (canWriteSettings())
      {
        if (pendingRequestType != -1 && pendingTrackIndex != -1)
          handleStoragePermission(pendingRequestType, pendingTrackIndex);
      }
      else
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results)
  {
    switch (requestCode)
    {
    case MY_PERMISSIONS_REQUEST_RINGTONE:
    {
      // If request is cancelled, the result arrays are empty.
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

      break;
    }
    case MY_PERMISSIONS_REQUEST_NOTIFICATION:
    {
      // If request is cancelled, the result arrays are empty.
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

      break;
    }
    case MY_PERMISSIONS_REQUEST_ALARM:
    {
      // If request is cancelled, the result arrays are empty.
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

      break;
    }
    default:
      super.onRequestPermissionsResult(requestCode, permissions, results);
    }

    // The pending fields are cleared for every request code, so a result is used once whether or
    // not permission was granted.
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service. When the service holds another
   * instance of the same playlist, its current track is found in the new list so playback position
   * in the list carries over; a different playlist is left untouched. The service's playback state
   * is copied onto the new list before it is handed over.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist serviceList = audioService.getPlaylist();

      if (serviceList != null)
      {
        Playlist.resetState();

        if (!serviceList.isSameInstance((Object) playlist))
        {
          if (!serviceList.isSamePlaylist(newPlaylist))
            return;

          // The service's index is trusted only when its item still matches the service's current
          // item; otherwise the item is searched in the new list by identity, then by URI.
          // Example: the service is at index 3 but the list changed, so the item is found again,
          // say at 5.
          int pos = serviceList.getCurrentIndex();
          if (pos == -1 || !AudioItem.same(serviceList.getItem(pos), audioService.getCurrentItem()))
          {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null)
            {
              pos = newPlaylist.indexOf(serviceItem);
              if (pos == -1)
                pos = newPlaylist.indexOfUri(serviceItem.uri);
            }
            else
              pos = -1;
          }

          // An index of -1 or one outside the new list leaves the new list's current index
          // unchanged.
          if (newPlaylist.isValidIndex(pos))
            newPlaylist.setCurrentIndex(pos);
        }

        newPlaylist.playerState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET".equals(action))
      {

      }
      else if ("com.mivorio.dev377547.app795739.SetRingtoneService.ERROR".equals(action))
      {

      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Every broadcast is ignored while the service holds another playlist, so another screen's
   * playback does not update these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingPlaylist())
        return;

      if ("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED".equals(action))
      {
        String newStateString = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.STATE");

        intent.getIntExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);

        // The STATE extra must name a PlaybackState constant; valueOf throws for any other string
        // and for null.
        PlaybackState newState = PlaybackState.valueOf(newStateString);

        switch (newState)
        {
        default:
          break;
        // Preparing shows the new title, the pause button and a reset position before any audio
        // arrives.
        case Preparing:
        {
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());

          updatePlayPauseButtons(true);
          showCurrentTime();

          if (seekBar != null)
            seekBar.setProgress(0);

          String currentTimeStr = "0:00";
          setCurrentTimeText(currentTimeStr);
          break;
        }
        case Stopped:
        {
          if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

          if (seekBar != null)
            seekBar.setProgress(0);

          String currentTimeStr = "0:00";
          setCurrentTimeText(currentTimeStr);

          updatePlayPauseButtons(false);
          showCurrentTime();

          // Stopping clears the title unless it already reads no_track.
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            setTrackTitle("");

          break;
        }
        case Playing:
        {
          // Playing refreshes the whole seek bar, which also restarts the progress loop.
          updateSeekBar();
          updatePlayPauseButtons(true);
          showCurrentTime();

          break;
        }
        case Paused:
        {
          updatePlayPauseButtons(false);

          // Paused starts the blinking current time, which showCurrentTime ends on the next state
          // change.
          if (blinker != null)
            blinker.start();

          break;
        }
        }

        // Every state change redraws the list so rows can show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED".equals(action))
      {
        // The seek bar is null after onStop; position updates are then dropped, and a missing
        // extra reads as 0.
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev377547.app795739.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);

          String currentTimeStr = TimeFormatter.format(position);
          setCurrentTimeText(currentTimeStr);
        }
      }
      else if ("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track; non-empty text arriving while stopped blanks the title
        // unless it already reads no_track.
        if (nowPlayingText == null || nowPlayingText.length() == 0)
          nowPlayingText = getString(R.string.no_track);
        else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
          nowPlayingText = "";
        setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev377547.app795739.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Applies the manager's results: a loaded or expanded playlist replaces the local one and is
   * pushed to the service, a failed load falls back to expanding, and an expansion error stops the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev377547.app795739.Audio515843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Taken before the playlist is replaced: true when the service has no playlist or holds
        // the old one. The isPlayingPlaylist() call further down checks the new one.
        boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        RepeatMode navigationRepeatMode = getRepeatMode();
        ShuffleMode navigationShuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio515843_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null)
        {
          playlist = newPlaylist;

          // The saved navigation modes override whatever the loaded file carried.
          playlist.repeatMode = navigationRepeatMode;
          playlist.shuffleMode = navigationShuffleMode;

          syncServicePlaylist(playlist);

          refreshList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Saving right after loading rewrites the JSON file with the modes just applied.
          savePlaylist();

          if (isPlayingPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();

          if (audioService != null && isPlayingPlaylist())
          {
            if (audioService.getPlaybackState() == PlaybackState.Paused)
            {
              if (blinker != null)
                blinker.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev377547.app795739.Audio515843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A playlist that could not be loaded, for example because the file is missing or too old,
        // is rebuilt by expanding it.
        expandPlaylist();
      }
      else if ("com.mivorio.dev377547.app795739.Audio515843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        RepeatMode navigationRepeatMode = getRepeatMode();
        ShuffleMode navigationShuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio515843_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null)
        {
          playlist = newPlaylist;

          playlist.repeatMode = navigationRepeatMode;
          playlist.shuffleMode = navigationShuffleMode;

          syncServicePlaylist(playlist);

          refreshList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (isPlayingPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The spinner stops even when the manager returned no playlist.
        hideRefreshItem();
      }
      else if ("com.mivorio.dev377547.app795739.Audio515843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {

      }
      else if ("com.mivorio.dev377547.app795739.Audio515843.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String errorStatusString = intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS");
        if (errorStatusString != null)
        {
          // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has a
          // visible effect, hiding the spinner.
          PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusString);

          switch (errorStatus)
          {
          case ERROR_EXPANDING:
            hideRefreshItem();
            break;
          default:
            break;
          }
        }
      }
    }
  }
}
