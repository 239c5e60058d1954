/*
 * Shows one fixed list of audio tracks with a play, pause and seek control bar, and leaves the
 * actual playback to a bound AudioService. The list is either built straight from resource arrays
 * in onCreate or, when Playlist.isExpandable says so, loaded or expanded by the
 * Audio515913_PlaylistManager service. That service's result comes back as a local broadcast,
 * which PlaylistManagerReceiver adopts and reconciles with the service's own playlist. The
 * playlist and audioService fields are the shared state most methods check, and isPlayingThisList
 * decides whether the service's state belongs on this screen. onStart binds the service and
 * registers three local receivers and onStop undoes both, so live updates arrive only while the
 * activity is started. Context-menu actions set system sounds through SetRingtoneService after
 * permission steps, share text, or fetch track details into dialogs 3 and 2, while shuffle and
 * repeat choices persist in shared preferences.
 */
package com.mivorio.dev377547.app795739;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control bar and as the item-click and context-menu listener
 * for PlaylistAdapter rows; refreshAdapter passes this instance in all three roles when it builds
 * the adapter.
 */
public class Audio515913
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean defaultEnabled = true;
  /**
   * Static, so one checker serves every instance; isParentReachable asks it whether the parent
   * screen for the "material" key can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Background colour of the music control bar, taken from the toolbar swatch in
   * onToolbarSwatchReady.
   */
  private int toolbarColor;
  /**
   * Last text given to setTitleText, recorded even when the title view is missing. It is saved
   * across recreation and compared with the no_track string to decide whether service text may
   * overwrite it.
   */
  private String statusText;
  /**
   * Set from the binder in playerConnection and cleared in onDestroy; it stays null until the
   * first connection, which is why nearly every use is guarded by a null check.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Filled only by cacheConnection. While it is null, the download and delete actions fall back to
   * starting AudioCacheService with an intent, and cache checks in isCachedFileAvailable return
   * false.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcast;
  /**
   * Background cache reconciliation task; onStop cancels it and drops the reference.
   */
  private CacheSyncTask audioCacheTask;
  /**
   * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills its sections
   * and onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track-info description, saved and restored so a recreated dialog
   * reopens at the same place; showTrackInfo resets it to 0 for each new track.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by the track-info dialog. fillTrackInfo writes them, onPrepareDialog reads them,
   * and they go into the saved instance state so dialog 2 can be rebuilt without refetching.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose details are being fetched for the progress dialog. It is set before showDialog(3),
   * cleared when the result is shown or the fetch is cancelled, and saved in instance state so a
   * recreated activity can start the fetch again.
   */
  AudioItem pendingTrackInfo;
  /**
   * The running AsyncTask that fetches track details; cancelling the progress dialog and onDestroy
   * both cancel it.
   */
  TrackInfoTask infoTask;
  /**
   * Url that isNotLastBadUrl compares against before starting a network metadata fetch; it is kept
   * across recreation under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  /**
   * True when the track arrays must be expanded by the playlist manager. It decides whether
   * onCreate loads a saved file, whether onRestart reloads and whether onStop saves.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played as soon as both the playlist and the service are present; each
   * consumer clears it so it fires at most once.
   */
  private boolean autoSelectFirst;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainedForConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item, present only while needRefreshAction is true; its action view becomes a
   * progress spinner while the manager expands the list.
   */
  private MenuItem refreshItem;
  /**
   * Remembers that the spinner was requested before the options menu existed, so
   * onCreateOptionsMenu can start it later.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog is on screen; its OK and cancel handlers clear it, and it
   * survives recreation.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheBinding cacheBinding;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Resource id of the app name, looked up once in onCreate while it is still -1; it supplies the
   * fallback share text.
   */
  int appId = -1;
  /**
   * Request type waiting on a permission step (1 ringtone, 2 notification, 3 alarm) and the row it
   * applies to; -1 means nothing is pending, and every outcome path resets both.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused so a new message replaces the text of the one already on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * bindPending stops onStart from calling bindService again while a bind is still outstanding;
   * serviceBound becomes true only once the connection callback runs.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * Feature switches for the context-menu sound and share entries and for the share item in the
   * options menu.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareOption = true;
  /**
   * Phase of the paused-time blink, flipped on every blink tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so posted work runs on the looper of the thread that constructed
   * it; track-info results are posted through it.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Row index from the launching intent's "AutoPlayTrack" extra, -1 if none. It is consumed once
   * by either the service connection or refreshAdapter, whichever can play first.
   */
  private int autoPlayTrack = -1;
  /**
   * Reconciles this screen with the service on every connection: take the service reference,
   * refresh controls, then make the service and activity agree on one playlist before any queued
   * autoplay runs.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder is assumed to be a ServiceBinder carrying a reference to the running
      // AudioService.
      Audio515913.this.audioService = ((AudioService)((ServiceBinder)service).serviceReference.get());
      Audio515913.this.serviceBound = true;
      Audio515913.this.updateControls();
      // A paused track from this list is shown with a blinking time right after binding, without
      // waiting for a state broadcast.
      if ((Audio515913.this.audioService != null) && (Audio515913.this.isPlayingThisList()) && (Audio515913.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        Audio515913.this.startBlink();
      }
      if ((Audio515913.this.playlist != null) && (Audio515913.this.audioService != null))
      {
        Playlist servicePlaylist = Audio515913.this.audioService.getPlaylist();
        // A service with a non-empty playlist keeps it; an activity playlist is pushed only when
        // the service has none or an empty one.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Audio515913.this.playlist.isSamePlaylist(servicePlaylist))
          {
            // When both describe the same list, the activity adopts the service's instance so the
            // current index and player state are shared rather than copied, and the adapter is
            // pointed at it too.
            Audio515913.this.playlist = servicePlaylist;
            Audio515913.this.audioService.startIndex = 0;
            Audio515913.this.audioService.setPlayWhenReady(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audio515913.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          Audio515913.this.audioService.setPlaylist(Audio515913.this.playlist);
          Audio515913.this.audioService.startIndex = 0;
          Audio515913.this.audioService.setPlayWhenReady(false);
        }
        // autoPlayTrack wins over autoSelectFirst, and both flags are cleared so that only one
        // play request is sent.
        if (Audio515913.this.autoPlayTrack >= 0)
        {
          Audio515913.this.playTrack(Audio515913.this.autoPlayTrack);
          Audio515913.this.autoPlayTrack = -1;
          Audio515913.this.autoSelectFirst = false;
        }
        else if (Audio515913.this.autoSelectFirst)
        {
          Audio515913.this.playTrack(0);
          Audio515913.this.autoSelectFirst = false;
        }
      }
      // Runs last because currentShuffleMode and currentRepeatMode may fall back to the service
      // once it is known.
      Audio515913.this.updateModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      Audio515913.this.serviceBound = false;
    }
  };
  /**
   * Binding to the cache service fills cacheService and points it at its data files; a disconnect
   * clears the reference and the binding.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      Audio515913.this.cacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference.get());
      Audio515913.this.cacheBound = true;
      Audio515913.this.cacheService.setCurrentFile("audio_cache.dat");
      Audio515913.this.cacheService.preload("Audio515913_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      Audio515913.this.cacheBound = false;
      Audio515913.this.cacheBinding = null;
    }
  };
  // Toggles the current time display while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio515913.this.currentTimeView != null)
      {
        // Visibility 0 is VISIBLE and 4 is INVISIBLE, so the time text vanishes without giving up
        // its layout space and the bar does not shift on each tick.
        if (Audio515913.this.blinkVisible) {
          Audio515913.this.currentTimeView.setVisibility(0);
        } else {
          Audio515913.this.currentTimeView.setVisibility(4);
        }
        Audio515913.this.blinkVisible = (!Audio515913.this.blinkVisible);
      }
    }
  });
  /**
   * Polls the service once a second and mirrors the position on the seek bar and time label; it
   * reposts itself only while the service reports playing, so the chain ends on its own at pause
   * or stop.
   */
  private Runnable positionUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((Audio515913.this.audioService != null) && (Audio515913.this.seekBar != null))
      {
        int position = Audio515913.this.audioService.getCurrentPosition();
        // -1 means the service has no position; the label then shows 0:00.
        if (position != -1)
        {
          Audio515913.this.seekBar.setProgress(position);
          Audio515913.this.setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          Audio515913.this.seekBar.setProgress(position);
          Audio515913.this.setCurrentTime("0:00");
        }
        if (Audio515913.this.audioService.isPlaying()) {
          // Posting through the seek bar runs the next tick on the UI thread 1000 ms later.
          Audio515913.this.seekBar.postDelayed(Audio515913.this.positionUpdater, 1000L);
        }
      }
    }
  };
  
  /**
   * Builds the "listening to" share text. The title gets a bracketed suffix from whichever of
   * artist, album and year are non-empty, joined by ", ", and a shareable link appends the uri;
   * with no title the uri alone is used. Examples: title "Song", artist "A", year "2001" gives
   * "Song (A, 2001)"; only album "B" gives "Song (B)"; only year gives "Song (2001)".
   */
  private String buildTrackLabel(AudioItem item)
  {
    String label = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        int hasArtist;
        if ((artist != null) && (artist.length() > 0)) {
          hasArtist = 1;
        } else {
          hasArtist = 0;
        }
        int hasAlbum;
        if ((album != null) && (album.length() > 0)) {
          hasAlbum = 1;
        } else {
          hasAlbum = 0;
        }
        int hasYear;
        if ((year != null) && (year.length() > 0)) {
          hasYear = 1;
        } else {
          hasYear = 0;
        }
        if ((hasArtist != 0) || (hasAlbum != 0) || (hasYear != 0))
        {
          String titleWithDetails = title + " (";
          if (hasArtist != 0)
          {
            titleWithDetails = titleWithDetails + artist;
            if (hasAlbum != 0) {
              titleWithDetails = titleWithDetails + ", " + album;
            }
            if (hasYear != 0) {
              titleWithDetails = titleWithDetails + ", " + year;
            }
          }
          else if (hasAlbum == 0)
          {
            if (hasYear != 0) {
              titleWithDetails = titleWithDetails + year;
            }
          }
          else
          {
            titleWithDetails = titleWithDetails + album;
            if (hasYear != 0) {
              titleWithDetails = titleWithDetails + ", " + year;
            }
          }
          title = titleWithDetails + ")";
        }
        if (item.isShareableLink()) {
          label = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          label = title;
        }
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          label = item.uri;
        }
      }
    }
    // Even an empty label is passed through the listening_to format, so the caller receives the
    // formatted string.
    return getString(R.string.listening_to, new Object[] { label });
  }
  
  /**
   * Records the pending request, then checks WRITE_EXTERNAL_STORAGE (a result other than 0 means
   * not granted). If the user should be shown a reason, a confirm dialog comes first; otherwise
   * the system prompt is requested directly. The request type doubles as the permission request
   * code, so onRequestPermissionsResult can map it back.
   */
  private void setSoundWithPermission(int requestType, int trackIndex)
  {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // -2 is the negative button and -1 the positive one; only OK keeps the pending values,
            // because they are needed when the permission result arrives.
            switch (which)
            {
            case -2: 
              Audio515913.this.pendingRequestType = -1;
              Audio515913.this.pendingTrackIndex = -1;
              return;
            case -1: 
              ActivityCompat.requestPermissions(Audio515913.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio515913.this.pendingRequestType);
              return;
            default: 
              Audio515913.this.pendingRequestType = -1;
              Audio515913.this.pendingTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio515913.this.pendingRequestType = -1;
            Audio515913.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
      return;
    }
    // The permission is already held, so the sound is set at once. Request type 3 maps to sound
    // type 4, matching getSoundTypeName's codes 1 ringtone, 2 notification and 4 alarm.
    switch (requestType)
    {
    case 1: 
      setSound(trackIndex, 1);
      break;
    case 2: 
      setSound(trackIndex, 2);
      break;
    case 3: 
      setSound(trackIndex, 4);
      break;
    default: 
      break;
    }
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * Asks the playlist manager service to read the saved playlist JSON. The answer comes back as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter
   * starts an expansion.
   */
  private void loadPlaylistFile(long maxAge)
  {
    Intent loadIntent = new Intent("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.action.LOAD", null, this, Audio515913_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515913_playlist.json");
    // maxAge is the maximum age in milliseconds for the saved playlist file. Callers pass one
    // day, 86400000, or 0.
    loadIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }
  
  /**
   * Fills the track-info texts for dialog 2. Metadata other than the one from
   * ShoutcastInfo.empty(), compared by identity, adds the current song under the track title after
   * two line separators and builds a status block of online state, listeners, peak, maximum and
   * bitrate, one per line. Artist, album and year are always blanked here, so onPrepareDialog
   * hides those sections.
   */
  private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
  {
    String shoutcast;
    if ((info != null) && (info != ShoutcastInfo.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      this.trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title);
      shoutcast = new StringBuilder()
        .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) })).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) })).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) })).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) })).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }
  
  /**
   * Receives finished track details. It clears the fetch state at once, then posts the UI work:
   * drop the progress dialog, fill the texts, reset the scroll and show dialog 2.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    this.infoTask = null;
    this.pendingTrackInfo = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog rather than dismissDialog, so the next showDialog(3) builds a fresh
          // progress dialog and onPrepareDialog starts a new fetch.
          Audio515913.this.removeDialog(3);
          Audio515913.this.fillTrackInfo(item, info);
          Audio515913.this.trackInfoScrollY = 0;
          Audio515913.this.showingTrackInfo = true;
          Audio515913.this.showDialog(2);
          Audio515913.this.isNotLastBadUrl(item.uri);
        }
      });
    }
  }
  
  /**
   * SEQUENTIAL and unknown modes reset the icon and use the inactive tint; SHUFFLE keeps the
   * current icon and uses the active tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
    {
      int color;
      switch (mode)
      {
      case SEQUENTIAL: 
        shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveColor;
        break;
      case SHUFFLE: 
        color = this.activeColor;
        break;
      default: 
        shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies the mode to the activity playlist and to the service's playlist, saves it under
   * PLAYLIST_MODE and optionally toasts. The service's list is shuffled separately only when it is
   * a different object, so a shared instance is not shuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.isSameInstance(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the next currentShuffleMode call already reads the new
        // value.
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }
  
  /**
   * ONE_TRACK swaps to the repeat-one icon, ALL_TRACKS uses the normal repeat icon with the active
   * tint, and OFF or unknown modes get the inactive tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      int color;
      switch (mode)
      {
      case OFF: 
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.inactiveColor;
        break;
      case ONE_TRACK: 
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.activeColor;
        break;
      case ALL_TRACKS: 
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        color = this.activeColor;
        break;
      default: 
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Pushes the mode to the service first, then to the activity playlist, and stores it under
   * REPEAT_MODE so currentRepeatMode finds it.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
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
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }
  
  /**
   * The same click listener serves both buttons and tells them apart by the button code; the
   * cancel listener covers back presses and touches outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Exactly one of play and pause is visible. Pause shows only while playing and while the
   * service's list is this one, so playback of another list still shows play here. Both views are
   * looked up lazily and cached; 8 is GONE.
   */
  private void updatePlayButtons(boolean playing)
  {
    int showPause;
    if ((playing) && (isPlayingThisList())) {
      showPause = 1;
    } else {
      showPause = 0;
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (showPause != 0) {
        this.playButton.setVisibility(8);
      } else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (showPause != 0)
      {
        this.pauseButton.setVisibility(0);
        return;
      }
      this.pauseButton.setVisibility(8);
    }
  }
  
  /**
   * False unless the cache service is bound and the name is non-empty; otherwise it checks that
   * the file at the service's path for that name exists.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.cacheService.getFilePath(fileName)).exists());
  }
  
  // True when the url differs from the last one whose metadata could not be read.
  private boolean isNotLastBadUrl(String url)
  {
    // A null url returns false, so callers treat it the same as the last failed url.
    return (url != null) && (!url.equals(this.lastBadHtml));
  }
  
  /**
   * Shows a confirm dialog; OK opens the system write-settings screen for this package with
   * request code 50. onActivityResult then re-checks the permission and resumes with the pending
   * type and row, while cancel or the negative button drops them.
   */
  private void askWriteSettingsPermission(int requestType, int trackIndex)
  {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -2: 
          Audio515913.this.pendingRequestType = -1;
          Audio515913.this.pendingTrackIndex = -1;
          return;
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev377547.app795739"));
          Audio515913.this.startActivityForResult(intent, 50);
          return;
        default: 
          Audio515913.this.pendingRequestType = -1;
          Audio515913.this.pendingTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio515913.this.pendingRequestType = -1;
        Audio515913.this.pendingTrackIndex = -1;
      }
    });
  }
  
  /**
   * Hands a freshly loaded or expanded playlist to the service while keeping its place. When the
   * service holds a different object for the same list, the current index is carried over: the
   * service list's own index if it still points at the service's current item, otherwise a search
   * of the new list by item and then by uri. Example: the service plays the item at index 5 of the
   * old list and the new list holds it at 3, so the new current index becomes 3.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.resetState();
        if (!servicePlaylist.isSameInstance(this.playlist))
        {
          // A service playing some other list is left alone and is not given this one.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.same(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Player state is copied whenever the service already had a playlist, even one that is the
        // same instance.
        newPlaylist.playerState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }
  
  /**
   * Ignores null or empty text; otherwise shows the text on the shared toast.
   */
  private void showToast(String text)
  {
    if ((text != null) && (text.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", 0);
      }
      if (this.toast != null)
      {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }
  
  /**
   * Recolours the control bar. A textColor of -1 means none was given, so the toolbar theme's text
   * colour is used when a toolbar theme exists; otherwise the previous active colour stays. The
   * inactive colour is derived from the theme colour and the active one. Shuffle and repeat are
   * tinted inactive here; updateModeIndicators later tints whichever mode is on.
   */
  private void applyColors(int textColor)
  {
    if (textColor == -1)
    {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
        this.activeColor = textColor;
      }
    }
    else
    {
      this.activeColor = textColor;
    }
    this.inactiveColor = this.activeColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, toolbarTheme), this.activeColor);
    }
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(this.activeColor);
    }
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(this.activeColor);
    }
    ImageView prevImage = (ImageView)findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = (ImageView)findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(this.activeColor);
    }
  }
  
  /**
   * Checks in order: external storage mounted, a playlist present, a valid row, not a live stream,
   * and a phone radio when setting a ringtone. Each failure shows a long toast and stops. On
   * success SetRingtoneService gets the item, the playlist folder and the sound type, and reports
   * back by broadcast.
   */
  private void setSound(int trackIndex, int soundType)
  {
    if (isStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(soundType) }), 1).show();
            return;
          }
          if ((!isPhoneCapable()) && (soundType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(soundType) }), 1).show();
  }
  
  private void setCurrentTotal(String totalTime)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(totalTime);
    }
  }
  
  /**
   * Makes the row current, then, if the adapter has that row and the service is known, gives the
   * service this playlist and sends the play action with the index through startService. Nulling
   * titleView makes the next updateControls replace the title with the service's now-playing text.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setPlayWhenReady(false);
      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      playIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", index);
      startService(playIntent);
      this.titleView = null;
      // If the binding was lost, the play intent is reused to bind again, and the controls refresh
      // from the connection callback instead of here.
      if (!this.serviceBound)
      {
        this.bindPending = true;
        bindService(playIntent, this.playerConnection, 1);
        return;
      }
      updateControls();
    }
  }
  
  private void setCurrentTime(String time)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(time);
    }
  }
  
  /**
   * Lower-cases the literal and appends "_event", giving "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Maps sound types to their display names: 1 ringtone, 2 notification, 4 alarm. Any other value,
   * including request type 3, throws IllegalArgumentException, which is why callers convert 3 to 4
   * first.
   */
  private String getSoundTypeName(int soundType)
  {
    int nameResId;
    if (soundType != 4)
    {
      switch (soundType)
      {
      case 1: 
        nameResId = R.string.ringtone;
        break;
      case 2: 
        nameResId = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
      }
    }
    else
    {
      nameResId = R.string.alarm_sound;
    }
    return getString(nameResId);
  }
  
  /**
   * Stores the text even when the view is missing so statusText stays accurate for saving; the
   * view is looked up lazily and cached.
   */
  private void setTitleText(String title)
  {
    this.statusText = title;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(title);
    }
  }
  
  /**
   * Starts a full rebuild of the playlist from the resource arrays. A playlist carrying the id,
   * the current modes and this class name is placed in the manager's static slot, then an EXPAND
   * intent with the four array ids asks the manager to fill and save it. The spinner stays on
   * until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515913_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    String playlistId = "Audio515913/playlist_16";
    expander.id = playlistId;
    Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;
    expander.source = source;
    Playlist.ShuffleMode shuffleMode = currentShuffleMode();
    expander.shuffleMode = shuffleMode;
    Playlist.RepeatMode repeatMode = currentRepeatMode();
    expander.repeatMode = repeatMode;
    String ownerClassName = getClass().getName();
    expander.ownerClassName = ownerClassName;
    Audio515913_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515913_track_files);
    expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515913_track_titles);
    expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515913_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515913_track_types);
    expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515913_playlist.json");
    expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshAction();
  }
  
  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * saved scroll row. A queued autoplay fires only if the service is stopped, or paused on another
   * list, so a track already playing is never interrupted; autoPlayTrack is cleared either way.
   * Example: the service is playing a different list, so nothing starts and the index is dropped.
   */
  private void refreshAdapter()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio515913));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoSelectFirst) {
          return;
        }
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      this.autoSelectFirst = false;
    }
  }
  
  /**
   * Mode 0 is private; this file holds the shuffle and repeat modes, separate from getPreferences,
   * which holds the scroll position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev377547.app795739.AudioActivity", 0);
  }
  
  /**
   * The stored preference wins. Because the lookup defaults to OFF, the playlist, service and OFF
   * fallbacks apply only when no preferences object is returned.
   */
  private Playlist.RepeatMode currentRepeatMode()
  {
    Playlist.RepeatMode mode = savedRepeatMode();
    if (mode == null)
    {
      if (this.playlist != null) {
        mode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }
  
  /**
   * Same order as currentRepeatMode, with SEQUENTIAL as both the stored default and the last
   * fallback.
   */
  private Playlist.ShuffleMode currentShuffleMode()
  {
    Playlist.ShuffleMode mode = savedShuffleMode();
    if (mode == null)
    {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  
  /**
   * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
   * name.
   */
  private Playlist.RepeatMode savedRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }
  
  private Playlist.ShuffleMode savedShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }
  
  /**
   * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
   */
  private void restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
  }
  
  /**
   * Saves the first fully visible row, using 0 when no row is fully visible and the layout manager
   * returns -1, together with the playlist's player state and current index.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  private void resetSeekBar()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  /**
   * True only when both sides exist and the service's playlist is the same list as this screen's;
   * most UI updates from the service are gated on it.
   */
  private boolean isPlayingThisList()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }
  
  /**
   * From API 23 writing system settings needs the separate grant checked by
   * Settings.System.canWrite; on older versions this returns true.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }
  
  /**
   * Phone type 0 means no telephony radio; a missing TelephonyManager is treated as capable.
   */
  private boolean isPhoneCapable()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  private void startBlink()
  {
    if (this.blinkTimer != null) {
      this.blinkTimer.start();
    }
  }
  
  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED, so the check requires readable and
   * writable external storage.
   */
  private static boolean isStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * If the menu item does not exist yet, startProgressWhenReady records the request so
   * onCreateOptionsMenu can start the spinner later.
   */
  private void showRefreshAction()
  {
    boolean pending;
    if (this.refreshItem != null)
    {
      MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_action_view);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.startProgressWhenReady = pending;
  }
  
  private void hideRefreshAction()
  {
    if (this.refreshItem != null) {
      MenuItemCompat.setActionView(this.refreshItem, (View)null);
    }
    this.startProgressWhenReady = false;
  }
  
  /**
   * Refreshes every control from the service. Playing this list: enable seeking, set the max to
   * the duration, take the now-playing title only when no title is shown or it reads no_track,
   * show position and total, start the once-a-second updater while playing and install the seek
   * listener. Otherwise everything returns to an idle "no track" state and the rows are redrawn.
   */
  private void updateControls()
  {
    // Looked up anew on each call because onStop drops the cached view.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingThisList()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasCurrentTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTitleText(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getCurrentPosition();
          String currentTime;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);
          int duration = this.audioService.getDuration();
          setCurrentTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.positionUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // Only user drags seek, and only while this list is the service's; the time label follows
        // the thumb either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if ((fromUser) && (Audio515913.this.audioService != null))
            {
              if (Audio515913.this.isPlayingThisList()) {
                Audio515913.this.audioService.seekTo(progress);
              }
              Audio515913.this.setCurrentTime(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayButtons(false);
      setCurrentTime("0:00");
      setCurrentTotal("0:00");
      setTitleText(getString(R.string.no_track));
      resetBlink();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  private void savePlaylistState()
  {
    Intent saveIntent = new Intent("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.action.SAVE", null, this, Audio515913_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515913_playlist.json");
    Audio515913_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(saveIntent);
  }
  
  private void updateModeIndicators()
  {
    updateShuffleIndicator(currentShuffleMode());
    updateRepeatIndicator(currentRepeatMode());
  }
  
  /**
   * Stops the blink and forces the time visible, so it is not left hidden halfway through a blink
   * cycle.
   */
  private void resetBlink()
  {
    if ((this.blinkTimer != null) && (this.currentTimeView != null))
    {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(0);
    }
  }
  
  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Each entry's item id is the row position and its group id is the action (6 info, 1 ringtone, 2
   * notification, 3 alarm, 4 share), which onContextItemSelected decodes. The ringtone entry also
   * needs a phone radio.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (isPhoneCapable())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio515913_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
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
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 is the write-settings screen opened by askWriteSettingsPermission; once
    // granted, the pending request continues into the storage-permission step.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestType != -1) && (this.pendingTrackIndex != -1)) {
          setSoundWithPermission(this.pendingRequestType, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Routes control-bar clicks. Play hands this playlist to the service and plays its current index
   * (0 without a playlist). Prev and next go to the service only while it plays this list;
   * otherwise they just move the playlist's current row and redraw. Shuffle toggles, and repeat
   * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        playIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      if (isPlayingThisList())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisList())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      Playlist.RepeatMode mode = currentRepeatMode();
      switch (mode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default: 
        break;
      }
    }
  }
  
  /**
   * The item id carries the row and the group id the action, so -1 or an unknown group goes to the
   * superclass. Groups 11 to 19 cover download then play, quiet download, cancel download, play,
   * pause, stop, reset progress and delete from cache.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int position = menuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Group 6 stores the item and opens the progress dialog; onPrepareDialog for id 3 then starts
    // the fetch.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(position);
        if (item != null)
        {
          this.pendingTrackInfo = item;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1: 
      if (this.ringtoneEnabled)
      {
        if (canWriteSettings()) {
          setSoundWithPermission(1, position);
        } else {
          askWriteSettingsPermission(1, position);
        }
      }
      break;
    case 2: 
      if (this.notificationEnabled)
      {
        if (canWriteSettings()) {
          setSoundWithPermission(2, position);
        } else {
          askWriteSettingsPermission(2, position);
        }
      }
      break;
    case 3: 
      if (this.alarmEnabled)
      {
        if (canWriteSettings()) {
          setSoundWithPermission(3, position);
        } else {
          askWriteSettingsPermission(3, position);
        }
      }
      break;
    case 4: 
      if (this.shareEnabled)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(position);
          if (item != null)
          {
            String label = buildTrackLabel(item);
            // Uses the app name when the label comes back empty.
            String shareText = label.length() == 0 ? getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appId) }) : label;
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    // Download then play: a PLAY intent for this row, with playlist id, manager prefix, title and
    // a pending reload of the saved playlist, is wrapped in a PendingIntent for the cache service
    // to fire when the download finishes. IdGenerator supplies distinct request codes so the two
    // PendingIntents are not merged with earlier ones that have equal intents.
    case 11: 
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(position);
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
        {
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = this.playlist;
          String title = item.title;
          Intent playIntent = new Intent("com.mivorio.dev377547.app795739.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_MANAGER_PREFIX", Audio515913_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.mivorio.dev377547.app795739.extra.TITLE", title);
          }
          Intent loadIntent = Audio515913_PlaylistManager.createLoadIntent(this, "Audio515913_playlist.json");
          playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (playPendingIntent != null)
          {
            // A bound cache service is called directly; otherwise a DOWNLOAD intent with the
            // autoplay extras starts it.
            if (this.cacheService != null)
            {
              this.cacheService.download(item.uri, false, true, playPendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
          }
        }
      }
      break;
    // Same download without autoplay: a quiet download when bound, otherwise a DOWNLOAD intent
    // with AUTOPLAY false.
    case 12: 
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(position);
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
        {
          if (this.cacheService == null)
          {
            Intent downloadIntent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", item.uri);
            downloadIntent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
          else
          {
            this.cacheService.downloadQuietly(item.uri);
          }
        }
      }
      break;
    // Cancelling needs the bound cache service; without it nothing happens.
    case 13: 
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
          this.cacheService.cancelDownload(item.uri);
        }
      }
      break;
    case 14: 
    case 15: 
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop apply only when the row is the service's current track in this same list.
    case 16: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setPlayWhenReady(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setPlayWhenReady(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // Resets saved progress. On the current track it also seeks the player to 0 and works without
    // the cache service; any other row needs the bound cache service. Rows are redrawn only when
    // something changed.
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        int changed = 0;
        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setPlayWhenReady(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null) {
            this.cacheService.setItemProgress(this.playlist.getItemKey(position), 0);
          }
          changed = 1;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setItemProgress(this.playlist.getItemKey(position), 0);
          changed = 1;
        }
        if (changed != 0)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Deletes the cached copy, directly when bound or through a DELETE intent otherwise.
    case 19: 
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(position);
        if (item != null)
        {
          if (this.cacheService == null)
          {
            Intent deleteIntent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", item.uri);
            startService(deleteIntent);
          }
          else
          {
            this.cacheService.deleteItem(item.uri);
          }
        }
      }
      break;
    default: 
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }
  
  /**
   * Builds the UI, restores saved state, then obtains a playlist. If the manager is idle, an
   * expandable list is loaded from its saved file and any other list is built from resources at
   * once; if the manager is busy, its coming broadcast supplies the list and a running expansion
   * shows the spinner.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcast = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio515913_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id, which onToolbarSwatchReady
      // looks up as music_controls.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(8);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appId == -1) {
      this.appId = AppInfo.getAppNameResId(this);
    }
    boolean trackInfoPending;
    if (savedInstanceState != null)
    {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      // A non-null saved pending item means a fetch was interrupted; trackInfoPending then affects
      // the load below.
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackInfo = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackInfo != null) {
        trackInfoPending = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTitleText(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    // The autoplay extra is read only on a fresh start, so recreation after rotation does not
    // start the track again.
    if (intent != null && savedInstanceState == null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoSelectFirst = false;
    if (!Audio515913_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio515913_track_types, R.array.Audio515913_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // A one-day age limit normally; 0 while a track-info dialog is shown or being fetched.
        loadPlaylistFile((!this.showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String playlistId = "Audio515913/playlist_16";
        expander.id = playlistId;
        Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio515913_track_files, R.array.Audio515913_track_titles, R.array.Audio515913_track_descriptions, R.array.Audio515913_track_types);
        Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.source = source;
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        tracks.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        tracks.repeatMode = repeatMode;
        String ownerClassName = getClass().getName();
        tracks.ownerClassName = ownerClassName;
        this.playlist = tracks.build();
        refreshAdapter();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        // On a fresh start during a busy manager the expandable flag is computed again; on
        // recreation the saved values are kept.
        this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio515913_track_types, R.array.Audio515913_track_files));
      }
      if (Audio515913_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
    setVolumeControlStream(3);
    AdManager.showAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
    // -1 asks applyColors to take colours from the toolbar theme until a swatch arrives.
    applyColors(-1);
  }
  
  /**
   * Dialogs shown through showDialog are created once per id until removeDialog; onPrepareDialog
   * runs on every show. Id 2 is the track-info view, whose OK and cancel clear showingTrackInfo;
   * id 3 is an indeterminate progress dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          Audio515913.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Audio515913.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling aborts the running fetch and removes the dialog, so the next request builds
          // it anew and starts a new fetch.
          if (Audio515913.this.infoTask != null)
          {
            Audio515913.this.infoTask.cancel(true);
            Audio515913.this.infoTask = null;
            Audio515913.this.pendingTrackInfo = null;
            Audio515913.this.removeDialog(3);
          }
        }
      });
      break;
    default: 
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }
  
  /**
   * Share is always shown as an action (2), and the refresh item is kept only for an expandable
   * list. A spinner requested before the menu existed is started now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.showShareOption)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        showRefreshAction();
      }
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.showAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  public void onDestroy()
  {
    // cancel(true) may interrupt the worker thread of the running fetch.
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingTrackInfo = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  /**
   * Refresh saves the scroll row and rebuilds the list. Share prefers the service's now-playing
   * text with the track uri appended for shareable links, then the playlist's current row, then
   * the app name. Example: now playing "X" with a shareable uri u gives the listening_to text for
   * "X", a space, then u. The repeat items are handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, 1).show();
      handled = 1;
      break;
    case R.id.refresh: 
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = 1;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = 1;
        break;
      }
      handled = 0;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = 1;
        break;
      }
      handled = 0;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = 1;
        break;
      }
      handled = 0;
      break;
    case R.id.share: 
      String label = "";
      if ((this.audioService != null) && (this.audioService.hasCurrentTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          label = getString(R.string.listening_to, new Object[] { nowPlaying });
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isShareableLink()))
        {
          if (label.length() > 0) {
            label = label + " ";
          }
          label = label + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        label = buildTrackLabel(this.playlist.getCurrentItem());
      }
      String shareText = label.length() == 0 ? getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appId) }) : label;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = 1;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = 0;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = 0;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = 1;
      break;
    default: 
      handled = 0;
      break;
    }
    return (handled != 0) || (super.onOptionsItemSelected(item));
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // Saving here keeps the scroll row even if the process dies later.
    saveListPosition();
    this.retainedForConfig = false;
  }
  
  /**
   * Dialog 2: each section (heading, divider, text) is shown only when its text is non-empty and
   * set to GONE otherwise. Dialog 3: the fetch for pendingTrackInfo starts here, so each new
   * progress dialog begins its own request.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(0);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistText != null) {
            artistText.setVisibility(8);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(0);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(8);
          }
          if (albumLine != null) {
            albumLine.setVisibility(8);
          }
          if (albumText != null) {
            albumText.setVisibility(8);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(0);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(8);
          }
          if (yearLine != null) {
            yearLine.setVisibility(8);
          }
          if (yearText != null) {
            yearText.setVisibility(8);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(8);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(8);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(8);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(0);
            // Scrolling is posted so it runs after layout, when the content height is known.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio515913.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(8);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(8);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(8);
          }
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.pendingTrackInfo;
      if (item != null)
      {
        // Live streams use an HTTP metadata fetch unless this url is the last failed one; in that
        // case the dialog opens straight away with empty metadata.
        if (item.type.isLiveStream())
        {
          if (isNotLastBadUrl(item.uri))
          {
            this.pendingTrackInfo = item;
            HttpMetadataTask metadataTask = new HttpMetadataTask(new Audio515913MetadataCallback(this, item));
            this.infoTask = metadataTask;
            metadataTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        this.pendingTrackInfo = item;
        Audio515913InfoCallback callback = new Audio515913InfoCallback(this, item);
        // Bundled assets are opened through the asset manager and read by AssetInfoTask; other
        // items are read from their uri by StreamInfoTask.
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(callback);
          this.infoTask = assetTask;
          try
          {
            String path = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // The playlist folder prefixes the asset path: folder "music" and uri "a.mp3" give
            // "music/a.mp3", and an empty or missing folder leaves "a.mp3".
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + path : path;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the fetch state is cleared and a fallback is posted,
            // so the progress dialog does not stay open.
            e.printStackTrace();
            this.infoTask = null;
            this.pendingTrackInfo = null;
            if (this.handler != null) {
              this.handler.post(new Audio515913TrackInfoFallback(this, item));
            }
            return;
          }
        }
        StreamInfoTask streamTask = new StreamInfoTask(callback);
        this.infoTask = streamTask;
        streamTask.execute(new String[] { item.uri });
        return;
      }
      // If there is no pending item, for example after a restore, the progress dialog is
      // closed with a message.
      if (this.handler != null) {
        this.handler.post(new Audio515913ErrorToast(this));
      }
    }
  }
  
  /**
   * Ticks the submenu entries that match the stored modes; an unknown repeat mode ticks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null)
      {
        MenuItem checkedItem = shuffleMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode mode = currentRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (mode)
        {
        case ONE_TRACK: 
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          itemId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem checkedItem = repeatMenu.findItem(itemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * The request code is the request type set by setSoundWithPermission; result 0 is
   * PERMISSION_GRANTED, and an empty result array means the request was interrupted. Pending
   * values are cleared on every path, including unrelated codes.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setSound(this.pendingTrackIndex, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setSound(this.pendingTrackIndex, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setSound(this.pendingTrackIndex, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * For an expandable list the manager's stored status is re-read: an expanded list is expanded
   * again, while a saved one is reloaded with a one-day age limit.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.resetAds();
      PlaylistStatus status = Audio515913_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylistFile(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainedForConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * The scroll position is read from the live dialog only while it is showing; otherwise no key is
   * written and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackInfo != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfo);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  /**
   * Binds the player service (flag 1 is BIND_AUTO_CREATE) unless bound or a bind is outstanding,
   * registers the three local receivers if absent, then refreshes the controls. Local broadcasts
   * stay inside this app's process.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.bindPending))
    {
      this.bindPending = true;
      Intent startIntent = new Intent("com.mivorio.dev377547.app795739.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
      bindService(startIntent, this.playerConnection, 1);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev377547.app795739.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcast.registerReceiver(this.audioServiceReceiver, audioFilter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev377547.app795739.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcast.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcast.registerReceiver(this.playlistReceiver, playlistFilter);
      }
    }
    updateControls();
  }
  
  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache task, unbinds, unregisters the receivers and drops cached views so the next onStart
   * looks them up again.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio515913_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistState();
    }
    if (this.audioCacheTask != null)
    {
      this.audioCacheTask.cancel(true);
      this.audioCacheTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindPending = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcast.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }
  
  /**
   * A swatch of -1 leaves the bar background unchanged, but colours are still reapplied from
   * textColor.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    if (swatchColor != -1)
    {
      this.toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyColors(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is
   * started.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev377547.app795739.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Handles the playlist manager's replies. For LOADED and EXPANDED it first decides whether the
   * service may take the new list: only when it is bound and holds no playlist or the same list as
   * the current one. It then adopts the manager's playlist with the stored modes, syncs the
   * service and redraws. NOT_LOADED triggers an expansion, and ERROR with ERROR_EXPANDING hides
   * the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      int handToService = 1;
      if (loaded)
      {
        // Decided before playlist is replaced, so the comparison uses the previous list; handing
        // over is then safe because audioService was non-null here.
        if ((Audio515913.this.audioService == null) || ((Audio515913.this.audioService.getPlaylist() != null) && (!Audio515913.this.audioService.getPlaylist().isSamePlaylist(Audio515913.this.playlist)))) {
          handToService = 0;
        }
        Playlist.RepeatMode repeatMode = Audio515913.this.currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio515913.this.currentShuffleMode();
        Playlist loadedPlaylist = Audio515913_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio515913.this.playlist = loadedPlaylist;
          // Stored preferences override whatever modes the saved file carried.
          Audio515913.this.playlist.repeatMode = repeatMode;
          Audio515913.this.playlist.shuffleMode = shuffleMode;
          Audio515913.this.syncServicePlaylist(Audio515913.this.playlist);
          Audio515913.this.refreshAdapter();
          Audio515913.this.updateModeIndicators();
          // A loaded list is written back at once through the manager's save action.
          Audio515913.this.savePlaylistState();
          if (handToService != 0)
          {
            Audio515913.this.audioService.setPlaylist(Audio515913.this.playlist);
            Audio515913.this.audioService.startIndex = 0;
          }
          Audio515913.this.updateControls();
          if ((Audio515913.this.audioService != null) && (Audio515913.this.isPlayingThisList()) && (Audio515913.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            Audio515913.this.startBlink();
          }
        }
        return;
      }
      if ("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio515913.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio515913.this.audioService == null) || ((Audio515913.this.audioService.getPlaylist() != null) && (!Audio515913.this.audioService.getPlaylist().isSamePlaylist(Audio515913.this.playlist)))) {
          handToService = 0;
        }
        Playlist.RepeatMode repeatMode = Audio515913.this.currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio515913.this.currentShuffleMode();
        Playlist expandedPlaylist = Audio515913_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Audio515913.this.playlist = expandedPlaylist;
          Audio515913.this.playlist.repeatMode = repeatMode;
          Audio515913.this.playlist.shuffleMode = shuffleMode;
          Audio515913.this.syncServicePlaylist(Audio515913.this.playlist);
          Audio515913.this.refreshAdapter();
          Audio515913.this.updateModeIndicators();
          if (handToService != 0)
          {
            Audio515913.this.audioService.setPlaylist(Audio515913.this.playlist);
            Audio515913.this.audioService.startIndex = 0;
          }
        }
        Audio515913.this.hideRefreshAction();
        return;
      }
      if ((!"com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_EXPANDING: 
            Audio515913.this.hideRefreshAction();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Mirrors service broadcasts onto the controls, but only while the service plays this screen's
   * list. A state change maps to the play or pause button, blink and time display, then redraws
   * the rows; position changes move the seek bar, and errors replace the title.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio515913.this.isPlayingThisList()) {
        return;
      }
      if ("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.STATE");
        intent.getIntExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
        // valueOf throws if the state extra is missing or is not a PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
        case Preparing: 
          if (Audio515913.this.audioService != null) {
            Audio515913.this.setTitleText(Audio515913.this.audioService.getNowPlayingText());
          }
          Audio515913.this.updatePlayButtons(true);
          Audio515913.this.resetBlink();
          if (Audio515913.this.seekBar != null) {
            Audio515913.this.seekBar.setProgress(0);
          }
          Audio515913.this.setCurrentTime("0:00");
          break;
        case Stopped: 
          Audio515913.this.resetSeekBar();
          Audio515913.this.updatePlayButtons(false);
          Audio515913.this.resetBlink();
          if ((Audio515913.this.statusText != null) && (!Audio515913.this.statusText.equals(Audio515913.this.getString(R.string.no_track)))) {
            Audio515913.this.setTitleText("");
          }
          break;
        case Playing: 
          // Playing runs the full refresh, which also restarts the once-a-second position updater.
          Audio515913.this.updateControls();
          Audio515913.this.updatePlayButtons(true);
          Audio515913.this.resetBlink();
          break;
        case Paused: 
          Audio515913.this.updatePlayButtons(false);
          Audio515913.this.startBlink();
          break;
        default: 
          break;
        }
        RecyclerView.Adapter adapter = Audio515913.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio515913.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev377547.app795739.extra.SEEK_POSITION", 0);
          Audio515913.this.seekBar.setProgress(position);
          Audio515913.this.setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track; while the service is stopped a non-empty text is blanked
        // unless the title already reads no_track.
        if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
        {
          if ((Audio515913.this.audioService != null) && (Audio515913.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Audio515913.this.statusText != null) && (!Audio515913.this.statusText.equals(Audio515913.this.getString(R.string.no_track)))) {
            nowPlayingText = "";
          }
        }
        else {
          nowPlayingText = Audio515913.this.getString(R.string.no_track);
        }
        Audio515913.this.setTitleText(nowPlayingText);
        return;
      }
      if ((!"com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev377547.app795739.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Audio515913.this.setTitleText(errorMessage);
        }
      }
    }
  }
  
  /**
   * Reconciles the cache service's records for each playlist row with the files on disk and the
   * player's state, off the UI thread, and returns whether any record changed so onPostExecute can
   * redraw. The loops stop early once the task is cancelled.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio515913 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = this.activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (this.activity.cacheService != null))
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          boolean playingThisList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When the service is not playing this list, AudioItem.empty() is the item each row is
          // compared against.
          AudioItem currentItem = playingThisList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = this.activity.playlist.size();
          changed = false;
          for (int index = 0; (index < size) && (!isCancelled()); index++)
          {
            AudioItem item = this.activity.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.matches(currentItem);
              if (this.activity.cacheService.containsItem(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                if (cacheItem.cached)
                {
                  // A record marked cached loses the flag when caching is disabled or its file no
                  // longer exists.
                  if ((!cacheEnabled) || (!this.activity.isCachedFileAvailable(cacheItem.fileName)))
                  {
                    this.activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A finished download is marked cached only if caching is on and its file
                  // exists; otherwise its state drops to NONE.
                  if ((cacheEnabled) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    this.activity.cacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued rows start a quiet download when auto-download is enabled; rows still
                // marked PLAYING or STREAMING that are not the service's current track become
                // STOPPED.
                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    this.activity.cacheService.downloadQuietly(item.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playingThisList) || (!isCurrent)))
                {
                  this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current track gets STREAMING, PLAYING or PAUSED from the player; any
              // other player state leaves it untouched.
              if ((playingThisList) && (isCurrent))
              {
                AudioCacheService cache;
                CacheItem.CacheState newState;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    cache = this.activity.cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    cache = this.activity.cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  cache = this.activity.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                cache.setItemStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the service only the cached-flag and DOWNLOADED checks run; there is no
          // playback state to copy.
          int size = this.activity.playlist.size();
          changed = false;
          for (int index = 0; (index < size) && (!isCancelled()); index++)
          {
            AudioItem item = this.activity.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              if (this.activity.cacheService.containsItem(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                if (cacheItem.cached)
                {
                  if ((cacheEnabled) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    continue;
                  }
                  this.activity.cacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cacheEnabled) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    this.activity.cacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService cache = this.activity.cacheService;
      }
      return changed;
    }
    
    @Override
    protected final void onCancelled() {}
    
    /**
     * The result is the Boolean from doInBackground; rows are redrawn only when something changed,
     * the task was not cancelled and the list view exists.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
