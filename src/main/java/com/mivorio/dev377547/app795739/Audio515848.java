/*
 * An Android screen that lists one audio playlist, drives playback through a bound AudioService,
 * and mirrors that service's state in its own controls. The playlist is either built at once from
 * resource arrays or loaded and expanded by Audio515848_PlaylistManager, which hands the result
 * back through a static current playlist and a local broadcast. Control clicks and context-menu
 * choices mostly turn into startService intents, while STATE_CHANGED, POSITION_CHANGED and similar
 * broadcasts plus a one-second progress runnable keep the seek bar, times and title current.
 * Shuffle and repeat modes are stored in SharedPreferences and take precedence over the playlist's
 * own values. onStart binds the service and registers the receivers; onStop saves the playlist,
 * unbinds and unregisters them.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Acts as the click listener for every transport button and as the item-click and context-menu
 * listener of the PlaylistAdapter that refreshAdapter creates. The adapter reports rows by index,
 * so each of these callbacks works on positions in the current playlist.
 */
public class Audio515848 extends MivorioActivity implements
                                                 View.OnClickListener,
                                                 PlaylistAdapter.ItemClickListener,
                                                 PlaylistAdapter.ContextMenuListener
{
   /**
    * Dark toolbar swatch stored by onToolbarSwatchReady and painted as the background of the music
    * controls bar.
    */
   private int swatchColor;
   private LocalBroadcastManager broadcastManager;
   /**
    * Reconciles cache records in the background; onStop cancels it and clears the reference.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Root of the track-info dialog, inflated in onCreateDialog for id 2. onPrepareDialog fills it
    * and onSaveInstanceState reads its scroll position from it.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the track-info text, saved across recreation and reapplied by a post in
    * onPrepareDialog once layout is done.
    */
   int trackInfoScrollY;
   /**
    * Track-info texts read by onPrepareDialog. fillTrackInfo sets artist, album and year to empty
    * strings, so those sections only appear when a restored bundle carried non-empty values.
    */
   String trackInfoTitle,trackInfoAlbum,trackInfoArtist,trackInfoYear;
   /**
    * Stream statistics and item description for the dialog; an empty or null value hides that
    * section together with its heading and divider.
    */
   String trackInfoShoutcast,trackInfoDescription;
   /**
    * Item whose info is being fetched. The context menu sets it before showing progress dialog 3,
    * and onPrepareDialog uses it to choose and start the fetch. It is saved as a parcelable so a
    * recreated activity treats the fetch as pending.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * The running fetch, kept so a cancel of the progress dialog or onDestroy can stop it with
    * cancel(true).
    */
   TrackInfoTask trackInfoTask;
   /**
    * Address that isNewBadHtml compares against. Declared volatile so any thread reading it sees
    * the latest write; it is saved under the key LastBad7Html.
    */
   volatile String lastBadHtml;
   /**
    * playlistExpandable is true when the playlist comes through the manager's load, expand and
    * save cycle rather than straight from resources. retainingInstance is set during a
    * configuration change and cleared in onPause.
    */
   private boolean playlistExpandable,autoPlayPending,retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The refresh menu item, or null when the menu is not created yet or the item was removed.
    */
   private MenuItem refreshItem;
   /**
    * startProgressWhenReady remembers a spinner request made before the menu existed, which
    * onCreateOptionsMenu replays. needRefreshAction decides whether the refresh item is kept in
    * the menu at all.
    */
   private boolean startProgressWhenReady,needRefreshAction;
   boolean showingTrackInfo;
   /**
    * The activity's own playlist. It may be the very object the service holds or a separate copy;
    * isSamePlaylist compares the logical playlist and isSameInstance compares the object.
    */
   private Playlist playlist;
   private CacheBinding playlistLoadTask;
   /**
    * Taken from the binder on connect and nulled in onDestroy. Most callers check it for null,
    * because clicks and broadcasts can arrive before the connection is made.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   private AudioCacheService cacheService;
   private boolean cacheBound;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton,pauseButton;
   /**
    * -1 means not set yet; onCreate fills it, and the share paths pass it to AppInfo.getAppName
    * for the fallback text.
    */
   int defaultAccentColor = -1;
   /**
    * Carry the chosen action (1 ringtone, 2 notification, 3 alarm) and the track across rationale
    * dialogs, the write-settings screen and the permission result. -1 means nothing is pending,
    * and every exit from that flow resets both to -1.
    */
   private int pendingRequestCode = -1,pendingTrackIndex = -1;
   /**
    * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
    * once, either on service connect or in refreshAdapter.
    */
   private int autoPlayTrack = -1;
   /**
    * Player type read from PodcastPreferences each time the activity starts.
    */
   private PlayerType playbackMode = PlayerType.STREAM;
   /**
    * A single Toast is kept so that quick successive messages replace one another instead of
    * queueing.
    */
   private Toast toast = null;
   /**
    * Starting tint values; applyThemeColors, which onCreate calls, replaces them from the theme or
    * the toolbar swatch.
    */
   private int activeColor = -536870913,inactiveColor = -536870913;
   /**
    * serviceBindRequested blocks a second bindService while one is in flight. onStop resets both
    * flags after unbinding, so the next onStart binds again.
    */
   private boolean serviceBound = false,serviceBindRequested = false;
   private boolean ringtoneMenuEnabled = true,notificationMenuEnabled = true,
           alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true,shareActionEnabled = true;
   /**
    * Flipped on each blink tick so that the current-time label alternates between visible and
    * invisible.
    */
   private boolean timeVisible = false;
   /**
    * Last text passed to setTrackTitle. It is saved across recreation and compared with the
    * no_track string to tell a real title from the placeholder.
    */
   private String statusText;
   /**
    * Makes the elapsed time blink while playback is paused. It is started on the Paused state, and
    * stopBlinking stops it and leaves the label visible.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){
         @Override
         public void run()
         {
            if (currentTimeView != null)
            {
               currentTimeView.setVisibility(
                  timeVisible ? View.VISIBLE : View.INVISIBLE);
               timeVisible = !timeVisible;
            }
         }
      });
   private static boolean enabled = true;
   /**
    * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
    */
   private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

   /**
    * Title reported to analytics, taken from the same string resource as the toolbar title.
    */
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio515848_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   /**
    * Parent screens are listed by class name in a string-array resource.
    */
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

   /**
    * Delegates to the shared checker with the key material.
    */
   @Override
   protected boolean isParentReachable()
   {
      return parentResolver.isReachable(this,"material");
   }

   @Override
   protected boolean isToolbarEnabled(){return true;}

   @Override
   protected boolean getHandleCustomWindowColor(){return false;}

   /**
    * Created when the activity is constructed, so runnables posted to it run on the UI thread;
    * showTrackInfo and onPrepareDialog use it to reach dialogs and toasts from task callbacks.
    */
   private final Handler handler = new Handler();
   /**
    * Rotation of the default display, recorded once in onCreate.
    */
   private int displayRotation = -1;

   /**
    * On connect the activity stores the service, refreshes the controls and restarts the blink if
    * our playlist is paused. It then reconciles playlists: an empty service adopts ours without
    * starting; a service holding the same logical playlist lends the activity its instance, so
    * both share one current index. Any pending auto-play runs last, once the service and the
    * playlist are both in place.
    */
   private ServiceConnection serviceConnection = new ServiceConnection(){
         @Override
         public void onServiceConnected(ComponentName name,IBinder binder)
         {
            // serviceReference is read as a reference whose get() may return null, so audioService can
            // be null after this line. The null checks below guard every use.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            // Set before playTrack can run below, so that playTrack refreshes the player state
            // instead of binding a second time.
            serviceBound = true;
            refreshPlayerState();
            if (audioService != null)
            {
               if (isPlayingPlaylist())
               {
                  if (audioService.getPlaybackState() ==
                      AudioService.PlaybackState.Paused)
                  {
                     if (blinkTimer != null)
                     {
                        blinkTimer.start();
                     }
                  }
               }
            }
            // Both sides must exist to reconcile; without a playlist the service's own playlist
            // stays in place.
            if (playlist != null && audioService != null)
            {
               Playlist playlist = audioService.getPlaylist();
               if (playlist == null || playlist.size() == 0)
               {
                  // A null or empty service playlist is replaced with ours; startIndex 0 and
                  // playWhenReady false hand it over without starting playback.
                  audioService.setPlaylist(Audio515848.this.playlist);
                  audioService.startIndex = 0;
                  audioService.setPlayWhenReady(false);
               }
               else
               {
                  // Taking the service's instance keeps the highlighted row, index and state in
                  // step with what is actually playing; the adapter is pointed at the same object.
                  if (Audio515848.this.playlist.isSamePlaylist(playlist))
                  {
                     Audio515848.this.playlist = playlist;
                     audioService.startIndex = 0;
                     audioService.setPlayWhenReady(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.setPlaylist(playlist);
                     }
                  }
               }
               // An explicit track from the intent wins over the generic pending flag, which plays
               // index 0. Both are cleared, so auto-play happens once per launch.
               if (autoPlayTrack >= 0)
               {
                  playTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  autoPlayPending = false;
               }
               else if (autoPlayPending)
               {
                  playTrack(0);
                  autoPlayPending = false;
               }
            }
            // Icons follow getShuffleMode and getRepeatMode, which read the stored preferences
            // first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
         }

         @Override
         public void onServiceDisconnected(ComponentName name)
         {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
         }
      };

   /**
    * Stores the cache service, marks it bound, and tells it which cache file to use and which file
    * to preload.
    */
   private ServiceConnection cacheConnection = new ServiceConnection(){
         @Override
         public void onServiceConnected(ComponentName name,IBinder binder)
         {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio515848_cache.dat");
         }

         @Override
         public void onServiceDisconnected(ComponentName name)
         {
            // The load task reference is dropped together with the binding.
            cacheBound = false;
            playlistLoadTask = null;
         }
      };

   /**
    * Copies the service position into the seek bar and elapsed label, then re-posts itself every
    * 1000 ms only while the service is playing, so the loop ends by itself after a pause or stop.
    * A position of -1 means none is known and shows 0:00.
    */
   private Runnable progressUpdater = new Runnable(){
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int pos = audioService.getCurrentPosition();
               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  String s = TimeFormatter.format(pos);
                  setCurrentTime(s);
               }
               else
               {
                  seekBar.setProgress(pos);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater,1000L);
               }
            }
         }
      }
   };

   /**
    * Builds the share text for an item. With a title it gives title (artist, album, year), using
    * only the parts present; title T with album L and no artist or year gives T (L). Without a
    * title the uri is used. A shareable link adds the uri after a space. The result is always
    * wrapped in the listening_to format, even when empty or when item is null.
    */
   private String formatNowPlaying(AudioItem item)
   {
      String show = "";
      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean artistPresent = artist != null && artist.length() > 0;
            boolean albumPresent = album != null && album.length() > 0;
            boolean yearPresent = year != null && year.length() > 0;
            // Parentheses are added only when at least one of artist, album or year is non-empty;
            // otherwise the bare title is used.
            if (artistPresent || albumPresent || yearPresent)
            {
               show = title + " (";
               if (artistPresent)
               {
                  show += artist;
                  if (albumPresent)
                  {
                     show += ", " + album;
                  }
                  if (yearPresent)
                  {
                     show += ", " + year;
                  }
               }
               else if (albumPresent)
               {
                  show += album;
                  if (yearPresent)
                  {
                     show += ", " + year;
                  }
               }
               else if (yearPresent)
               {
                  show += year;
               }
               show += ")";
            }
            else
            {
               show = title;
            }
            // Links are appended after the title text so the shared message carries both the name
            // and the address.
            if (item.isShareableLink())
            {
               if (show.length() > 0)
               {
                  show += " ";
               }
               show += item.uri;
            }
         }
         else
         {
            // A null or empty uri leaves show empty, so the wrapped result holds only the format's
            // fixed text.
            String url = item.uri;
            if (url != null && url.length() > 0)
            {
               show = item.uri;
            }
         }
      }
      show = getString(R.string.listening_to,show);
      return show;
   }

   /**
    * First gate of the set-sound flow, used when the app may not change system settings. OK opens
    * the system write-settings screen for this package with request code 50; onActivityResult then
    * resumes through setRingtoneWithPermission using the stored code and index. Negative and
    * cancel both forget the request.
    */
   private void requestWriteSettingsPermission(
               int requestCode,int trackIndex)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      showPermissionRationale(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog,int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                     // The package: URI selects which app's write-settings switch the system
                     // screen shows.
                     Intent intent = new Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     Uri uri = Uri.parse(
                        "package:com.mivorio.dev377547.app795739");
                     intent.setData(uri);
                     startActivityForResult(intent,50);
                     break;
                  default:
                     // The negative button shares this listener, so every choice other than OK
                     // lands here and clears the pending request.
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
            }
         });
   }

   /**
    * Second gate: the storage permission. If it is missing, either a rationale is shown first or
    * the request goes straight out, using requestCode so onRequestPermissionsResult can tell the
    * three kinds apart. If it is granted, the request code maps to a sound type: 1 to 1 ringtone,
    * 2 to 2 notification, 3 to 4 alarm.
    */
   private void setRingtoneWithPermission(int requestCode,int trackIndex)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
      int permissionCheck = ContextCompat.checkSelfPermission(this,
         permission);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               permission))
         {
            String message = getString(
               R.string.file_save_permission_request);
            showPermissionRationale(message,
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog,int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           // pendingRequestCode still holds this call's requestCode, so the system
                           // result comes back with the same code.
                           ActivityCompat.requestPermissions(
                              Audio515848.this,
                              new String[]{
                                 android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                              },
                              pendingRequestCode);
                           break;
                        default:
                           pendingRequestCode = -1;
                           pendingTrackIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                  }
               });
         }
         else
         {
            // With no rationale to show, the permission is requested at once with the same request
            // code.
            ActivityCompat.requestPermissions(this,
               new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
               requestCode);
         }
         // The pending values stay set on this return, because onRequestPermissionsResult reads
         // pendingTrackIndex when the answer arrives.
         return;
      }
      // Code 3 maps to type 4, since getSoundTypeName and setAsSound use 1, 2 and 4 as the sound
      // types.
      switch (requestCode)
      {
         case 1:
            setAsSound(trackIndex,1);
            break;
         case 2:
            setAsSound(trackIndex,2);
            break;
         case 3:
            setAsSound(trackIndex,4);
            break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Asks the playlist manager service to load the JSON playlist file, passing maxAgeMillis as its
    * max-age extra. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED; the latter triggers a fresh expand.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      Intent intent = new Intent(
         "com.mivorio.dev377547.app795739.Audio515848.PlaylistManager.action.LOAD",
         null,this,Audio515848_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME",
         "Audio515848_playlist.json");
      intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAgeMillis);
      startService(intent);
   }

   /**
    * Sets the texts that onPrepareDialog shows for dialog 2. With metadata, the title gets the
    * live song title after a blank line (two line separators), and the stats hold status,
    * listeners, peak, max and bitrate, each line but the last ending in a separator. Without
    * metadata only the item title and description remain.
    */
   private void fillTrackInfo(AudioItem item,ShoutcastInfo info)
   {
      String s;
      // The no-metadata case is the ShoutcastInfo.empty() instance, tested by reference rather
      // than by content.
      if (info != null && info != ShoutcastInfo.empty())
      {
         String a = System.getProperty("line.separator");
         // An empty live song title leaves just the item title, with no blank line.
         trackInfoTitle = info.getSongTitle().length() > 0 ?
            item.title + a + a + info.getSongTitle() : item.title;
         // A non-zero online value picks the online status string.
         String status = getString(info.online != 0 ?
            R.string.metadata_status_online:
            R.string.metadata_status_offline) + a;
         String current = getString(
            R.string.metadata_current_listeners,
            info.currentListeners, info.uniqueListeners) + a;
         String peak = getString(R.string.metadata_peak_listeners,
            info.peakListeners) + a;
         String max = getString(R.string.metadata_max_listeners,
            info.maxListeners) + a;
         String bitRate = getString(R.string.metadata_bitrate,
            info.bitrate);
         s = status +
             current +
             peak +
             max +
             bitRate;
      }
      else
      {
         trackInfoTitle = item.title;
         s = "";
      }
      trackInfoShoutcast = s;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Ends a fetch by showing the info dialog. The references are cleared first so a later cancel
    * of dialog 3 finds no task. The dialog work is posted to the handler, so it runs on the UI
    * thread even when a task callback calls this.
    */
   void showTrackInfo(final AudioItem item,
                      final ShoutcastInfo info)
   {
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (handler != null)
      {
         handler.post(new Runnable(){
            @Override
            public void run()
            {
               // Removing dialog 3, not just dismissing it, makes the next request build a fresh
               // progress dialog through onCreateDialog.
               removeDialog(3);
               fillTrackInfo(item,info);
               // A new item starts at the top; only a restored activity keeps an earlier scroll
               // position.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               Audio515848.this.showDialog(2);
               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Drops the fetch reference without cancelling anything.
    */
   void dismissTrackInfo()
   {
      trackInfoTask = null;
   }

   /**
    * Resets the scroll position that onPrepareDialog will reapply.
    */
   void updateTrackInfo()
   {
      trackInfoScrollY = 0;
   }

   /**
    * Clears the pending item, so a later prepare of dialog 3 falls through to its error toast.
    */
   void buildTrackInfoContent()
   {
      pendingTrackInfoItem = null;
   }

   /**
    * SHUFFLE keeps the current drawable and only applies activeColor; SEQUENTIAL and any other
    * mode reset the shuffle drawable with inactiveColor.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode)
   {
      ImageButton v = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (v != null)
      {
         switch (mode)
         {
            case SEQUENTIAL:
               v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               v.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               v.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
               break;
            default:
               v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               v.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies a shuffle mode to the activity's playlist and to the service's, stores it under
    * PLAYLIST_MODE and updates the icon. A non-empty s is shown as a toast; the options menu
    * passes null to stay quiet.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode,String s)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      Playlist p = null;
      if (audioService != null)
      {
         p = audioService.getPlaylist();
      }
      if (p != null)
      {
         p.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            boolean reshuffle = true;
            if (playlist != null)
            {
               // When the service holds the very object already shuffled above, it is not shuffled
               // a second time, which would reorder it again.
               reshuffle = !p.isSameInstance(playlist);
            }
            if (reshuffle)
            {
               p.shuffle();
            }
         }
      }
      updateShuffleIcon(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            // commit writes synchronously, so getShuffleMode reads the new value right after this
            // returns.
            editor.putString("PLAYLIST_MODE",mode.name());
            editor.commit();
         }
      }
      if (s != null)
      {
         if (s.length() > 0)
         {
            showToast(s);
         }
      }
   }

   /**
    * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS get activeColor, OFF and any
    * other value get inactiveColor.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode)
   {
      ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
      if (v != null)
      {
         switch (mode)
         {
            case OFF:
               v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               v.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               v.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               // Each setColorFilter replaces the previous filter, so the SRC_IN activeColor call
               // that follows decides the final tint.
               v.setColorFilter(ThemeUtils.getAttrColor(this,R.attr.colorPrimary));
               v.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
               break;
            default:
               v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               v.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Pushes a repeat mode to the service and to the playlist, updates the icon, stores it under
    * REPEAT_MODE and toasts s if it is non-empty.
    */
   private void setRepeatMode(Playlist.RepeatMode mode,String s)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }
      updateRepeatIcon(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE",mode.name());
            editor.commit();
         }
      }
      if (s != null)
      {
         if (s.length() > 0)
         {
            showToast(s);
         }
      }
   }

   /**
    * Both buttons report to clickListener, which tells them apart by its which argument; back or
    * outside-touch dismissal goes to cancelListener instead.
    */
   private void showPermissionRationale(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok,clickListener)
         .setNegativeButton(android.R.string.cancel,clickListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * A negative index, such as a row without a position, is ignored.
    */
   @Override
   public final void onItemClick(int index)
   {
      if (index < 0)
      {
         return;
      }
      playTrack(index);
      trackScreenEvent();
      getActivityTitleForAnalytics();
   }

   /**
    * true counts as playing only when the service plays our playlist, so another playlist playing
    * leaves the play button showing. Exactly one of play and pause is visible; each view is looked
    * up once and then cached.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      if (isPlaying)
      {
         isPlaying = isPlayingPlaylist();
      }
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (isPlaying)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (isPlaying)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Each entry carries the track index as its item id and the action as its group id: 6 track
    * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. An
    * invalid index adds nothing, and the ringtone entry needs a phone radio.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu,int trackIndex)
   {
      if (playlist == null)
      {
         return;
      }
      if (!playlist.isValidIndex(trackIndex))
      {
         return;
      }
      AudioItem item = playlist.getItem(trackIndex);
      // A null item gets a generic header and no info entry, but the sound and share entries are
      // still added.
      if (item != null)
      {
         menu.setHeaderTitle(item.title);
         menu.add(6,trackIndex,0,
            R.string.audio_context_menu_track_info);
      }
      else
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasTelephony())
      {
         menu.add(1,trackIndex,0,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled)
      {
         menu.add(2,trackIndex,0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled)
      {
         menu.add(3,trackIndex,0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled)
      {
         menu.add(4,trackIndex,0,
            R.string.audio_context_menu_share);
      }
   }

   /**
    * True when html is non-null and differs from lastBadHtml. With lastBadHtml null, any non-null
    * address gives true; a null address always gives false.
    */
   private boolean isNewBadHtml(String html)
   {
      boolean show = false;
      if (html != null)
      {
         if (!html.equals(lastBadHtml))
         {
            show = true;
         }
      }
      return show;
   }

   /**
    * Dispatches on the clicked view's id. Play, pause and stop act only once the service is bound;
    * prev and next fall back to the local playlist when ours is not the one playing.
    */
   @Override
   public void onClick(View v)
   {
      if (v == null)
      {
         return;
      }
      int id = v.getId();
      if (id == R.id.play)
      {
         if (audioService != null)
         {
            // Hands the current playlist to the service and asks it to play the playlist's current
            // index, or 0 without a playlist, with player type 0.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(),null,
               this,audioService.getClass());
            int idx = 0;
            if (playlist != null)
            {
               idx = playlist.getCurrentIndex();
            }
            intent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX",idx);
            intent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE",0);
            startService(intent);
            trackScreenEvent();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getPauseAction(),null,
               this,audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(),null,
               this,audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.prev)
      {
         // When the service plays our playlist it moves the track itself. Otherwise only the local
         // current index moves and the list is redrawn, with no sound.
         if (isPlayingPlaylist())
         {
            Intent intent = new Intent(audioService.getPreviousAction(),null,
               this,audioService.getClass());
            startService(intent);
         }
         else if (playlist != null)
         {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this,
               R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next)
      {
         if (isPlayingPlaylist())
         {
            Intent intent = new Intent(audioService.getNextAction(),null,
               this,audioService.getClass());
            startService(intent);
         }
         else if (playlist != null)
         {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this,
               R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle)
      {
         // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between
         // two states.
         Playlist.ShuffleMode mode = getShuffleMode();
         if (mode == Playlist.ShuffleMode.SEQUENTIAL)
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
               getString(R.string.audio_shuffle_is_on));
         }
         else
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
               getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat)
      {
         // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new state.
         Playlist.RepeatMode mode = getRepeatMode();
         switch (mode)
         {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   /**
    * True only when the service is bound, a playlist exists and both are the same logical
    * playlist. Controls and broadcast handling use it to tell whether the service's state concerns
    * this screen.
    */
   private boolean isPlayingPlaylist()
   {
      boolean show = false;
      if (audioService != null)
      {
         if (playlist != null)
         {
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
            {
               show = true;
            }
         }
      }
      return show;
   }

   /**
    * Decodes the group id (action) and item id (track index). Groups 1 to 4 come from
    * onCreateItemContextMenu; groups 11 to 19 cover cache and playback actions. Cases that need an
    * unbound service fill intent, which is started after the switch; id -1 and unknown groups go
    * to super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int trackIndex = item.getItemId();
      if (trackIndex == -1)
      {
         return super.onContextItemSelected(item);
      }
      int groupId = item.getGroupId();
      // Info fetch: the item is parked in pendingTrackInfoItem and progress dialog 3 is shown,
      // whose onPrepareDialog starts the matching task.
      if (groupId == 6)
      {
         if (playlist != null)
         {
            AudioItem item2 = playlist.getItem(trackIndex);
            if (item2 != null)
            {
               pendingTrackInfoItem = item2;
               showDialog(3);
            }
         }
         return true;
      }
      Intent intent = null;
      boolean trackEvent = false;
      switch (groupId)
      {
         case 1:
            if (ringtoneMenuEnabled)
            {
               // On API 23 and later, changing a system sound needs write-settings access before
               // the storage permission; on earlier versions canWriteSettings is always true.
               if (canWriteSettings())
               {
                  setRingtoneWithPermission(1,trackIndex);
               }
               else
               {
                  requestWriteSettingsPermission(1,trackIndex);
               }
            }
            break;
         case 2:
            if (notificationMenuEnabled)
            {
               if (canWriteSettings())
               {
                  setRingtoneWithPermission(2,trackIndex);
               }
               else
               {
                  requestWriteSettingsPermission(2,trackIndex);
               }
            }
            break;
         case 3:
            if (alarmMenuEnabled)
            {
               if (canWriteSettings())
               {
                  setRingtoneWithPermission(3,trackIndex);
               }
               else
               {
                  requestWriteSettingsPermission(3,trackIndex);
               }
            }
            break;
         case 4:
            if (shareMenuEnabled)
            {
               Intent shareIntent = null;
               if (playlist == null)
               {
                  Toast.makeText(this,
                     R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
               }
               else
               {
                  AudioItem item2 = playlist.getItem(trackIndex);
                  if (item2 != null)
                  {
                     // formatNowPlaying never returns null, and an empty result falls back to a
                     // message naming the app.
                     String itemText = formatNowPlaying(item2);
                     String defaultText = itemText.length() == 0 ?
                                 getString(R.string.listening_to,
                                 AppInfo.getAppName(this,defaultAccentColor)) : itemText;
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT,
                        defaultText);
                  }
                  else
                  {
                     Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                  }
               }
               if (shareIntent != null)
               {
                  startActivity(shareIntent);
               }
            }
            break;
         case 11:
         {
            if (playlist != null)
            {
               AudioItem item2 = playlist.getItem(trackIndex);
               // Only downloadable items that are not live streams qualify; anything else leaves
               // the menu choice without effect.
               if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
               {
                  // Each PendingIntent gets its own request code from IdGenerator.next, so
                  // requests for different tracks stay separate.
                  int requestCode = IdGenerator.next();
                  Playlist p = playlist;
                  String title = item2.title;
                  //Start the requested item when the download has completed.
                  Intent playIntent = new Intent(
                     "com.mivorio.dev377547.app795739.audio.action.PLAY",
                     null,this,AudioService.class);
                  playIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX",
                     trackIndex);
                  playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE",0);
                  if (p != null)
                  {
                     playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_ID",
                        p.id);
                  }
                  playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio515848_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty())
                  {
                     playIntent.putExtra("com.mivorio.dev377547.app795739.extra.TITLE",
                        title);
                  }
                  //Load the playlist during the download.
                  Intent loadIntent = Audio515848_PlaylistManager.createLoadIntent(
                     this,"Audio515848_playlist.json");
                  // The nested load PendingIntent gets its own request code too, so it is not
                  // merged with another PendingIntent that differs only in extras.
                  playIntent.putExtra(
                     "com.mivorio.dev377547.app795739.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this,
                        IdGenerator.next(),loadIntent,0));
                  PendingIntent autoPlayIntent = PendingIntent.getService(
                     this,requestCode,playIntent,0);
                  if (autoPlayIntent != null)
                  {
                     // A bound cache service downloads directly with the auto-play intent;
                     // otherwise a DOWNLOAD intent with the same data is started after the switch.
                     if (cacheService != null)
                     {
                        cacheService.download(item2.uri,false,true,
                           autoPlayIntent);
                     }
                     else
                     {
                        // Start the cache service if necessary
                        intent = new Intent(
                           "com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD",
                           null,getApplicationContext(),
                           AudioCacheService.class);
                        intent.putExtra(
                           "com.mivorio.dev377547.app795739.extra.FROM_URI",item2.uri);
                        intent.putExtra(
                           "com.mivorio.dev377547.app795739.extra.AUTOPLAY",true);
                        intent.putExtra(
                           "com.mivorio.dev377547.app795739.extra.AUTOPLAY_INTENT",
                           autoPlayIntent);
                     }
                     trackEvent = true;
                  }
                  else
                  {
                     Toast.makeText(this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }
         // Queue without auto-play: a bound service downloads quietly, otherwise a DOWNLOAD intent
         // with AUTOPLAY false is started.
         case 12:
         {
            if (playlist != null)
            {
               AudioItem item2 = playlist.getItem(trackIndex);
               if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
               {
                  //Queue the item for download.
                  if (cacheService == null)
                  {
                     intent = new Intent(
                        "com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD",
                        null,getApplicationContext(),
                        AudioCacheService.class);
                     intent.putExtra(
                        "com.mivorio.dev377547.app795739.extra.FROM_URI",
                        item2.uri);
                     intent.putExtra(
                        "com.mivorio.dev377547.app795739.extra.AUTOPLAY",false);
                  }
                  else
                  {
                     cacheService.downloadQuietly(item2.uri);
                  }
               }
            }
            break;
         }
         // Cancelling needs the bound cache service; without it this choice does nothing.
         case 13:
         {
            if (playlist != null && cacheService != null)
            {
               AudioItem item2 = playlist.getItem(trackIndex);
               if (item2 != null)
               {
                  //Cancel the download.
                  cacheService.cancelDownload(item2.uri);
               }
            }
            break;
         }
         case 14:
         case 15:
         {
            playTrack(trackIndex);
            trackEvent = true;
            break;
         }
         // Pause only when the chosen row is the current track of the playlist the service is
         // playing. playWhenReady is cleared first so the service does not resume by itself.
         case 16:
         {
            if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(trackIndex))
            {
               audioService.startIndex = 0;
               audioService.setPlayWhenReady(false);
               intent = new Intent(audioService.getPauseAction(),null,
                  this,audioService.getClass());
            }
            break;
         }
         case 17:
         {
            if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(trackIndex))
            {
               audioService.startIndex = 0;
               audioService.setPlayWhenReady(false);
               intent = new Intent(audioService.getStopAction(),null,
                  this,audioService.getClass());
            }
            break;
         }
         // Resets a track to its start. If it is the playing track, the service seeks to 0 and its
         // stored progress is zeroed; otherwise only the stored progress, keyed by getItemKey, is
         // zeroed, which needs the cache service. The list is redrawn only when something changed.
         case 18:
         {
            if (audioService != null && playlist != null)
            {
               boolean found = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                   playlist.isCurrentIndex(trackIndex))
               {
                  audioService.startIndex = 0;
                  audioService.setPlayWhenReady(false);
                  audioService.seekTo(0);
                  if (cacheService != null)
                  {
                     cacheService.setItemProgress(
                        playlist.getItemKey(trackIndex),0);
                  }
                  found = true;
               }
               else
               {
                  if (cacheService != null)
                  {
                     cacheService.setItemProgress(
                        playlist.getItemKey(trackIndex),0);
                     found = true;
                  }
               }
               if (found)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         // Deletes the cached copy, directly through a bound cache service or through a DELETE
         // intent started after the switch.
         case 19:
         {
            if (playlist != null)
            {
               AudioItem item2 = playlist.getItem(trackIndex);
               if (item2 != null)
               {
                  if (cacheService == null)
                  {
                     intent = new Intent(
                        "com.mivorio.dev377547.app795739.AudioCache.action.DELETE",
                        null,getApplicationContext(),
                        AudioCacheService.class);
                     intent.putExtra(
                        "com.mivorio.dev377547.app795739.extra.FROM_URI",
                        item2.uri);
                  }
                  else
                  {
                     cacheService.deleteItem(item2.uri);
                  }
               }
            }
            break;
         }
         default:
         {
            return super.onContextItemSelected(item);
         }
      }
      // Cases that needed a service start leave their intent here, so each is sent once.
      if (intent != null)
      {
         startService(intent);
      }
      if (trackEvent)
      {
         trackScreenEvent();
         getActivityTitleForAnalytics();
      }
      return true;
   }

   /**
    * Builds the lowercase event name audio_event and changes no state.
    */
   private static String trackScreenEvent()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Sound types are 1, 2 and 4, not 3; any other value throws IllegalArgumentException. Each
    * caller here passes one of the three mapped values.
    */
   private String getSoundTypeName(int type)
   {
      int id = 0;
      switch (type)
      {
         case 1:
            id = R.string.ringtone;
            break;
         case 2:
            id = R.string.notification_sound;
            break;
         case 4:
            id = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(id);
   }

   /**
    * Null or empty text is ignored. The single Toast is reused, so new text replaces what is on
    * screen.
    */
   private void showToast(String s)
   {
      if (s == null)
      {
         return;
      }
      if (s.length() == 0)
      {
         return;
      }
      if (toast == null)
      {
         toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
         toast.setText(s);
         toast.show();
      }
   }

   /**
    * A swatch of -1 means no toolbar swatch, so activeColor comes from the text color of the
    * toolbar theme, when that theme attribute resolves. inactiveColor is derived from the theme
    * and activeColor, and equals activeColor when no theme resolves. Transport buttons and time
    * labels get activeColor; shuffle and repeat start inactive until their update methods recolor
    * them by mode.
    */
   private void applyThemeColors(int swatchColor)
   {
      if (swatchColor == -1)
      {
         // If the theme attribute resolves to 0, activeColor keeps its previous value.
         int theme = ThemeUtils.getAttrResourceId(this,R.attr.toolbar_theme);
         if (theme != 0)
         {
            int color = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this,theme));
            activeColor = color;
         }
      }
      else
      {
         activeColor = swatchColor;
      }
      inactiveColor = activeColor;
      int theme = ThemeUtils.getAttrResourceId(this,R.attr.toolbar_theme);
      if (theme != 0)
      {
         inactiveColor = ThemeUtils.getInactiveColor(
            ThemeUtils.getThemeColor(this,theme),activeColor);
      }
      ImageView mb = (ImageView)findViewById(R.id.play);
      if (mb != null)
      {
         mb.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
      }
      mb = (ImageView)findViewById(R.id.pause);
      if (mb != null)
      {
         mb.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
      }
      TextView tb = (TextView)findViewById(R.id.track_title);
      if (tb != null)
      {
         tb.setTextColor(activeColor);
      }
      tb = (TextView)findViewById(R.id.time_current);
      if (tb != null)
      {
         tb.setTextColor(activeColor);
      }
      mb = (ImageView)findViewById(R.id.prev);
      if (mb != null)
      {
         mb.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
      }
      mb = (ImageView)findViewById(R.id.next);
      if (mb != null)
      {
         mb.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
      }
      mb = (ImageView)findViewById(R.id.indicator_shuffle);
      if (mb != null)
      {
         mb.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
      }
      mb = (ImageView)findViewById(R.id.indicator_repeat);
      if (mb != null)
      {
         mb.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
      }
      tb = (TextView)findViewById(R.id.time_total);
      if (tb != null)
      {
         tb.setTextColor(activeColor);
      }
   }

   /**
    * Checks, in order: external storage mounted, playlist present, index valid, item not a live
    * stream, and a phone radio for ringtones. Each failure toasts and returns. The item, the
    * playlist folder and the sound type then go to SetRingtoneService, whose broadcasts reach
    * SetRingtoneReceiver.
    */
   private void setAsSound(int trackIndex,int type)
   {
      if (!isExternalStorageMounted())
      {
         String s = getString(R.string.unable_to_set_no_external_storage,
            getSoundTypeName(type));
         Toast.makeText(this,s,Toast.LENGTH_LONG).show();
         return;
      }
      if (playlist == null)
      {
         Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
         return;
      }
      AudioItem item = null;
      if (playlist.isValidIndex(trackIndex))
      {
         item = playlist.getItem(trackIndex);
      }
      if (item == null)
      {
         Toast.makeText(this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
         return;
      }
      if (item.type.isLiveStream())
      {
         //Can't be used as ringtone, notification sound or alarm sound.
         Toast.makeText(this,
            getString(R.string.unable_to_set_live_stream,
               getSoundTypeName(type)),
            Toast.LENGTH_LONG).show();
         return;
      }
      if (!hasTelephony() && type == 1)
      {
         //Can't use on wifi-only device.
         Toast.makeText(this,
            R.string.unable_to_set_ringtone_on_wifi,
            Toast.LENGTH_LONG).show();
         return;
      }
      Intent intent = new Intent(this,SetRingtoneService.class);
      intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_ITEM",item);
      intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_FOLDER",
         playlist.folder);
      intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_TYPE",type);
      startService(intent);
   }

   private void setTotalTime(String s)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(s);
      }
   }

   /**
    * Moves the local current index, then fetches the item through the adapter, so nothing is sent
    * while no adapter is set or the index has no item. The play intent carries only the track
    * index. trackTitleView is cleared so that refreshPlayerState looks the view up again and
    * rewrites the title, since it only rewrites when that view is null.
    */
   private void playTrack(int index)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null)
      {
         item = (AudioItem)adapter.getItem(index);
      }
      if (item != null)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(),null,
               this,audioService.getClass());
            intent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX",index);
            startService(intent);
            trackTitleView = null;
            // When not yet bound, binding with the play intent lets serviceConnection refresh the
            // controls once connected.
            if (!serviceBound)
            {
               serviceBindRequested = true;
               bindService(intent,serviceConnection,BIND_AUTO_CREATE);
            }
            else
            {
               refreshPlayerState();
            }
         }
      }
   }

   private void setCurrentTime(String s)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(s);
      }
   }

   /**
    * One private file shared by this screen for PLAYLIST_MODE and REPEAT_MODE.
    */
   private SharedPreferences getPrefs()
   {
      SharedPreferences prefs = getSharedPreferences(
         "com.mivorio.dev377547.app795739.AudioActivity",
         MODE_PRIVATE
      );
      return prefs;
   }

   /**
    * The stored preference wins. readRepeatMode returns OFF when nothing is stored, so the
    * playlist and service fallbacks apply only when no preferences object is available.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode = readRepeatMode();
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getRepeatMode();
         }
         else
         {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = readShuffleMode();
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getShuffleMode();
         }
         else
         {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
    */
   private Playlist.RepeatMode readRepeatMode()
   {
      SharedPreferences prefs = getPrefs();
      Playlist.RepeatMode mode = null;
      if (prefs != null)
      {
         String s = prefs.getString("REPEAT_MODE",
            Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(s);
      }
      return mode;
   }

   private Playlist.ShuffleMode readShuffleMode()
   {
      SharedPreferences prefs = getPrefs();
      Playlist.ShuffleMode mode = null;
      if (prefs != null)
      {
         String s = prefs.getString("PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(s);
      }
      return mode;
   }

   /**
    * Uses the activity's own preferences file, separate from getPrefs, and scrolls to the stored
    * first row, 0 by default.
    */
   private void restoreListPosition()
   {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         int idx = prefs.getInt("listIndex",0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(idx);
         }
      }
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
    * and current track of the playlist.
    */
   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         index = (index == RecyclerView.NO_POSITION) ? 0 : index;
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex",index);
               if (playlist != null)
               {
                  editor.putString("playerState",playlist.playerState.name());
                  editor.putInt("currentTrack",playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Settings.System.canWrite exists from API 23; below it, write access to settings is treated as
    * granted.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= 23)
      {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * No phone radio means ringtones cannot be set; if the telephony manager is unavailable, a
    * radio is assumed.
    */
   private boolean hasTelephony()
   {
      TelephonyManager tm = (TelephonyManager)
                             getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null)
      {
         return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }
      return true;
   }

   private static boolean isExternalStorageMounted()
   {
      String s = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(s))
      {
         return true;
      }
      return false;
   }

   /**
    * Requires a bound cache service and a non-empty name; the service resolves the name to a path
    * that is then checked on disk.
    */
   private boolean isCachedFilePresent(String fileName)
   {
      return cacheService != null && fileName != null && fileName.length() > 0 &&
             new File(cacheService.getFilePath(fileName)).exists();
   }

   /**
    * Moves a freshly loaded or expanded playlist into the service while keeping its place. If the
    * service holds another object for the same logical playlist, the new playlist takes over its
    * current index; if that index no longer points at the service's current item, the item is
    * looked up by identity, then by uri, giving -1 when absent. A different logical playlist
    * leaves the service untouched. Example: service index 4 still holding its current item keeps
    * 4; otherwise an item found at 7 in the new list gives 7.
    */
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist current = audioService.getPlaylist();
         if (current != null)
         {
            Playlist.resetState();
            // When the service already holds the activity's own object, no index is carried over,
            // but the playback state below is still copied.
            if (!current.isSameInstance(playlist))
            {
               if (!current.isSamePlaylist(newPlaylist))
               {
                  return;
               }
               int index = current.getCurrentIndex();
               if (index == -1 ||
                   !AudioItem.same(current.getItem(index),audioService.getCurrentItem()))
               {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null)
                  {
                     index = newPlaylist.indexOf(item);
                     if (index == -1)
                     {
                        index = newPlaylist.indexOfUri(item.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               // An index of -1 or out of range leaves the new playlist's current index as it was.
               if (newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            newPlaylist.playerState = audioService.getPlaybackState();
         }
         // Reached also when the service had no playlist, which then simply receives the new one.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Swaps the refresh item for a spinning action view. Before the menu exists, the request is
    * remembered and onCreateOptionsMenu replays it.
    */
   private void showRefreshAction()
   {
      boolean start = false;
      if (refreshItem != null)
      {
         MenuItemCompat.setActionView(refreshItem,R.layout.refresh_action_view);
      }
      else
      {
         start = true;
      }
      startProgressWhenReady = start;
   }

   private void hideRefreshAction()
   {
      if (refreshItem != null)
      {
         MenuItemCompat.setActionView(refreshItem,(View) null);
      }
      startProgressWhenReady = false;
   }

   /**
    * -1 for the dark swatch leaves the bar background unchanged; the muted swatch goes to
    * applyThemeColors, where -1 means use the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchDark,int swatchMuted)
   {
      if (swatchDark != -1)
      {
         swatchColor = swatchDark;
         LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
         if (ll != null)
         {
            ll.setBackgroundColor(swatchColor);
         }
      }
      applyThemeColors(swatchMuted);
   }

   /**
    * Syncs the controls with the service. The seek bar is looked up again each time because onStop
    * drops it. If our playlist is playing, the bar is enabled and given the duration, position and
    * times, and the progress loop starts when playing. Otherwise everything resets to an idle
    * state with the no_track title and the list is redrawn.
    */
   private void refreshPlayerState()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isPlayingPlaylist())
         {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack())
            {
               seekBar.setMax(audioService.getDuration());
               // The title is rewritten only when none is shown yet or the placeholder is up, so a
               // custom or error text set by a broadcast survives a refresh.
               if (trackTitleView == null ||
                  statusText == null ||
                  statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int pos = audioService.getCurrentPosition();
               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  String s = TimeFormatter.format(pos);
                  setCurrentTime(s);
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               pos = audioService.getDuration();
               if (pos != -1)
               {
                  String s = TimeFormatter.format(pos);
                  setTotalTime(s);
               }
               else
               {
                  setTotalTime("0:00");
               }
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater,1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }
            // Dragging seeks the service only while our playlist is playing, but the elapsed label
            // always follows the thumb.
            seekBar.setOnSeekBarChangeListener(
               new SeekBar.OnSeekBarChangeListener(){
                  @Override
                  public void onProgressChanged(SeekBar seekBar,
                                                int progress,
                                                boolean fromUser)
                  {
                     if (fromUser && audioService != null)
                     {
                        if (isPlayingPlaylist())
                        {
                           audioService.seekTo(progress);
                        }
                        String s = TimeFormatter.format(progress);
                        setCurrentTime(s);
                     }
                  }

                  @Override
                  public void onStartTrackingTouch (SeekBar seekBar)
                  {
                  }

                  @Override
                  public void onStopTrackingTouch (SeekBar seekBar)
                  {
                  }
               });
            // This branch runs only with audioService non-null, as the enclosing condition
            // requires it.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * statusText is recorded even when the view is missing, so onSaveInstanceState still keeps the
    * latest title.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(title);
      }
   }

   /**
    * The playlist itself goes through Audio515848_PlaylistManager.setCurrentPlaylist; the intent
    * only names the JSON file. Completion arrives as PLAYLIST_SAVED.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent(
         "com.mivorio.dev377547.app795739.Audio515848.PlaylistManager.action.SAVE",
         null,this,Audio515848_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME",
         "Audio515848_playlist.json");
      Audio515848_PlaylistManager.setCurrentPlaylist(
         Audio515848.this.playlist);
      startService(intent);
   }

   /**
    * Does nothing until both the timer and the label exist; otherwise it stops the timer and makes
    * the label visible, since the blink may have left it hidden.
    */
   private void stopBlinking()
   {
      if (blinkTimer != null && currentTimeView != null)
      {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Rebuilds the playlist from resource arrays in the manager service. Unlike the direct path in
    * onCreate, the expander here is not filled with fromResources; the array ids travel as extras,
    * along with the file name and a request to save after expanding. The shell carries the same id
    * and current modes, and the spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
    * status.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent(
         "com.mivorio.dev377547.app795739.Audio515848.PlaylistManager.action.EXPAND",
         null,getApplicationContext(),Audio515848_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio515848/playlist_7";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();
      Playlist intentPlaylist = expander.build();
      Audio515848_PlaylistManager.setCurrentPlaylist(intentPlaylist);
      intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio515848_track_files);
      intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio515848_track_titles);
      intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio515848_track_descriptions);
      intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio515848_track_types);
      intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME",
         "Audio515848_playlist.json");
      intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
         true);
      startService(intent);
      showRefreshAction();
   }

   /**
    * Creates the adapter the first time, then only swaps its playlist, and restores the saved
    * scroll. Pending auto-play starts only if the service is stopped, or paused on a different
    * playlist, so it never interrupts playback of this one. The explicit track is cleared either
    * way.
    */
   private void refreshAdapter()
   {
      if (recyclerView == null)
      {
         return;
      }
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this,
            this,this,this.playlist,R.layout.audio_list_row_audio515848));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }
      restoreListPosition();
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            Playlist p = audioService.getPlaylist();
            boolean res = playlist.isSamePlaylist(p);
            if (audioService.isStopped() || (audioService.isPaused() && !res))
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else
         {
            // With no explicit track and no pending flag, nothing more is done.
            if (!autoPlayPending)
            {
               return;
            }
            Playlist p = audioService.getPlaylist();
            boolean res = playlist.isSamePlaylist(p);
            if (audioService.isStopped() || (audioService.isPaused() && !res))
            {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * Inflates the control bar, wires the buttons and the list, and restores the dialog, title and
    * menu state. It then chooses the playlist source: when the manager is idle, an expandable
    * playlist is loaded and a plain one is built at once from resources; when the manager is busy,
    * its broadcast will deliver the playlist. Volume keys, ads, display rotation and colors are
    * set up last.
    */
   @Override
   public void onCreate(Bundle si)
   {
      super.onCreate(si);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio515848_activity_title);
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // -1 leaves the inflated layout root with its own id rather than replacing it.
         stub.setInflatedId(-1);
         if (stub.inflate() == null)
         {
            stub.setVisibility(View.GONE);
         }
      }
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      ImageButton b = (ImageButton)findViewById(R.id.prev);
      if (b != null)
      {
         b.setOnClickListener(this);
      }
      b = (ImageButton)findViewById(R.id.next);
      if (b != null)
      {
         b.setOnClickListener(this);
      }
      b = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (b != null)
      {
         b.setOnClickListener(this);
      }
      b = (ImageButton)findViewById(R.id.indicator_repeat);
      if (b != null)
      {
         b.setOnClickListener(this);
      }
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (defaultAccentColor == -1)
      {
         defaultAccentColor = AppInfo.getAppNameResId(this);
      }
      boolean restarting = false;
      if (si != null)
      {
         // restarting is true when the info dialog was open or an info fetch was pending before
         // recreation.
         restarting = si.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restarting;
         lastBadHtml = si.getString("LastBad7Html");
         pendingTrackInfoItem = (AudioItem)si.getParcelable("GettingTrackInfo");
         if (pendingTrackInfoItem != null)
         {
            restarting = true;
         }
         trackInfoTitle = si.getString("TrackInfoTitle");
         trackInfoAlbum = si.getString("TrackInfoAlbum");
         trackInfoArtist = si.getString("TrackInfoArtist");
         trackInfoYear = si.getString("TrackInfoYear");
         trackInfoShoutcast = si.getString("TrackInfoShoutcast");
         trackInfoDescription = si.getString("TrackInfoDescription");
         trackInfoScrollY = si.getInt("TrackInfoScrollY",0);
         statusText = si.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = si.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = si.getBoolean("NeedRefreshAction");
         playlistExpandable = si.getBoolean("PlaylistIsExpandable");
      }
      Intent intent = getIntent();
      if (intent != null && si == null)
      {
         // Read only on a fresh launch, so a rotation does not replay the auto-play.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
         intent.getBooleanExtra("fromNotification",false);
      }
      autoPlayPending = false;
      if (!Audio515848_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio515848_track_types,
            R.array.Audio515848_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // A max age of 0 is sent after a recreation with info state, otherwise 86400000 ms,
            // which is 24 × 60 × 60 × 1000, one day.
            loadPlaylist(
               (showingTrackInfo || restarting) ? 0L : 86400000L);
         }
         else
         {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio515848/playlist_7";
            expander = expander.fromResources(this,
               R.array.Audio515848_track_files,
               R.array.Audio515848_track_titles,
               R.array.Audio515848_track_descriptions,
               R.array.Audio515848_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.ownerClassName = getClass().getName();
            // The directly built playlist needs no manager round trip, so the adapter is attached
            // right away.
            playlist = expander.build();
            refreshAdapter();
         }
      }
      else
      {
         // Saved state already restored these flags, so they are recomputed only on a fresh
         // launch.
         if (si == null)
         {
            playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio515848_track_types,
               R.array.Audio515848_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio515848_PlaylistManager.isExpanding(this))
         {
            showRefreshAction();
         }
      }
      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      LinearLayout contentAdLayout = (LinearLayout)findViewById(
         R.id.contentAdLayout);
      AdManager.showAds(this,contentAdLayout);

      WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display d = wm.getDefaultDisplay();
      if (d != null)
      {
         displayRotation = d.getRotation();
      }

      applyThemeColors(-1);
   }

   /**
    * Id 2 is the info dialog, whose OK and cancel clear showingTrackInfo so it is not reopened
    * after recreation. Id 3 is an indeterminate progress dialog; cancelling it aborts the running
    * fetch and removes the dialog so the next request builds a new one.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id)
      {
         case 2:
            trackInfoView = LayoutInflater.from(this).inflate(
               R.layout.audio_track_info,null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
               .setCancelable(true)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialogInterface,int which)
                  {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialogInterface)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;
         case 3:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  // With no task running, a cancel just closes the dialog and keeps it cached.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(3);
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
    * For id 2, fills the info view: the title falls back to track_has_no_title, and each of
    * artist, album, year, stream statistics and description is shown with its heading and divider
    * only when non-empty. For id 3, starts the fetch that fits the pending item, or posts an error
    * toast when there is none.
    */
   @Override
   protected void onPrepareDialog(int id,Dialog dialog)
   {
      super.onPrepareDialog(id,dialog);
      if (id == 2)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
               titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                  trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null)
               {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null)
               {
                  artistText.setVisibility(View.GONE);
               }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null)
               {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null)
               {
                  albumText.setVisibility(View.GONE);
               }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null)
               {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null)
               {
                  yearText.setVisibility(View.GONE);
               }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null)
               {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null)
               {
                  shoutcastText.setVisibility(View.GONE);
               }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // Restore the saved scroll position once the layout is done.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           scrollView.scrollTo(0,trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == 3)
      {
         final AudioItem item = pendingTrackInfoItem;
         if (item != null)
         {
            // Live streams get HTTP metadata, unless their address equals the remembered bad one,
            // in which case the dialog opens at once with empty metadata.
            if (item.type.isLiveStream())
            {
               if (isNewBadHtml(item.uri))
               {
                  pendingTrackInfoItem = item;
                  HttpMetadataTask task = new HttpMetadataTask(new Audio515848MetadataCallback(this,item));
                  trackInfoTask = task;
                  task.execute(new String[]{item.uri});
                  return;
               }
               showTrackInfo(item,ShoutcastInfo.empty());
               return;
            }
            // Recorded again so a recreation during the fetch can resume it from the saved state.
            pendingTrackInfoItem = item;
            InfoCallback tagListener = new Audio515848InfoCallback(this,item);
            // Bundled assets are read through a file descriptor. With folder sounds and uri a.mp3
            // the path is sounds/a.mp3; a null or empty folder leaves just a.mp3.
            if (item.isAsset())
            {
               AssetInfoTask task = new AssetInfoTask(tagListener);
               trackInfoTask = task;
               try
               {
                  String fileName = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  String path = folder != null && !"".equals(folder) ?
                     folder + "/" + fileName : fileName;
                  task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               }
               catch (IOException e)
               {
                  // If the asset cannot be opened, the fetch is dropped and a fallback runnable is
                  // posted for the same item.
                  e.printStackTrace();
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  if (handler != null)
                  {
                     handler.post(new Audio515848TrackInfoFallback(this,item));
                  }
                  return;
               }
            }
            // Any other item is read from its uri by a StreamInfoTask.
            StreamInfoTask task = new StreamInfoTask(tagListener);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
            return;
         }
         // Without a pending item, such as after a restore that lost it, the progress dialog is
         // closed and a toast tells that no track info could be had.
         if (handler != null)
         {
            handler.post(new Audio515848ErrorToast(this));
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onUserLeaveHint(){}

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onActivityResult(int requestCode,int resultCode,Intent data)
   {
      // 50: returning from the write settings screen.
      if (requestCode == 50)
      {
         // When access was granted on that screen, the request continues to the storage-permission
         // step with the stored code and track; otherwise it is forgotten.
         if (canWriteSettings())
         {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1)
            {
               setRingtoneWithPermission(pendingRequestCode,pendingTrackIndex);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode,resultCode,data);
   }

   /**
    * Uses the same code-to-type mapping as setRingtoneWithPermission: 1 to 1, 2 to 2, 3 to 4. A
    * denial or an empty result sets nothing. The pending values are cleared for every code,
    * including codes handed to super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingTrackIndex,1);
            }
            break;
         case 2:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingTrackIndex,2);
            }
            break;
         case 3:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingTrackIndex,4);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode,permissions,grantResults);
            break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Binds the service unless it is bound or a bind is pending, using a START intent with player
    * type 0. It registers the audio, ringtone and playlist receivers with the local broadcast
    * manager, each only if not already registered, then syncs the controls.
    */
   @Override
   public void onStart()
   {
      super.onStart();
      playbackMode = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !serviceBindRequested)
      {
         serviceBindRequested = true;
         Intent intent = new Intent("com.mivorio.dev377547.app795739.audio.action.START",
            null,this,AudioService.class);
         intent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE",0);
         bindService(intent,serviceConnection,
            Context.BIND_AUTO_CREATE);
      }
      if (audioReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter(
            "com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev377547.app795739.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
         {
            broadcastManager.registerReceiver(audioReceiver,intentFilter);
         }
      }
      if (ringtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter(
            "com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.mivorio.dev377547.app795739.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            broadcastManager.registerReceiver(ringtoneReceiver,intentFilter);
         }
      }
      if (playlistReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter(
            "com.mivorio.dev377547.app795739.Audio515848.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.mivorio.dev377547.app795739.Audio515848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.mivorio.dev377547.app795739.Audio515848.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.mivorio.dev377547.app795739.Audio515848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.mivorio.dev377547.app795739.Audio515848.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            broadcastManager.registerReceiver(playlistReceiver,intentFilter);
         }
      }
      refreshPlayerState();
   }

   /**
    * For a managed playlist, rereads the manager's status: EXPANDED expands again, SAVED reloads
    * with a one-day max age, and any other status does nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable)
      {
         AdManager.resetAds();
         PlaylistStatus s = Audio515848_PlaylistManager.readStatus(this);
         if (s == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (s == PlaylistStatus.SAVED)
         {
            loadPlaylist(1000L*60*60*24);
         }
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   /**
    * Stores the list position and the playlist's state while the activity is leaving the
    * foreground.
    */
   @Override
   public void onPause()
   {
      super.onPause();
      saveListPosition();
      retainingInstance = false;
   }
   
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The scroll position is read live from the open dialog; the track-info texts, menu flags and
    * title text are saved so onCreate can restore them.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if (pendingTrackInfoItem != null)
      {
         outState.putParcelable("GettingTrackInfo",pendingTrackInfoItem);
      }
      outState.putString("LastBad7Html",lastBadHtml);
      outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY",trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle",trackInfoTitle);
      outState.putString("TrackInfoAlbum",trackInfoAlbum);
      outState.putString("TrackInfoArtist",trackInfoArtist);
      outState.putString("TrackInfoYear",trackInfoYear);
      outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
      outState.putString("TrackInfoDescription",trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction",needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
      outState.putString("StatusText",statusText);
   }

   /**
    * Saves a managed playlist unless the manager is already saving or expanding. It cancels the
    * cache sync, unbinds and resets both bind flags so onStart binds again, and unregisters the
    * receivers. Cached views are dropped so the next refresh looks them up again, and the spinner
    * is hidden, which also clears the deferred request.
    */
   @Override
   public void onStop()
   {
      super.onStop();
      if (playlistExpandable)
      {
         if (!Audio515848_PlaylistManager.isSavingOrExpanding(this))
         {
            savePlaylist();
         }
      }
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      if (serviceBound)
      {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }
      if (audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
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
      trackTitleView = null;
      seekBar = null;
      hideRefreshAction();
   }

   @Override
   public void onDestroy()
   {
      // The fetch is cancelled before super.onDestroy so it does not call into a destroyed
      // activity's dialogs.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Pins the share action to the bar, or removes it. The refresh item is kept only when
    * needRefreshAction is set, and a spinner requested earlier is shown now that the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu,menu);
      if (shareActionEnabled)
      {
         MenuItem mi = menu.findItem(R.id.share);
         if (mi != null)
         {
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mi.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
         {
            showRefreshAction();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater,menu,false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      LinearLayout contentAdLayout = (LinearLayout)findViewById(
         R.id.contentAdLayout);
      AdManager.showAds(this,contentAdLayout);
   }

   /**
    * Ticks the submenu entry that matches the current shuffle and repeat modes, using the same
    * stored-first lookups as the icons.
    */
   @Override
   public boolean onPrepareOptionsMenu (Menu menu)
   {
      MenuItem m;
      SubMenu s;
      m = menu.findItem(R.id.shuffle_mode);
      if (m != null)
      {
         s = m.getSubMenu();
         if (s != null)
         {
            Playlist.ShuffleMode mode = getShuffleMode();
            int idx = R.id.shuffle_mode_off;
            if (mode != Playlist.ShuffleMode.SEQUENTIAL)
            {
               idx = R.id.shuffle_mode_on;
            }
            m = s.findItem(idx);
            if (m != null)
            {
               m.setChecked(true);
            }
         }
      }
      m = menu.findItem(R.id.repeat_mode);
      if (m != null)
      {
         s = m.getSubMenu();
         if (s != null)
         {
            Playlist.RepeatMode mode = getRepeatMode();
            int idx = R.id.repeat_mode_off;
            switch (mode)
            {
               case ONE_TRACK:
                  idx = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  idx = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            m = s.findItem(idx);
            if (m != null)
            {
               m.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handled items set done and return true. Shuffle items do not set done, so super also receives
    * them, and repeat items count as handled only when a playlist exists.
    */
   @Override
   public boolean onOptionsItemSelected(final MenuItem item)
   {
      int itemId = item.getItemId();
      boolean done = false;
      switch (itemId)
      {
         case R.id.stop:
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(),null,
                  this,audioService.getClass());
               startService(intent);
            }
            done = true;
            break;
         case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            trackScreenEvent();
            getActivityTitleForAnalytics();
            done = true;
            break;
         case R.id.share:
         {
            // Share text prefers the service's now-playing text, when it has a track and the text
            // is not the placeholder, plus a link; then the local playlist's current item; and
            // finally a message naming the app.
            String stext = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 &&
                  !title.equals(getString(R.string.no_track)))
               {
                  stext = getString(R.string.listening_to,title);
               }
               AudioItem info = audioService.getCurrentItem();
               if (info != null)
               {
                  if (info.isShareableLink())
                  {
                     if (stext.length() > 0)
                     {
                        stext += " ";
                     }
                     stext += info.uri;
                  }
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               AudioItem item2 = playlist.getCurrentItem();
               stext = formatNowPlaying(item2);
            }
            String shareText = stext.length() == 0 ?
                              getString(R.string.listening_to,
                              AppInfo.getAppName(this,defaultAccentColor)) : stext;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT,shareText);
            startActivity(intent);
            done = true;
         }
         break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
               done = true;
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF,null);
               done = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
               done = true;
            }
            break;
         case R.id.goto_current_track:
            Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
            done = true;
            break;
      }
      if (done)
      {
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Brings cache records in line with the files on disk and with playback, for each item of the
    * playlist. owner must be set before execute, because doInBackground reads the playlist and
    * services through it. The result tells whether anything changed, and onPostExecute then
    * redraws the list unless cancelled.
    */
   final class CacheSyncTask
      extends AsyncTask<Void,Integer,Boolean>
   {
      Audio515848 owner;

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final Boolean doInBackground(Void[] params)
      {
         boolean dirty = false;

         if (owner.playlist != null && owner.cacheService != null)
         {
            // Both settings are read once per run, so a change during the loop takes effect on the
            // next run.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (owner.audioService != null)
            {
               boolean isCurrent = owner.playlist.isSamePlaylist(
                  owner.audioService.getPlaylist());
               // When our playlist is not the service's, an empty item stands in for the current
               // item during matching.
               AudioItem currentItem = isCurrent ?
                  owner.audioService.getCurrentItem() : AudioItem.empty();
               int count = owner.playlist.size();
               // The loop stops early once cancel is requested.
               for (int i = 0;i < count && !isCancelled();++i)
               {
                  AudioItem item = owner.playlist.getItem(i);
                  if (item != null)
                  {
                     String url = item.uri;
                     boolean isCurrentItem = item.matches(currentItem);
                     if (owner.cacheService.containsItem(url))
                     {
                        CacheItem cacheItem = owner.cacheService.getItem(url);
                        if (cacheItem.cached)
                        {
                           // A record marked cached loses the mark when caching is off or its file
                           // is gone.
                           if (!(cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName)))
                           {
                              owner.cacheService.setItemFlag(url,false);
                              dirty = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName))
                           {
                              owner.cacheService.setItemFlag(url,true);
                           }
                           else
                           {
                              //Reset the item status to none.
                              owner.cacheService.setItemStatus(url,
                                 CacheItem.CacheState.NONE);
                           }
                           dirty = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With auto-download on, queued items that are downloadable and not live
                        // streams are started quietly.
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isDownloadable() && !item.type.isLiveStream())
                           {
                              owner.cacheService.downloadQuietly(item.uri);
                           }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING ||
                              cacheState == CacheItem.CacheState.STREAMING) &&
                              (!isCurrent || !isCurrentItem))
                        {
                           //Force a reset to the stopped state
                           owner.cacheService.setItemStatus(url,
                              CacheItem.CacheState.STOPPED);
                           dirty = true;
                        }
                     }
                     //Set the PLAYING, STREAMING or PAUSED state, if appropriate
                     if (isCurrent && isCurrentItem)
                     {
                        CacheItem.CacheState cacheState;
                        if (owner.audioService.isPlaying())
                        {
                           if (owner.audioService.isStreaming())
                           {
                              cacheState = CacheItem.CacheState.STREAMING;
                           }
                           else
                           {
                              cacheState = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else
                        {
                           if (!owner.audioService.isPaused())
                           {
                              continue;
                           }
                           cacheState = CacheItem.CacheState.PAUSED;
                        }
                        owner.cacheService.setItemStatus(url,cacheState);
                        dirty = true;
                     }
                  }
               }
            }
            else
            {
               // Without the audio service only the file checks run; playback states are left as
               // they are.
               int count = owner.playlist.size();
               for (int i = 0;i < count && !isCancelled();++i)
               {
                  AudioItem item = owner.playlist.getItem(i);
                  if (item == null)
                  {
                     continue;
                  }
                  String key = item.uri;
                  if (owner.cacheService.containsItem(key))
                  {
                     CacheItem cacheItem = owner.cacheService.getItem(key);
                     if (cacheItem.cached)
                     {
                        if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName))
                        {
                           continue;
                        }
                        owner.cacheService.setItemFlag(key,false);
                     }
                     else
                     {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                        {
                           continue;
                        }
                        if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName))
                        {
                           owner.cacheService.setItemFlag(key,true);
                        }
                        else
                        {
                           //Reset the item status to none.
                           owner.cacheService.setItemStatus(key,
                              CacheItem.CacheState.NONE);
                        }
                     }
                     dirty = true;
                  }
               }
            }
         }
         else if (owner.playlist != null)
         {
            AudioCacheService service = owner.cacheService;
         }
         return dirty;
      }

      /**
       * Only a finished, uncancelled run that changed something redraws the list.
       */
      @Override
      protected final void onPostExecute(Boolean changed)
      {
         if (!isCancelled() && changed && owner.recyclerView != null)
         {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * LOADED and EXPANDED both adopt the manager's playlist, apply the stored modes, sync it with
    * the service and redraw; LOADED also saves it and refreshes the controls, and EXPANDED hides
    * the spinner. NOT_LOADED falls back to expanding. ERROR hides the spinner only for an
    * ERROR_EXPANDING status.
    */
   public class PlaylistManagerReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context,Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev377547.app795739.Audio515848.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // preAttached is true when the service had no playlist or had ours, and stays false
            // when the service is unbound. So the reattach below runs only with audioService
            // non-null and never takes over a service playing another playlist.
            boolean preAttached = false;
            if (audioService != null)
            {
               Playlist p = audioService.getPlaylist();
               if (p != null)
               {
                  preAttached = p.isSamePlaylist(playlist);
               }
               else
               {
                  preAttached = true;
               }
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio515848_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // Writing the loaded playlist back stores the modes just applied.
               savePlaylist();
               if (preAttached)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               refreshPlayerState();
               if (audioService != null)
               {
                  if (isPlayingPlaylist())
                  {
                     if (audioService.getPlaybackState() ==
                         AudioService.PlaybackState.Paused)
                     {
                        if (blinkTimer != null)
                        {
                           blinkTimer.start();
                        }
                     }
                  }
               }
            }
         }
         else if ("com.mivorio.dev377547.app795739.Audio515848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
               action))
         {
            expandPlaylist();
         }
         else if ("com.mivorio.dev377547.app795739.Audio515848.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
               action))
         {
            boolean preAttached = false;
            if (audioService != null)
            {
               Playlist p = audioService.getPlaylist();
               if (p != null)
               {
                  preAttached = p.isSamePlaylist(playlist);
               }
               else
               {
                  preAttached = true;
               }
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist expandedPlaylist = Audio515848_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null)
            {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               Audio515848.this.refreshAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               if (preAttached)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            hideRefreshAction();
         }
         else if ("com.mivorio.dev377547.app795739.Audio515848.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
               action))
         {
            //The playlist has been saved
         }
         else if ("com.mivorio.dev377547.app795739.Audio515848.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusString = intent.getStringExtra(
               "com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               // valueOf throws IllegalArgumentException on a status name that PlaylistStatus does
               // not define.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status)
               {
               case ERROR_EXPANDING:
                  hideRefreshAction();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   /**
    * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; it is registered in
    * onStart and unregistered in onStop.
    */
   public class SetRingtoneReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context,Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET".equals(
               action))
         {
         }
         else if ("com.mivorio.dev377547.app795739.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Ignores every broadcast unless the service plays our playlist, so another playlist's events
    * never touch these controls. STATE_CHANGED drives the buttons, blink and seek bar and then
    * redraws the list; the other actions update the position or the title text.
    */
   public class AudioServiceReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context,Intent intent)
      {
         String action = intent.getAction();
         if (!isPlayingPlaylist())
         {
            return;
         }
         if ("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED".equals(action))
         {
            String stateString = intent.getStringExtra(
               "com.mivorio.dev377547.app795739.extra.STATE");
            intent.getIntExtra(
               "com.mivorio.dev377547.app795739.extra.PLAYER_TYPE",
               0);
            // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
            AudioService.PlaybackState status =
               AudioService.PlaybackState.valueOf(stateString);
            switch (status)
            {
               // While preparing, the pause button shows and the position resets, so the controls
               // react before audio starts.
               case Preparing:
                  if (audioService != null)
                  {
                     String trackName = audioService.getNowPlayingText();
                     setTrackTitle(trackName);
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               case Playing:
               {
                  refreshPlayerState();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               }
               // Paused leaves the position in place and starts the time blinking.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinkTimer != null)
                  {
                     blinkTimer.start();
                  }
                  break;
               case Stopped:
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  // On stop, a real title is blanked, while the no_track placeholder is kept.
                  if (statusText != null &&
                     !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               default:
                  break;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               int pos = intent.getIntExtra(
                  "com.mivorio.dev377547.app795739.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               String s = TimeFormatter.format(pos);
               setCurrentTime(s);
            }
         }
         else if ("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                  action))
         {
            // An empty or missing text shows the no_track placeholder. A non-empty text that
            // arrives while stopped and a real title is shown becomes an empty string, which
            // matches the blanking done on stop.
            String status = intent.getStringExtra(
               "com.mivorio.dev377547.app795739.extra.NOW_PLAYING_TEXT");
            if (status != null && status.length() != 0)
            {
               if (audioService != null &&
                   audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                   statusText != null &&
                   !statusText.equals(getString(R.string.no_track)))
               {
                  status = "";
               }
            }
            else
            {
               status = getString(R.string.no_track);
            }
            setTrackTitle(status);
         }
         else if ("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED".equals(
            action))
         {
         }
         else if ("com.mivorio.dev377547.app795739.broadcast.ERROR".equals(action))
         {
            // Error text replaces the title; a missing message leaves the title as it was.
            String error = intent.getStringExtra(
               "com.mivorio.dev377547.app795739.extra.ERROR_MESSAGE");
            if (error != null)
            {
               setTrackTitle(error);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context,Intent intent)
      {
      }
   }
}
