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

public class Audio515913
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean defaultEnabled = true;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcast;
  private CacheSyncTask audioCacheTask;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackInfo;
  TrackInfoTask infoTask;
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  private boolean autoSelectFirst;
  private boolean retainedForConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheBinding cacheBinding;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  int appId = -1;
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  private boolean serviceBound = false;
  private boolean bindPending = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareOption = true;
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  private int autoPlayTrack = -1;
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      // The binder carries only a reference to the service, so audioService can be null if that
      // reference was cleared. The checks below allow for this.
      Audio515913.this.audioService = ((AudioService)((ServiceBinder)paramAnonymousIBinder).serviceReference.get());
      Audio515913.this.serviceBound = true;
      Audio515913.this.updateControls();
      // The service may already be paused on this list when the activity binds. The blink starts
      // here because no STATE_CHANGED broadcast arrives for a pause that happened earlier.
      if ((Audio515913.this.audioService != null) && (Audio515913.this.isPlayingThisList()) && (Audio515913.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        Audio515913.this.startBlink();
      }
      if ((Audio515913.this.playlist != null) && (Audio515913.this.audioService != null))
      {
        Playlist localPlaylist = Audio515913.this.audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          // When the service holds the same list, the activity takes the service's instance. That
          // way the current index and player state shown in the rows come from the service.
          if (Audio515913.this.playlist.isSamePlaylist(localPlaylist))
          {
            Audio515913.this.playlist = localPlaylist;
            Audio515913.this.audioService.startIndex = 0;
            Audio515913.this.audioService.setPlayWhenReady(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Audio515913.this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null) {
              localPlaylistAdapter.setPlaylist(localPlaylist);
            }
          }
        }
        else
        {
          Audio515913.this.audioService.setPlaylist(Audio515913.this.playlist);
          Audio515913.this.audioService.startIndex = 0;
          Audio515913.this.audioService.setPlayWhenReady(false);
        }
        // An AutoPlayTrack index from the intent wins over autoSelectFirst. Both flags are
        // cleared, so auto-play happens at most once per bind.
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
      Audio515913.this.updateModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      // Only the flag is cleared here. audioService keeps its last value until onDestroy sets it
      // to null.
      Audio515913.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      Audio515913.this.cacheService = ((AudioCacheService)((ServiceBinder)paramAnonymousIBinder).serviceReference.get());
      Audio515913.this.cacheBound = true;
      // The cache service is told about both file names as soon as it connects. Other code checks
      // cacheService for null before using it.
      Audio515913.this.cacheService.setCurrentFile("audio_cache.dat");
      Audio515913.this.cacheService.preload("Audio515913_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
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
        if (Audio515913.this.blinkVisible) {
          Audio515913.this.currentTimeView.setVisibility(0);
        } else {
          Audio515913.this.currentTimeView.setVisibility(4);
        }
        Audio515913.this.blinkVisible = (!Audio515913.this.blinkVisible);
      }
    }
  });
  private Runnable positionUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((Audio515913.this.audioService != null) && (Audio515913.this.seekBar != null))
      {
        int i = Audio515913.this.audioService.getCurrentPosition();
        // The service reports -1 when it has no position. The bar is set to -1 as well and the
        // time shows "0:00".
        if (i != -1)
        {
          Audio515913.this.seekBar.setProgress(i);
          Audio515913.this.setCurrentTime(TimeFormatter.format(i));
        }
        else
        {
          Audio515913.this.seekBar.setProgress(i);
          Audio515913.this.setCurrentTime("0:00");
        }
        // The updater posts itself again every 1000 ms only while playing. A pause or stop ends
        // the loop until updateControls starts it again.
        if (Audio515913.this.audioService.isPlaying()) {
          Audio515913.this.seekBar.postDelayed(Audio515913.this.positionUpdater, 1000L);
        }
      }
    }
  };
  
  /**
   * Builds the share text. The title comes first, then any of artist, album and year in
   * parentheses, separated by ", ". Any URI is added after a space. For example, title "Song",
   * artist "A", no album and year "1999" give "Song (A, 1999)". With no title, the URI is used
   * alone. With neither, an empty string goes into the listening_to format.
   */
  private String buildTrackLabel(AudioItem paramAudioItem)
  {
    String str = "";
    if (paramAudioItem != null)
    {
      String str1 = paramAudioItem.title;
      if ((str1 != null) && (str1.length() > 0))
      {
        String str3 = paramAudioItem.artist;
        String str4 = paramAudioItem.album;
        String str5 = paramAudioItem.year;
        int i;
        if ((str3 != null) && (str3.length() > 0)) {
          i = 1;
        } else {
          i = 0;
        }
        int j;
        if ((str4 != null) && (str4.length() > 0)) {
          j = 1;
        } else {
          j = 0;
        }
        int k;
        if ((str5 != null) && (str5.length() > 0)) {
          k = 1;
        } else {
          k = 0;
        }
        if ((i != 0) || (j != 0) || (k != 0))
        {
          String str6 = str1 + " (";
          if (i != 0)
          {
            str6 = str6 + str3;
            if (j != 0) {
              str6 = str6 + ", " + str4;
            }
            if (k != 0) {
              str6 = str6 + ", " + str5;
            }
          }
          else if (j == 0)
          {
            if (k != 0) {
              str6 = str6 + str5;
            }
          }
          else
          {
            str6 = str6 + str4;
            if (k != 0) {
              str6 = str6 + ", " + str5;
            }
          }
          str1 = str6 + ")";
        }
        if (paramAudioItem.isShareableLink()) {
          str = (str1.length() > 0 ? str1 + " " : str1) + paramAudioItem.uri;
        } else {
          str = str1;
        }
      }
      else
      {
        String str2 = paramAudioItem.uri;
        if ((str2 != null) && (str2.length() > 0)) {
          str = paramAudioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, new Object[] { str });
  }
  
  private void setSoundWithPermission(int paramInt1, int paramInt2)
  {
    this.pendingRequestType = paramInt1;
    this.pendingTrackIndex = paramInt2;
    // The permission request code is the request type, 1 to 3. onRequestPermissionsResult maps it
    // back the same way. The pending fields stay set until the user answers.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            // -2 is the negative button and -1 the positive one. Any other answer, and a cancel,
            // clear the pending request so that a stale index cannot be used later.
            switch (paramAnonymousInt)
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
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            Audio515913.this.pendingRequestType = -1;
            Audio515913.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      return;
    }
    switch (paramInt1)
    {
    // The request type differs from the sound type passed to setSound. Types 1 and 2 pass through
    // unchanged, but 3 (alarm) becomes 4.
    case 1: 
      setSound(paramInt2, 1);
      break;
    case 2: 
      setSound(paramInt2, 2);
      break;
    case 3: 
      setSound(paramInt2, 4);
      break;
    default: 
      break;
    }
    // The pending request is cleared only after it has been carried out here. The permission paths
    // clear it in their own callbacks.
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }
  
  private void loadPlaylistFile(long paramLong)
  {
    Intent localIntent = new Intent("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.action.LOAD", null, this, Audio515913_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515913_playlist.json");
    // paramLong is the maximum age in milliseconds for the saved playlist file. Callers pass one
    // day, 86400000, or 0.
    localIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }
  
  private void fillTrackInfo(AudioItem paramAudioItem, ShoutcastInfo paramShoutcastInfo)
  {
    String str;
    // ShoutcastInfo.empty() is compared by reference, so only that exact instance counts as "no
    // metadata".
    if ((paramShoutcastInfo != null) && (paramShoutcastInfo != ShoutcastInfo.empty()))
    {
      String str1 = System.getProperty("line.separator");
      // When the stream has a name, the title becomes the item title, then a blank line, then the
      // name.
      this.trackInfoTitle = (paramShoutcastInfo.getSongTitle().length() > 0 ? paramAudioItem.title + str1 + str1 + paramShoutcastInfo.getSongTitle() : paramAudioItem.title);
      str = new StringBuilder()
        .append(getString(paramShoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(str1)
        .append(getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramShoutcastInfo.currentListeners), Integer.valueOf(paramShoutcastInfo.uniqueListeners) })).append(str1)
        .append(getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramShoutcastInfo.peakListeners) })).append(str1)
        .append(getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramShoutcastInfo.maxListeners) })).append(str1)
        .append(getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramShoutcastInfo.bitrate) })).toString();
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      str = "";
    }
    this.trackInfoShoutcast = str;
    // Streams carry no artist, album or year. Clearing them keeps values from an earlier track out
    // of the dialog.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }
  
  void showTrackInfo(final AudioItem paramAudioItem, final ShoutcastInfo paramShoutcastInfo)
  {
    // The task and pending item are cleared before the post, so onSaveInstanceState no longer
    // saves this lookup as in progress.
    this.infoTask = null;
    this.pendingTrackInfo = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog (3) is removed before the info dialog (2) is shown, on the handler
          // thread, because callers may run off the main thread.
          Audio515913.this.removeDialog(3);
          Audio515913.this.fillTrackInfo(paramAudioItem, paramShoutcastInfo);
          Audio515913.this.trackInfoScrollY = 0;
          Audio515913.this.showingTrackInfo = true;
          Audio515913.this.showDialog(2);
          Audio515913.this.isNotLastBadUrl(paramAudioItem.uri);
        }
      });
    }
  }
  
  private void updateShuffleIndicator(Playlist.ShuffleMode paramPlaylistShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      int i;
      switch (paramPlaylistShuffleMode)
      {
      // In SHUFFLE the drawable is not set again; only the tint changes to the active color.
      case SEQUENTIAL: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        i = this.inactiveColor;
        break;
      case SHUFFLE: 
        i = this.activeColor;
        break;
      default: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageButton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies the mode to this activity's list and to the service's list. The choice is saved as a
   * preference, so it outranks both lists the next time it is read.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramPlaylistShuffleMode, String paramString)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = paramPlaylistShuffleMode;
      if (paramPlaylistShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist localPlaylist;
    if (this.audioService != null) {
      localPlaylist = this.audioService.getPlaylist();
    } else {
      localPlaylist = null;
    }
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramPlaylistShuffleMode;
      // The service's list is shuffled only when it has different tracks from this activity's
      // list, or when there is no local list. A list with the same tracks is not shuffled a second
      // time.
      if ((paramPlaylistShuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !localPlaylist.isSameInstance(this.playlist) : true)) {
        localPlaylist.shuffle();
      }
    }
    updateShuffleIndicator(paramPlaylistShuffleMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramPlaylistShuffleMode.name());
        // commit writes synchronously. The mode is read back from preferences right after, for
        // example in updateModeIndicators.
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  private void updateRepeatIndicator(Playlist.RepeatMode paramPlaylistRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      int i;
      switch (paramPlaylistRepeatMode)
      {
      case OFF: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        i = this.inactiveColor;
        break;
      case ONE_TRACK: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        i = this.activeColor;
        break;
      case ALL_TRACKS: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        i = this.activeColor;
        break;
      default: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageView.setColorFilter(i, PorterDuff.Mode.SRC_IN);
    }
  }
  
  private void setRepeatMode(Playlist.RepeatMode paramPlaylistRepeatMode, String paramString)
  {
    // The service, the local list and the saved preference are all updated. currentRepeatMode
    // reads the preference first.
    if (this.audioService != null) {
      this.audioService.setRepeatMode(paramPlaylistRepeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = paramPlaylistRepeatMode;
    }
    updateRepeatIndicator(paramPlaylistRepeatMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramPlaylistRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }
  
  private void updatePlayButtons(boolean paramBoolean)
  {
    int i;
    // The pause button shows only when playing and the service holds this list. Playback of
    // another list shows the play button.
    if ((paramBoolean) && (isPlayingThisList())) {
      i = 1;
    } else {
      i = 0;
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (i != 0) {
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
      if (i != 0)
      {
        this.pauseButton.setVisibility(0);
        return;
      }
      this.pauseButton.setVisibility(8);
    }
  }
  
  private boolean isCachedFileAvailable(String paramString)
  {
    // Requires a bound cache service and a non-empty path, then checks whether the resolved file
    // exists on disk.
    return (this.cacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.cacheService.getFilePath(paramString)).exists());
  }
  
  // True when the url differs from the last one whose metadata could not be read.
  private boolean isNotLastBadUrl(String paramString)
  {
    // A null url counts as bad, so no metadata fetch is started for it.
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }
  
  /**
   * Used when the app cannot write system settings. The system screen returns to onActivityResult
   * with request code 50, which then runs the stored request again.
   */
  private void askWriteSettingsPermission(int paramInt1, int paramInt2)
  {
    this.pendingRequestType = paramInt1;
    this.pendingTrackIndex = paramInt2;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        switch (paramAnonymousInt)
        {
        case -2: 
          Audio515913.this.pendingRequestType = -1;
          Audio515913.this.pendingTrackIndex = -1;
          return;
        case -1: 
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package in this URI must match the app's own package, or the settings screen opens
          // for a different app.
          localIntent.setData(Uri.parse("package:com.mivorio.dev377547.app795739"));
          Audio515913.this.startActivityForResult(localIntent, 50);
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
      public final void onCancel(DialogInterface paramAnonymousDialogInterface)
      {
        Audio515913.this.pendingRequestType = -1;
        Audio515913.this.pendingTrackIndex = -1;
      }
    });
  }
  
  /**
   * Before handing a loaded list to the service, the current index is moved onto it. The slot is
   * found first by the service's current index, then by item equality, then by URI lookup. The
   * index is applied only if it is valid.
   */
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.resetState();
        if (!localPlaylist.isSameInstance(this.playlist))
        {
          // The service's list is left alone if it is a different playlist. setPlaylist below
          // still gives the service this list.
          if (!localPlaylist.isSamePlaylist(paramPlaylist)) {
            return;
          }
          int i = localPlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.same(localPlaylist.getItem(i), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1) {
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
              }
            }
            else
            {
              i = -1;
            }
          }
          if (paramPlaylist.isValidIndex(i)) {
            paramPlaylist.setCurrentIndex(i);
          }
        }
        // The player state is copied so the rows show the service's state on the new instance.
        paramPlaylist.playerState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.startIndex = 0;
    }
  }
  
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      // One Toast is reused, so a new message replaces the one showing instead of stacking a queue
      // of toasts.
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", 0);
      }
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }
  
  private void applyColors(int paramInt)
  {
    // -1 means "no color given". The active color then comes from the toolbar theme style. If the
    // theme has no toolbar style, the earlier active color stays.
    if (paramInt == -1)
    {
      int i = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (i != 0)
      {
        paramInt = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, i));
        this.activeColor = paramInt;
      }
    }
    else
    {
      this.activeColor = paramInt;
    }
    this.inactiveColor = this.activeColor;
    int j = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (j != 0) {
      // The inactive tint is a contrast color against the active one, used for the shuffle and
      // repeat indicators when they are off.
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, j), this.activeColor);
    }
    ImageView localImageView1 = (ImageView)findViewById(R.id.play);
    if (localImageView1 != null) {
      localImageView1.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView2 = (ImageView)findViewById(R.id.pause);
    if (localImageView2 != null) {
      localImageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView1 = (TextView)findViewById(R.id.track_title);
    if (localTextView1 != null) {
      localTextView1.setTextColor(this.activeColor);
    }
    TextView localTextView2 = (TextView)findViewById(R.id.time_current);
    if (localTextView2 != null) {
      localTextView2.setTextColor(this.activeColor);
    }
    ImageView localImageView3 = (ImageView)findViewById(R.id.prev);
    if (localImageView3 != null) {
      localImageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView4 = (ImageView)findViewById(R.id.next);
    if (localImageView4 != null) {
      localImageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView5 = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView5 != null) {
      localImageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView6 = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView6 != null) {
      localImageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView3 = (TextView)findViewById(R.id.time_total);
    if (localTextView3 != null) {
      localTextView3.setTextColor(this.activeColor);
    }
  }
  
  private void setSound(int paramInt1, int paramInt2)
  {
    // Setting a sound needs mounted external storage. Live streams are refused, and ringtones are
    // refused on devices without a phone radio.
    if (isStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem;
        if (this.playlist.isValidIndex(paramInt1)) {
          localAudioItem = this.playlist.getItem(paramInt1);
        } else {
          localAudioItem = null;
        }
        if (localAudioItem != null)
        {
          if (localAudioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(paramInt2) }), 1).show();
            return;
          }
          if ((!isPhoneCapable()) && (paramInt2 == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          // The service gets the item, the playlist folder and a sound type of 1, 2 or 4.
          localIntent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          localIntent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_TYPE", paramInt2);
          startService(localIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(paramInt2) }), 1).show();
  }
  
  private void setCurrentTotal(String paramString)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(paramString);
    }
  }
  
  private void playTrack(int paramInt)
  {
    // The current index is set even when no adapter item or service exists. In that case only the
    // selection moves.
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(paramInt);
    }
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (((localPlaylistAdapter != null ? (AudioItem)localPlaylistAdapter.getItem(paramInt) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setPlayWhenReady(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // The cached title view is dropped so the next setTitleText looks the view up again.
      this.titleView = null;
      if (!this.serviceBound)
      {
        this.bindPending = true;
        // If the service is not bound yet, the play intent is also used to bind.
        // onServiceConnected then refreshes the controls.
        bindService(localIntent, this.playerConnection, 1);
        return;
      }
      updateControls();
    }
  }
  
  private void setCurrentTime(String paramString)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(paramString);
    }
  }
  
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  private String getSoundTypeName(int paramInt)
  {
    int i;
    // 1 is ringtone, 2 notification and 4 alarm. Any other value throws IllegalArgumentException.
    if (paramInt != 4)
    {
      switch (paramInt)
      {
      case 1: 
        i = R.string.ringtone;
        break;
      case 2: 
        i = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(paramInt)));
      }
    }
    else
    {
      i = R.string.alarm_sound;
    }
    return getString(i);
  }
  
  private void setTitleText(String paramString)
  {
    this.statusText = paramString;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(paramString);
    }
  }
  
  /**
   * Builds an empty playlist shell with the current modes. The manager service expands it from the
   * track arrays and saves it to the JSON file. The result arrives as PLAYLIST_EXPANDED.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515913_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    String str1 = "Audio515913/playlist_16";
    localPlaylistExpander.id = str1;
    Playlist.PlaylistSource localPlaylistLoadMode = Playlist.PlaylistSource.AUTOMATIC;
    localPlaylistExpander.source = localPlaylistLoadMode;
    Playlist.ShuffleMode localPlaylistShuffleMode = currentShuffleMode();
    localPlaylistExpander.shuffleMode = localPlaylistShuffleMode;
    Playlist.RepeatMode localPlaylistRepeatMode = currentRepeatMode();
    localPlaylistExpander.repeatMode = localPlaylistRepeatMode;
    String str2 = getClass().getName();
    localPlaylistExpander.ownerClassName = str2;
    Audio515913_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515913_track_files);
    localIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515913_track_titles);
    localIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515913_track_descriptions);
    localIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515913_track_types);
    localIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515913_playlist.json");
    localIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    showRefreshAction();
  }
  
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
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null) {
        localPlaylistAdapter.setPlaylist(this.playlist);
      }
    }
    restoreListPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean bool2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Auto-play starts only if the service is preparing, or is paused on a different list. A
        // list that is already playing is not restarted.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool2))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        // With neither auto flag set, nothing more happens. The early return also leaves
        // autoSelectFirst as it is.
        if (!this.autoSelectFirst) {
          return;
        }
        boolean bool1 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool1))) {
          playTrack(0);
        }
      }
      this.autoSelectFirst = false;
    }
  }
  
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev377547.app795739.AudioActivity", 0);
  }
  
  /**
   * The saved preference wins, then the local list, then the service, and OFF last. getString has
   * a default, so the saved value is only null when preferences are missing.
   */
  private Playlist.RepeatMode currentRepeatMode()
  {
    Playlist.RepeatMode localPlaylistRepeatMode = savedRepeatMode();
    if (localPlaylistRepeatMode == null)
    {
      if (this.playlist != null) {
        localPlaylistRepeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        localPlaylistRepeatMode = this.audioService.getRepeatMode();
      } else {
        localPlaylistRepeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return localPlaylistRepeatMode;
  }
  
  private Playlist.ShuffleMode currentShuffleMode()
  {
    Playlist.ShuffleMode localPlaylistShuffleMode = savedShuffleMode();
    if (localPlaylistShuffleMode == null)
    {
      if (this.playlist != null) {
        localPlaylistShuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        localPlaylistShuffleMode = this.audioService.getShuffleMode();
      } else {
        localPlaylistShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return localPlaylistShuffleMode;
  }
  
  private Playlist.RepeatMode savedRepeatMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    // valueOf throws if the stored name is not a constant of the enum.
    return localSharedPreferences != null ? Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }
  
  private Playlist.ShuffleMode savedShuffleMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    return localSharedPreferences != null ? Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }
  
  private void restoreListPosition()
  {
    // Position and state are kept in the activity-private preferences, separate from the mode
    // preferences in getPrefs.
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(i);
      }
    }
  }
  
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, for example on an empty list. It is stored as 0.
      if (i == -1) {
        i = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playerState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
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
  
  private boolean isPlayingThisList()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }
  
  private boolean canWriteSettings()
  {
    // Before API 23 the right to write settings needs no runtime grant, so this is always true
    // there.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }
  
  private boolean isPhoneCapable()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    // Phone type 0 means no radio. A missing TelephonyManager counts as capable.
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }
  
  private void startBlink()
  {
    if (this.blinkTimer != null) {
      this.blinkTimer.start();
    }
  }
  
  private static boolean isStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  private void showRefreshAction()
  {
    boolean bool;
    // When the menu is not created yet, the spinner request is remembered. onCreateOptionsMenu
    // starts it.
    if (this.refreshItem != null)
    {
      MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_action_view);
      bool = false;
    }
    else
    {
      bool = true;
    }
    this.startProgressWhenReady = bool;
  }
  
  private void hideRefreshAction()
  {
    if (this.refreshItem != null) {
      MenuItemCompat.setActionView(this.refreshItem, (View)null);
    }
    this.startProgressWhenReady = false;
  }
  
  private void updateControls()
  {
    // The view is looked up again on each call, because onStop sets the cached seek bar to null.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingThisList()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasCurrentTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The service title replaces the title only when nothing real is shown yet, so an error
          // or now-playing text is kept.
          if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTitleText(this.audioService.getNowPlayingText());
          }
          int i = this.audioService.getCurrentPosition();
          String str;
          if (i != -1)
          {
            this.seekBar.setProgress(i);
            str = TimeFormatter.format(i);
          }
          else
          {
            this.seekBar.setProgress(0);
            str = "0:00";
          }
          setCurrentTime(str);
          int j = this.audioService.getDuration();
          setCurrentTotal(j != -1 ? TimeFormatter.format(j) : "0:00");
          // The first position update is scheduled here. positionUpdater then keeps itself going
          // while playing.
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.positionUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // Only user drags seek, and only if the service still plays this list. Otherwise only the
        // time label follows the thumb.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean)
          {
            if ((paramAnonymousBoolean) && (Audio515913.this.audioService != null))
            {
              if (Audio515913.this.isPlayingThisList()) {
                Audio515913.this.audioService.seekTo(paramAnonymousInt);
              }
              Audio515913.this.setCurrentTime(TimeFormatter.format(paramAnonymousInt));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {}
        });
        updatePlayButtons(this.audioService.isPlaying());
        return;
      }
      // Without this list in the service, the controls are reset and disabled.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayButtons(false);
      setCurrentTime("0:00");
      setCurrentTotal("0:00");
      setTitleText(getString(R.string.no_track));
      resetBlink();
      RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
      if (localAdapter != null) {
        localAdapter.notifyDataSetChanged();
      }
    }
  }
  
  private void savePlaylistState()
  {
    Intent localIntent = new Intent("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.action.SAVE", null, this, Audio515913_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515913_playlist.json");
    Audio515913_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }
  
  private void updateModeIndicators()
  {
    updateShuffleIndicator(currentShuffleMode());
    updateRepeatIndicator(currentRepeatMode());
  }
  
  private void resetBlink()
  {
    if ((this.blinkTimer != null) && (this.currentTimeView != null))
    {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(0);
    }
  }
  
  @Override
  public final void onItemClick(int paramInt)
  {
    // A negative position comes from a row no longer in the adapter and is ignored.
    if (paramInt < 0) {
      return;
    }
    playTrack(paramInt);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        // Group ids 1 to 4 and 6 select the action in onContextItemSelected. The item id carries
        // the track index.
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is offered only on devices with a phone radio, the same check setSound
      // makes.
      if ((this.ringtoneEnabled) && (isPhoneCapable())) {
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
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
  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    if (paramInt1 == 50)
    {
      // Request 50 is the write-settings screen. The stored request runs again only if the right
      // was granted and both pending values are set.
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
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View paramView)
  {
    if (paramView == null) {
      return;
    }
    int i = paramView.getId();
    if (i == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // Play starts at the list's current index, or at 0 without a list.
        localIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        localIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
        startService(localIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (i == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (i == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (i == R.id.prev)
    {
      // When the service plays another list, previous and next only move this list's selection and
      // redraw it.
      if (isPlayingThisList())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter localAdapter2 = this.recyclerView.getAdapter();
        if (localAdapter2 != null) {
          localAdapter2.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (i == R.id.next)
    {
      if (isPlayingThisList())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter localAdapter1 = this.recyclerView.getAdapter();
        if (localAdapter1 != null) {
          localAdapter1.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (i == R.id.indicator_shuffle)
    {
      // Any mode other than SEQUENTIAL counts as on, so the next tap turns shuffle off.
      if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (i == R.id.indicator_repeat)
    {
      Playlist.RepeatMode localPlaylistRepeatMode = currentRepeatMode();
      // Each tap cycles OFF, then one track, then all tracks, then back to OFF.
      switch (localPlaylistRepeatMode)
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
  
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    // The item id is the track index, so -1 means no track and the item goes to the superclass.
    if (i == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }
    int j = paramMenuItem.getGroupId();
    if (j == 6)
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if (localAudioItem != null)
        {
          this.pendingTrackInfo = localAudioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (j)
    {
    case 1: 
      if (this.ringtoneEnabled)
      {
        if (canWriteSettings()) {
          setSoundWithPermission(1, i);
        } else {
          askWriteSettingsPermission(1, i);
        }
      }
      break;
    case 2: 
      if (this.notificationEnabled)
      {
        if (canWriteSettings()) {
          setSoundWithPermission(2, i);
        } else {
          askWriteSettingsPermission(2, i);
        }
      }
      break;
    case 3: 
      if (this.alarmEnabled)
      {
        if (canWriteSettings()) {
          setSoundWithPermission(3, i);
        } else {
          askWriteSettingsPermission(3, i);
        }
      }
      break;
    case 4: 
      if (this.shareEnabled)
      {
        Intent localIntent = null;
        if (this.playlist != null)
        {
          AudioItem localAudioItem1 = this.playlist.getItem(i);
          if (localAudioItem1 != null)
          {
            String str1 = buildTrackLabel(localAudioItem1);
            String str2 = str1.length() == 0 ? getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appId) }) : str1;
            localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", str2);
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
        if (localIntent != null) {
          startActivity(localIntent);
        }
      }
      break;
    case 11: 
      if (this.playlist != null)
      {
        AudioItem localAudioItem2 = this.playlist.getItem(i);
        if ((localAudioItem2 != null) && (localAudioItem2.isDownloadable()) && (!localAudioItem2.type.isLiveStream()))
        {
          // Two request codes come from IdGenerator. PendingIntents with equal intents and the
          // same code would otherwise replace each other.
          int k = IdGenerator.next();
          Playlist localPlaylist = this.playlist;
          String str3 = localAudioItem2.title;
          Intent localIntent1 = new Intent("com.mivorio.dev377547.app795739.audio.action.PLAY", null, this, AudioService.class);
          localIntent1.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", i);
          localIntent1.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
          if (localPlaylist != null) {
            localIntent1.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_ID", localPlaylist.id);
          }
          localIntent1.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_MANAGER_PREFIX", Audio515913_PlaylistManager.getActionPrefix());
          if ((str3 != null) && (!str3.isEmpty())) {
            localIntent1.putExtra("com.mivorio.dev377547.app795739.extra.TITLE", str3);
          }
          Intent localIntent2 = Audio515913_PlaylistManager.createLoadIntent(this, "Audio515913_playlist.json");
          // The load intent goes with the play request, so the player can reload the saved
          // playlist when the download finishes.
          localIntent1.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), localIntent2, 0));
          PendingIntent localPendingIntent = PendingIntent.getService(this, k, localIntent1, 0);
          if (localPendingIntent != null)
          {
            // When bound, the cache service is called directly. Otherwise the download goes
            // through an intent to the cache service with auto-play set.
            if (this.cacheService != null)
            {
              this.cacheService.download(localAudioItem2.uri, false, true, localPendingIntent);
            }
            else
            {
              Intent localIntent3 = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent3.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", localAudioItem2.uri);
              localIntent3.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY", true);
              localIntent3.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY_INTENT", localPendingIntent);
              startService(localIntent3);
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
    case 12: 
      if (this.playlist != null)
      {
        AudioItem localAudioItem3 = this.playlist.getItem(i);
        if ((localAudioItem3 != null) && (localAudioItem3.isDownloadable()) && (!localAudioItem3.type.isLiveStream()))
        {
          if (this.cacheService == null)
          {
            Intent localIntent4 = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent4.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", localAudioItem3.uri);
            localIntent4.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY", false);
            startService(localIntent4);
          }
          else
          {
            this.cacheService.downloadQuietly(localAudioItem3.uri);
          }
        }
      }
      break;
    case 13: 
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem localAudioItem4 = this.playlist.getItem(i);
        if (localAudioItem4 != null) {
          this.cacheService.cancelDownload(localAudioItem4.uri);
        }
      }
      break;
    case 14: 
    case 15: 
      playTrack(i);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case 16: 
      // Pause and stop apply only when the service plays this list and the chosen row is its
      // current track.
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setPlayWhenReady(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setPlayWhenReady(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        int m = 0;
        // The playing track seeks to 0. The stored cache position is reset whenever a cache
        // service exists, and the list redraws only if something changed.
        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setPlayWhenReady(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null) {
            this.cacheService.setItemProgress(this.playlist.getItemKey(i), 0);
          }
          m = 1;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setItemProgress(this.playlist.getItemKey(i), 0);
          m = 1;
        }
        if (m != 0)
        {
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case 19: 
      if (this.playlist != null)
      {
        AudioItem localAudioItem5 = this.playlist.getItem(i);
        if (localAudioItem5 != null)
        {
          if (this.cacheService == null)
          {
            Intent localIntent5 = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            localIntent5.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", localAudioItem5.uri);
            startService(localIntent5);
          }
          else
          {
            this.cacheService.deleteItem(localAudioItem5.uri);
          }
        }
      }
      break;
    default: 
      return super.onContextItemSelected(paramMenuItem);
    }
    return true;
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.localBroadcast = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio515913_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // -1 keeps the inflated layout's own id, so music_controls can still be found by
      // onToolbarSwatchReady.
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null) {
        localViewStub.setVisibility(8);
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
    ImageButton localImageButton1 = (ImageButton)findViewById(R.id.prev);
    if (localImageButton1 != null) {
      localImageButton1.setOnClickListener(this);
    }
    ImageButton localImageButton2 = (ImageButton)findViewById(R.id.next);
    if (localImageButton2 != null) {
      localImageButton2.setOnClickListener(this);
    }
    ImageButton localImageButton3 = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton3 != null) {
      localImageButton3.setOnClickListener(this);
    }
    ImageButton localImageButton4 = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton4 != null) {
      localImageButton4.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appId == -1) {
      this.appId = AppInfo.getAppNameResId(this);
    }
    boolean bool;
    if (paramBundle != null)
    {
      bool = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = bool;
      // This key must match the one written in onSaveInstanceState.
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.pendingTrackInfo = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      // A lookup that was in progress counts like an open info dialog for the load age below.
      if (this.pendingTrackInfo != null) {
        bool = true;
      }
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null) {
        setTitleText(this.statusText);
      }
      this.startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      bool = false;
    }
    Intent localIntent = getIntent();
    if (localIntent != null && paramBundle == null)
    {
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.autoSelectFirst = false;
    // While the manager is still loading, the list comes from its broadcast. Only the refresh
    // flags are set up here.
    if (!Audio515913_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio515913_track_types, R.array.Audio515913_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // On a fresh start the saved playlist may be up to one day old (86400000 ms). When
        // restoring an info dialog or a lookup, a max age of 0 is passed instead.
        loadPlaylistFile((!this.showingTrackInfo) && (!bool) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        String str1 = "Audio515913/playlist_16";
        localPlaylistExpander.id = str1;
        Playlist.PlaylistExpander localPlaylistExpander2 = localPlaylistExpander.fromResources(this, R.array.Audio515913_track_files, R.array.Audio515913_track_titles, R.array.Audio515913_track_descriptions, R.array.Audio515913_track_types);
        Playlist.PlaylistSource localPlaylistLoadMode = Playlist.PlaylistSource.AUTOMATIC;
        localPlaylistExpander2.source = localPlaylistLoadMode;
        Playlist.ShuffleMode localPlaylistShuffleMode = currentShuffleMode();
        localPlaylistExpander2.shuffleMode = localPlaylistShuffleMode;
        Playlist.RepeatMode localPlaylistRepeatMode = currentRepeatMode();
        localPlaylistExpander2.repeatMode = localPlaylistRepeatMode;
        String str2 = getClass().getName();
        localPlaylistExpander2.ownerClassName = str2;
        this.playlist = localPlaylistExpander2.build();
        refreshAdapter();
      }
    }
    else
    {
      if (paramBundle == null) {
        // On a fresh start during a load, expandability is computed again, because there is no
        // saved state to take it from.
        this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio515913_track_types, R.array.Audio515913_track_files));
      }
      if (Audio515913_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // 3 is the music stream, so the volume keys control playback volume.
    setVolumeControlStream(3);
    AdManager.showAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      this.lastRotation = localDisplay.getRotation();
    }
    applyColors(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog localDialog;
    switch (paramInt)
    {
    case 2: 
      // Dialog 2 shows track info and dialog 3 shows progress. Both close paths clear
      // showingTrackInfo, so it is not saved as open.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localDialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          Audio515913.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          Audio515913.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localDialog = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          // Cancelling the progress dialog stops the lookup, so a late result cannot open the info
          // dialog.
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
      localDialog = super.onCreateDialog(paramInt);
      break;
    }
    return localDialog;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    if (this.showShareOption)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable lists. A spinner requested before the menu
    // existed starts now.
    if (this.needRefreshAction)
    {
      this.refreshItem = paramMenu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        showRefreshAction();
      }
    }
    else
    {
      this.refreshItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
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
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingTrackInfo = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    int i;
    switch (paramMenuItem.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, 1).show();
      i = 1;
      break;
    case R.id.refresh: 
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      i = 1;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        i = 1;
        break;
      }
      i = 0;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        i = 1;
        break;
      }
      i = 0;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        i = 1;
        break;
      }
      i = 0;
      break;
    case R.id.share: 
      String str1 = "";
      if ((this.audioService != null) && (this.audioService.hasCurrentTrack()))
      {
        String str2 = this.audioService.getNowPlayingText();
        if ((str2 != null) && (str2.length() > 0) && (!str2.equals(getString(R.string.no_track)))) {
          str1 = getString(R.string.listening_to, new Object[] { str2 });
        }
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isShareableLink()))
        {
          if (str1.length() > 0) {
            str1 = str1 + " ";
          }
          str1 = str1 + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        str1 = buildTrackLabel(this.playlist.getCurrentItem());
      }
      String str3 = str1.length() == 0 ? getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appId) }) : str1;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", str3);
      startActivity(localIntent);
      i = 1;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      // Shuffle items return false so that the superclass also handles the item.
      i = 0;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      i = 0;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      i = 1;
      break;
    default: 
      i = 0;
      break;
    }
    // An item counts as handled if this method or the superclass handled it.
    return (i != 0) || (super.onOptionsItemSelected(paramMenuItem));
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    this.retainedForConfig = false;
  }
  
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView localTextView1 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (localTextView1 != null) {
          localTextView1.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View localView1 = this.trackInfoView.findViewById(R.id.artist_heading);
        View localView2 = this.trackInfoView.findViewById(R.id.artist_line);
        TextView localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (localView1 != null) {
            localView1.setVisibility(0);
          }
          if (localView2 != null) {
            localView2.setVisibility(0);
          }
          if (localTextView2 != null)
          {
            localTextView2.setText(this.trackInfoArtist);
            localTextView2.setVisibility(0);
          }
        }
        else
        {
          if (localView1 != null) {
            localView1.setVisibility(8);
          }
          if (localView2 != null) {
            localView2.setVisibility(8);
          }
          if (localTextView2 != null) {
            localTextView2.setVisibility(8);
          }
        }
        View localView3 = this.trackInfoView.findViewById(R.id.album_heading);
        View localView4 = this.trackInfoView.findViewById(R.id.album_line);
        TextView localTextView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (localView3 != null) {
            localView3.setVisibility(0);
          }
          if (localView4 != null) {
            localView4.setVisibility(0);
          }
          if (localTextView3 != null)
          {
            localTextView3.setText(this.trackInfoAlbum);
            localTextView3.setVisibility(0);
          }
        }
        else
        {
          if (localView3 != null) {
            localView3.setVisibility(8);
          }
          if (localView4 != null) {
            localView4.setVisibility(8);
          }
          if (localTextView3 != null) {
            localTextView3.setVisibility(8);
          }
        }
        View localView5 = this.trackInfoView.findViewById(R.id.year_heading);
        View localView6 = this.trackInfoView.findViewById(R.id.year_line);
        TextView localTextView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (localView5 != null) {
            localView5.setVisibility(0);
          }
          if (localView6 != null) {
            localView6.setVisibility(0);
          }
          if (localTextView4 != null)
          {
            localTextView4.setText(this.trackInfoYear);
            localTextView4.setVisibility(0);
          }
        }
        else
        {
          if (localView5 != null) {
            localView5.setVisibility(8);
          }
          if (localView6 != null) {
            localView6.setVisibility(8);
          }
          if (localTextView4 != null) {
            localTextView4.setVisibility(8);
          }
        }
        View localView7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View localView8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView localTextView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (localView7 != null) {
            localView7.setVisibility(0);
          }
          if (localView8 != null) {
            localView8.setVisibility(0);
          }
          if (localTextView5 != null)
          {
            localTextView5.setText(this.trackInfoShoutcast);
            localTextView5.setVisibility(0);
          }
        }
        else
        {
          if (localView7 != null) {
            localView7.setVisibility(8);
          }
          if (localView8 != null) {
            localView8.setVisibility(8);
          }
          if (localTextView5 != null) {
            localTextView5.setVisibility(8);
          }
        }
        View localView9 = this.trackInfoView.findViewById(R.id.description_heading);
        View localView10 = this.trackInfoView.findViewById(R.id.description_line);
        TextView localTextView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (localView9 != null) {
            localView9.setVisibility(0);
          }
          if (localView10 != null) {
            localView10.setVisibility(0);
          }
          if (localTextView6 != null)
          {
            localTextView6.setText(this.trackInfoDescription);
            localTextView6.setVisibility(0);
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            // The scroll is posted because the text has no layout yet. Restoring it right away
            // would clamp the position to 0.
            if (localScrollView != null) {
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, Audio515913.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (localView9 != null) {
            localView9.setVisibility(8);
          }
          if (localView10 != null) {
            localView10.setVisibility(8);
          }
          if (localTextView6 != null) {
            localTextView6.setVisibility(8);
          }
        }
      }
    }
    else if (paramInt == 3)
    {
      final AudioItem localAudioItem = this.pendingTrackInfo;
      if (localAudioItem != null)
      {
        if (localAudioItem.type.isLiveStream())
        {
          // Live streams fetch stream metadata, except for the last URL that returned none. That
          // one opens the info dialog at once with empty metadata.
          if (isNotLastBadUrl(localAudioItem.uri))
          {
            this.pendingTrackInfo = localAudioItem;
            HttpMetadataTask localMetadataTask = new HttpMetadataTask(new Audio515913MetadataCallback(this, localAudioItem));
            this.infoTask = localMetadataTask;
            localMetadataTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, ShoutcastInfo.empty());
          return;
        }
        this.pendingTrackInfo = localAudioItem;
        Audio515913InfoCallback localListener = new Audio515913InfoCallback(this, localAudioItem);
        if (localAudioItem.isAsset())
        {
          AssetInfoTask localAssetInfoTask = new AssetInfoTask(localListener);
          this.infoTask = localAssetInfoTask;
          try
          {
            String str1 = localAudioItem.uri;
            String str2 = this.playlist != null ? this.playlist.folder : null;
            // Assets sit under the playlist folder when it is set. For example, folder "music" and
            // uri "a.mp3" give "music/a.mp3".
            String str3 = (str2 != null) && (!"".equals(str2)) ? str2 + "/" + str1 : str1;
            localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(str3) });
            return;
          }
          catch (IOException localIOException)
          {
            localIOException.printStackTrace();
            this.infoTask = null;
            this.pendingTrackInfo = null;
            if (this.handler != null) {
              this.handler.post(new Audio515913TrackInfoFallback(this, localAudioItem));
            }
            return;
          }
        }
        StreamInfoTask localStreamInfoTask = new StreamInfoTask(localListener);
        this.infoTask = localStreamInfoTask;
        localStreamInfoTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      // If there is no pending item, for example after a restore, the progress dialog is
      // closed with a message.
      if (this.handler != null) {
        this.handler.post(new Audio515913ErrorToast(this));
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem = paramMenu.findItem(R.id.shuffle_mode);
    if (localMenuItem != null)
    {
      SubMenu localSubMenu2 = localMenuItem.getSubMenu();
      if (localSubMenu2 != null)
      {
        MenuItem localMenuItem2 = localSubMenu2.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (localMenuItem2 != null) {
          localMenuItem2.setChecked(true);
        }
      }
    }
    MenuItem localMenuItem1 = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem1 != null)
    {
      SubMenu localSubMenu1 = localMenuItem1.getSubMenu();
      if (localSubMenu1 != null)
      {
        Playlist.RepeatMode localPlaylistRepeatMode = currentRepeatMode();
        int i = R.id.repeat_mode_off;
        switch (localPlaylistRepeatMode)
        {
        case ONE_TRACK: 
          i = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          i = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem localMenuItem3 = localSubMenu1.findItem(i);
        if (localMenuItem3 != null) {
          localMenuItem3.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    case 1: 
      // An empty results array means the request was interrupted. That counts as denied, and the
      // pending request is cleared below.
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setSound(this.pendingTrackIndex, 1);
      }
      break;
    case 2: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setSound(this.pendingTrackIndex, 2);
      }
      break;
    case 3: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setSound(this.pendingTrackIndex, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // After returning, an expanded list is expanded again and a saved list is reloaded if it is
    // older than one day.
    if (this.playlistExpandable)
    {
      AdManager.resetAds();
      PlaylistStatus localPlaylistStatus = Audio515913_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED) {
        loadPlaylistFile(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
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
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // A lookup in progress is saved, so onCreate can treat it as an open info dialog.
    if (this.pendingTrackInfo != null) {
      paramBundle.putParcelable("GettingTrackInfo", this.pendingTrackInfo);
    }
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // last stored value is saved.
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // bindPending prevents a second bind while the first is still connecting. onStop clears it
    // only when bound.
    if ((!this.serviceBound) && (!this.bindPending))
    {
      this.bindPending = true;
      Intent localIntent = new Intent("com.mivorio.dev377547.app795739.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
      // Flag 1 creates the service if needed, so binding alone starts it.
      bindService(localIntent, this.playerConnection, 1);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED");
      localIntentFilter1.addAction("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter1.addAction("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED");
      localIntentFilter1.addAction("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED");
      localIntentFilter1.addAction("com.mivorio.dev377547.app795739.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcast.registerReceiver(this.audioServiceReceiver, localIntentFilter1);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET");
      localIntentFilter2.addAction("com.mivorio.dev377547.app795739.SetRingtoneService.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcast.registerReceiver(this.ringtoneReceiver, localIntentFilter2);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter3.addAction("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter3.addAction("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter3.addAction("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter3.addAction("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcast.registerReceiver(this.playlistReceiver, localIntentFilter3);
      }
    }
    updateControls();
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    // Expandable lists are saved on stop, unless the manager is already saving.
    if ((this.playlistExpandable) && (!Audio515913_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistState();
    }
    if (this.audioCacheTask != null)
    {
      this.audioCacheTask.cancel(true);
      this.audioCacheTask = null;
    }
    // Unbinding stops the service connection. audioService keeps its value until onDestroy.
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
    // Cached views are dropped, so they are looked up again after restart.
    this.titleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }
  
  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // -1 means no swatch color, so the controls bar keeps its background. The text color is still
    // applied.
    if (paramInt1 != -1)
    {
      this.toolbarColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyColors(paramInt2);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!"com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET".equals(str)) {
        "com.mivorio.dev377547.app795739.SetRingtoneService.ERROR".equals(str);
      }
    }
  }
  
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      boolean bool = "com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str);
      int i = 1;
      if (bool)
      {
        // The loaded list is handed to the service only when the service has no playlist or
        // already holds the same one. That way a load never replaces a different list the service
        // is playing. A null service also turns the flag off, which guards the later audioService
        // dereference.
        if ((Audio515913.this.audioService == null) || ((Audio515913.this.audioService.getPlaylist() != null) && (!Audio515913.this.audioService.getPlaylist().isSamePlaylist(Audio515913.this.playlist)))) {
          i = 0;
        }
        // The modes are read before the playlist is replaced, because currentRepeatMode and
        // currentShuffleMode fall back to the current playlist when no preference is stored.
        Playlist.RepeatMode localPlaylistRepeatMode2 = Audio515913.this.currentRepeatMode();
        Playlist.ShuffleMode localPlaylistShuffleMode2 = Audio515913.this.currentShuffleMode();
        Playlist localPlaylist2 = Audio515913_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist2 != null)
        {
          Audio515913.this.playlist = localPlaylist2;
          Audio515913.this.playlist.repeatMode = localPlaylistRepeatMode2;
          Audio515913.this.playlist.shuffleMode = localPlaylistShuffleMode2;
          Audio515913.this.syncServicePlaylist(Audio515913.this.playlist);
          Audio515913.this.refreshAdapter();
          Audio515913.this.updateModeIndicators();
          // The playlist is saved again right after loading. onStop also saves expandable lists
          // unless a save is already running.
          Audio515913.this.savePlaylistState();
          if (i != 0)
          {
            Audio515913.this.audioService.setPlaylist(Audio515913.this.playlist);
            Audio515913.this.audioService.startIndex = 0;
          }
          Audio515913.this.updateControls();
          // The player may already be paused on this list, so the blink has to start again for the
          // new playlist instance.
          if ((Audio515913.this.audioService != null) && (Audio515913.this.isPlayingThisList()) && (Audio515913.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            Audio515913.this.startBlink();
          }
        }
        return;
      }
      if ("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str))
      {
        // A playlist file that could not be loaded causes a full expansion from the bundled track
        // arrays instead.
        Audio515913.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str))
      {
        if ((Audio515913.this.audioService == null) || ((Audio515913.this.audioService.getPlaylist() != null) && (!Audio515913.this.audioService.getPlaylist().isSamePlaylist(Audio515913.this.playlist)))) {
          i = 0;
        }
        Playlist.RepeatMode localPlaylistRepeatMode1 = Audio515913.this.currentRepeatMode();
        Playlist.ShuffleMode localPlaylistShuffleMode1 = Audio515913.this.currentShuffleMode();
        Playlist localPlaylist1 = Audio515913_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist1 != null)
        {
          Audio515913.this.playlist = localPlaylist1;
          Audio515913.this.playlist.repeatMode = localPlaylistRepeatMode1;
          Audio515913.this.playlist.shuffleMode = localPlaylistShuffleMode1;
          Audio515913.this.syncServicePlaylist(Audio515913.this.playlist);
          Audio515913.this.refreshAdapter();
          Audio515913.this.updateModeIndicators();
          if (i != 0)
          {
            Audio515913.this.audioService.setPlaylist(Audio515913.this.playlist);
            Audio515913.this.audioService.startIndex = 0;
          }
        }
        // The refresh spinner stops even if no expanded playlist was available.
        Audio515913.this.hideRefreshAction();
        return;
      }
      if ((!"com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str)) && ("com.mivorio.dev377547.app795739.Audio515913.PlaylistManager.broadcast.ERROR".equals(str)))
      {
        String str1 = paramIntent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS");
        if (str1 != null)
        {
          // The STATUS extra must hold a PlaylistStatus constant name, or valueOf throws. Only
          // ERROR_EXPANDING stops the refresh spinner.
          PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str1);
          switch (localPlaylistStatus)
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
    public void onReceive(Context paramContext, Intent paramIntent) {}
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      // Broadcasts are ignored unless the service is playing this activity's playlist. That stops
      // another list's playback from changing this screen's title, seek bar or buttons.
      if (!Audio515913.this.isPlayingThisList()) {
        return;
      }
      if ("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED".equals(str))
      {
        String str3 = paramIntent.getStringExtra("com.mivorio.dev377547.app795739.extra.STATE");
        paramIntent.getIntExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
        // The STATE extra is passed to valueOf, so it must hold one of the PlayerState constant
        // names. A missing extra or an unknown name throws here, inside the receiver.
        switch (AudioService.PlaybackState.valueOf(str3))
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
        // The list is redrawn after every state change, so rows that show play state match the
        // service.
        RecyclerView.Adapter localAdapter = Audio515913.this.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED".equals(str))
      {
        if (Audio515913.this.seekBar != null)
        {
          int i = paramIntent.getIntExtra("com.mivorio.dev377547.app795739.extra.SEEK_POSITION", 0);
          Audio515913.this.seekBar.setProgress(i);
          Audio515913.this.setCurrentTime(TimeFormatter.format(i));
        }
        return;
      }
      if ("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str))
      {
        String str2 = paramIntent.getStringExtra("com.mivorio.dev377547.app795739.extra.NOW_PLAYING_TEXT");
        if ((str2 != null) && (str2.length() != 0))
        {
          // A non-empty now-playing text still blanks the title when the service has stopped and a
          // real title is showing. This keeps a late text from bringing back the last title after
          // Stopped has cleared it.
          if ((Audio515913.this.audioService != null) && (Audio515913.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Audio515913.this.statusText != null) && (!Audio515913.this.statusText.equals(Audio515913.this.getString(R.string.no_track)))) {
            str2 = "";
          }
        }
        else {
          // A missing or empty now-playing text shows the "no track" string instead of a blank
          // title.
          str2 = Audio515913.this.getString(R.string.no_track);
        }
        Audio515913.this.setTitleText(str2);
        return;
      }
      // TRACK_CHANGED matches nothing below, so it has no effect here. Only ERROR shows its
      // message, and only when the message is not null.
      if ((!"com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED".equals(str)) && ("com.mivorio.dev377547.app795739.broadcast.ERROR".equals(str)))
      {
        String str1 = paramIntent.getStringExtra("com.mivorio.dev377547.app795739.extra.ERROR_MESSAGE");
        if (str1 != null) {
          Audio515913.this.setTitleText(str1);
        }
      }
    }
  }
  
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio515913 activity;
    
    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      // This runs on a background thread and reads activity fields directly. The playlist or
      // services can change while it loops. The result tells onPostExecute whether any cache entry
      // changed and the list needs redrawing.
      Playlist localPlaylist = this.activity.playlist;
      boolean bool = false;
      if ((localPlaylist != null) && (this.activity.cacheService != null))
      {
        boolean bool1 = CacheSettings.isCacheEnabled();
        boolean bool2 = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          boolean bool3 = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When the service plays another list, an empty item is used, so isSameAs never matches
          // a track of this list.
          AudioItem localAudioItem1 = bool3 ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int i = this.activity.playlist.size();
          bool = false;
          // The loop checks isCancelled on each pass, so cancelling in onStop ends the loop
          // between items.
          for (int j = 0; (j < i) && (!isCancelled()); j++)
          {
            AudioItem localAudioItem2 = this.activity.playlist.getItem(j);
            if (localAudioItem2 != null)
            {
              String str = localAudioItem2.uri;
              boolean bool4 = localAudioItem2.matches(localAudioItem1);
              if (this.activity.cacheService.containsItem(str))
              {
                CacheItem localCacheItem = this.activity.cacheService.getItem(str);
                // A pinned entry stays pinned only while auto-delete is on and its file still
                // exists. Otherwise the pin is cleared.
                if (localCacheItem.cached)
                {
                  if ((!bool1) || (!this.activity.isCachedFileAvailable(localCacheItem.fileName)))
                  {
                    this.activity.cacheService.setItemFlag(str, false);
                    bool = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((bool1) && (this.activity.isCachedFileAvailable(localCacheItem.fileName))) {
                    this.activity.cacheService.setItemFlag(str, true);
                  } else {
                    this.activity.cacheService.setItemStatus(str, CacheItem.CacheState.NONE);
                  }
                  bool = true;
                }
                CacheItem.CacheState localCacheState1 = localCacheItem.state;
                // Queued entries are queued again only with auto-download on, and only for remote
                // tracks that are not live.
                if ((bool2) && (localCacheState1 == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem2.isDownloadable()) && (!localAudioItem2.type.isLiveStream())) {
                    this.activity.cacheService.downloadQuietly(localAudioItem2.uri);
                  }
                }
                else if (((localCacheState1 == CacheItem.CacheState.PLAYING) || (localCacheState1 == CacheItem.CacheState.STREAMING)) && ((!bool3) || (!bool4)))
                {
                  this.activity.cacheService.setItemStatus(str, CacheItem.CacheState.STOPPED);
                  bool = true;
                }
              }
              // The track the service is on gets STREAMING, PLAYING or PAUSED from the service's
              // live state. Any other state, such as preparing or stopped, leaves the entry
              // unchanged through continue.
              if ((bool3) && (bool4))
              {
                AudioCacheService localAudioCacheService;
                CacheItem.CacheState localCacheState2;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    localAudioCacheService = this.activity.cacheService;
                    localCacheState2 = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    localAudioCacheService = this.activity.cacheService;
                    localCacheState2 = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  localAudioCacheService = this.activity.cacheService;
                  localCacheState2 = CacheItem.CacheState.PAUSED;
                }
                localAudioCacheService.setItemStatus(str, localCacheState2);
                bool = true;
              }
            }
          }
        }
        else
        {
          // Without a player service, only pin and downloaded states are reconciled. Play states
          // are left as they are.
          int k = this.activity.playlist.size();
          bool = false;
          for (int m = 0; (m < k) && (!isCancelled()); m++)
          {
            AudioItem localAudioItem3 = this.activity.playlist.getItem(m);
            if (localAudioItem3 != null)
            {
              String str1 = localAudioItem3.uri;
              if (this.activity.cacheService.containsItem(str1))
              {
                CacheItem localCacheItem1 = this.activity.cacheService.getItem(str1);
                if (localCacheItem1.cached)
                {
                  if ((bool1) && (this.activity.isCachedFileAvailable(localCacheItem1.fileName))) {
                    continue;
                  }
                  this.activity.cacheService.setItemFlag(str1, false);
                }
                else
                {
                  if (localCacheItem1.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((bool1) && (this.activity.isCachedFileAvailable(localCacheItem1.fileName))) {
                    this.activity.cacheService.setItemFlag(str1, true);
                  } else {
                    this.activity.cacheService.setItemStatus(str1, CacheItem.CacheState.NONE);
                  }
                }
                bool = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService localAudioCacheService1 = this.activity.cacheService;
      }
      return bool;
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      // The adapter is refreshed only on a true result, and only if the task was not cancelled.
      if ((!isCancelled()) && (localBoolean) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
