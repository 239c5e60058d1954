/*
 * Audio player screen that lists a playlist in a RecyclerView and drives a bound AudioService
 * through started intents plus a few direct calls. On creation the playlist is either built
 * straight from resource arrays or requested from Audio515868_PlaylistManager, a started service
 * that loads, expands and saves it and reports back by local broadcasts handled in
 * PlaylistManagerReceiver. That receiver swaps in the new playlist, hands it to the audio service
 * through syncServicePlaylist and redraws the list. Binding happens in onStart and unbinding in
 * onStop; while bound, AudioServiceReceiver broadcasts keep the seek bar, time labels, status line
 * and play/pause buttons in step. Shuffle and repeat modes are stored in shared preferences and
 * copied into both the local playlist and the service's copy. Context-menu actions set ringtones
 * behind write-settings and storage permission checks, share track text, drive the audio cache
 * service and open a track-info dialog filled by background lookups.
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
import android.graphics.PorterDuff;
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

import java.io.File;
import java.io.IOException;

public class Audio515868 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Starts at -1 as an "unset" marker; onCreate replaces it with AppInfo.getAppNameResId(this),
     * and the share actions pass it back to AppInfo.getAppName to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * Set from the light muted swatch in onToolbarSwatchReady and painted as the background of the
     * music controls bar.
     */
    private int toolbarColor;

    /**
     * Overwritten on every onStart with the player type read from PodcastPreferences.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Remembers the REQUEST_* code of a ringtone action waiting on a permission; -1 means nothing
     * is pending. Cleared on every grant, refusal or cancel path.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist index of the track waiting to be set as a sound, as
     * passed to setAudioWithPermission or requestSettingsPermission; -1 means none.
     */
    private int pendingRingtoneType = -1;
    /**
     * REQUEST_RINGTONE, REQUEST_NOTIFICATION and REQUEST_ALARM are used both as runtime-permission
     * request codes and as the selector in setAudioWithPermission, so onRequestPermissionsResult
     * can tell which sound type to set from the code alone.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone action.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: TRACK_INFO is the finished
     * info dialog, GETTING_TRACK_INFO the progress dialog shown while a lookup runs.
     */
    private static final int TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids handled in onContextItemSelected; for these, as for the ones below,
     * the menu item id carries the playlist position of the track.
     */
    private static final int PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_NOW = 14;
    private static final int LISTEN_HERE = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int RESTART = 18;
    private static final int DELETE = 19;

    /**
     * Group ids added by onCreateItemContextMenu. They share numeric values with the REQUEST_*
     * codes, but the two sets are never compared with each other.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO_CONTEXT = 6;

    /**
     * True when the track resources need expanding by the playlist manager; then the playlist is
     * loaded from, saved to and refreshed through the manager. Kept across recreation through the
     * saved state.
     */
    private boolean playlistExpandable;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    private static boolean firstRun = true;

    private Playlist playlist;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The three receivers below are registered in onStart and unregistered and nulled in onStop,
     * so a null field means that receiver is not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the activity is being recreated with retained state and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Both colors are recomputed by applyToolbarColors from the toolbar swatch or theme, so these
     * initial values only hold until onCreate finishes.
     */
    private int activeColor = 0xdfffffff;   // color of the player controls and texts
    private int inactiveColor = 0xdfffffff; // color of the shuffle and repeat indicators

    // audio service
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or the unbind in onStop;
     * serviceBindRequested keeps onStart and playTrackAt from issuing a second bind while one is
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set when track 0 should start once both the playlist and the service are available; consumed
     * by onServiceConnected or refreshList, whichever finds both present first.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, -1 when none; like
     * pendingAutoPlay it is consumed by onServiceConnected or refreshList and takes priority over
     * pendingAutoPlay.
     */
    private int autoPlayIndex = -1;
    /**
     * True when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found. Saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needsRefresh; // true if a refresh option should be shown
    /**
     * Null until the options menu is created, and whenever the refresh item was removed because
     * needsRefresh is false.
     */
    private MenuItem refreshItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirror of the text last given to setStatusText, kept even if the title view is missing, so
     * it can be compared with the no_track string and saved across recreation.
     */
    private String statusText;

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * On connect the binder's service reference is stored and the cache service is given this
     * screen's file names through setCurrentFile and preload; on disconnect the bound flag and
     * cacheBinding are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio515868_cache.dat");
        }
        @Override public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    private CacheBinding cacheBinding;

    // layout
    private boolean ringtoneMenuOn = true;
    private boolean notificationMenuOn = true;
    private boolean alarmMenuOn = true;
    private boolean shareMenuOn = true;
    private boolean shareActionOn = true;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Each tick of the blink timer flips the current-time label between visible and invisible, so
     * the time flashes while playback is paused. The timer is started on the Paused state and
     * stopped by stopBlinking, which also leaves the label visible.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkOn)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;

                currentTimeView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });
    
    /**
     * Created with the activity, so it posts to the main thread; background lookup callbacks use
     * it to touch dialogs and views safely.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cancelled and dropped in onStop so a background cache scan does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheTask;

    // track info
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int scrollY;
    /**
     * Root of the inflated track-info layout, created once in onCreateDialog and refilled by
     * onPrepareDialog.
     */
    private View infoView;
    boolean trackInfoShowing;
    /**
     * Track whose info lookup is in progress; non-null means the progress dialog is active, and it
     * is saved as a Parcelable so a rotated activity knows a lookup was running.
     */
    AudioItem infoItem;
    TrackInfoTask infoTask;
    /**
     * URL whose live-stream metadata lookup should be skipped; when it equals a stream's URI, the
     * info dialog opens with empty server info instead of starting an HTTP task. Volatile, so
     * writes from any thread are seen by isNewHtml.
     */
    volatile String lastBadHtml;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through a reference; once stored, every other method
            // can drive the service directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();

            // If the service is already paused on this playlist, the time label starts blinking
            // now, because no Paused broadcast will arrive for a state that began before binding.
            if (audioService != null && isPlaylistInService()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunner != null)
                        blinkRunner.start();
                }
            }

            // synchronise playlist and the playlist in the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Supplying our playlist here does not start playback: setPlayWhenReady(false)
                // keeps the service idle until the user or an auto-play request asks for a track.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // the service doesn't have a playlist or has an empty one - supply ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                } else {
                    // the service has a non-empty playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // it's our playlist, update with the service's copy
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play runs only after the playlist sync above, so playTrackAt hands the
                // service the synchronised playlist; both flags are cleared so it happens once.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Redrawn now because the service could not be consulted as a fallback for the modes
            // before it was bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * True only when the service exists and holds a playlist that isSamePlaylist matches with
     * ours; nearly every UI update below is gated on it so state from another screen's playlist is
     * never shown here.
     */
    private boolean isPlaylistInService() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Reset play/pause buttons in the media player UI
    private void updatePlayPauseButtons(boolean active) {
        // The play button shows unless playback is active on our playlist; for example,
        // active=true while the service plays another screen's playlist still shows the play
        // button.
        boolean paused = !active || !isPlaylistInService();

        // The buttons are looked up lazily because this can run before the music controls stub is
        // inflated or after the views were dropped.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (paused)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (paused)
                pauseButton.setVisibility(View.GONE);
            else
                pauseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the service's local broadcasts registered in onStart and maps them onto the player
     * controls; every broadcast is ignored unless the service is playing our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlaylistInService())
                return;

            if ("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.STATE");
                intent.getIntExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant, because valueOf
                // throws for any other value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing resets the seek bar and time to the start and shows the pause
                    // button before any position broadcasts arrive.
                    case Preparing:
                        if (audioService != null)
                            setStatusText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Stopped clears the status line, except when it already shows no_track, so
                    // that message survives a stop.
                    case Stopped:
                        {
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                                setStatusText("");
                        }
                        break;
                    // Paused shows the play button and starts the blink timer; the next Playing or
                    // Preparing state stops it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null)
                            blinkRunner.start();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the per-track play indicator
                // follows the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null)
                    return;

                // Positions use the same units as the seek bar maximum, which updateControls sets
                // from the service duration, so the progress and the formatted label stay
                // consistent.
                int position = intent.getIntExtra("com.mivorio.dev377547.app795739.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));

            } else if ("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text arriving while stopped is
                // blanked unless the line currently shows no_track, mirroring the Stopped branch
                // above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setStatusText(text);

            } else if ("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED".equals(action)) {
                if (audioService == null)
                    return;
            } else if ("com.mivorio.dev377547.app795739.broadcast.ERROR".equals(action)) {
                // Error text replaces the status line only when the broadcast carries a message.
                String message = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.ERROR_MESSAGE");
                if (message != null)
                    setStatusText(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev377547.app795739.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from the playlist manager service: a loaded or expanded playlist replaces
     * ours, a missing saved playlist triggers expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev377547.app795739.Audio515868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistInService ends true when the service exists and either has no playlist
                // or one matching ours; for example, a service with a null playlist counts as ours
                // so the new playlist is handed over below.
                boolean playlistInService = false;
                if (audioService != null) {
                    // see if the service's playlist matches ours
                    playlistInService = true;

                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSamePlaylist(playlist))
                            playlistInService = false;
                    }
                }

                // remember these until we've switched playlists
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes the playlist it loaded through a static holder rather than
                // in the broadcast.
                Playlist newPlaylist = Audio515868_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving goes back through the manager, which also republishes this playlist
                    // as its current one.
                    savePlaylist();

                    // When the service was on our playlist (or had none), it is given the new
                    // instance and restarted from index 0 as its start index.
                    if (playlistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes duration, seek bar and position now that the playlist object
                    // changed.
                    updateControls();   // update duration, seek bar, current position
                    
                    if (audioService != null && isPlaylistInService()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null)
                                blinkRunner.start();
                        }
                    }

                } else {
                    // With no published playlist nothing is replaced and the current state stays
                    // as it was.
                    return;
                }

            } else if ("com.mivorio.dev377547.app795739.Audio515868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was found, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev377547.app795739.Audio515868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement steps as for PLAYLIST_LOADED, except that the playlist is not
                // saved here, because expandPlaylist already asks the manager to save after
                // expanding, and the spinner is stopped at the end whether or not a playlist was
                // published.
                boolean playlistInService = false;
                if (audioService != null) {
                    // see if the service's playlist matches ours
                    playlistInService = true;

                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSamePlaylist(playlist))
                            playlistInService = false;
                    }
                }

                // remember these until we've switched playlists
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio515868_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefresh();

            } else if ("com.mivorio.dev377547.app795739.Audio515868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev377547.app795739.Audio515868.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant when present; only
                // ERROR_EXPANDING has a reaction, stopping the spinner started by expandPlaylist.
                String statusString = intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // hands a newly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; when the service has no playlist yet,
        // the new one is handed over directly with no index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetState();

                // if we're the common source of their playlists, the track index will be right
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // only a playlist with the same contents is replaced
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // try to find the old current item in new list
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is kept if it still points at the item the service is
                    // playing; for example, index 3 whose item is the current item stays 3.
                    // Otherwise the current item is searched in the new list, first by item
                    // equality and then by URI, giving -1 if it is absent or there is no current
                    // item.
                    if (index == -1 ||
                        !AudioItem.same(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copies the service's playback state onto the new playlist so saved state and row
                // drawing match what the service is doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the share text for one track: the title with any of artist, album and year in
     * parentheses, separated by commas. For example, title "T" with artist "A" and year "Y" gives
     * "T (A, Y)"; with only a title it is just "T". Without a title the URI is used instead, and
     * for shareable links the URI is appended after a space. The result is always wrapped in the
     * listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {

        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                            if (hasYear)
                                nowPlaying += ", " + year;
                        } else if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                if (item.isShareableLink()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }

            } else {
                if (item.uri != null && item.uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }
    
    /** check permissions and set audio if permitted. If not permitted, show permission dialog. **/
    private void setAudioWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale is due, the explanation dialog decides: OK
            // requests the permission with the stored code, while Cancel, the back key or any
            // other button clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String confirm = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                    confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio515868.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );

                return;
            }

            // Requested directly without a rationale; the answer arrives in
            // onRequestPermissionsResult under the same request code.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

        } else {
            // we have the permission, go ahead and save the audio
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Validates the track and hands the work to SetRingtoneService, passing the item, the
     * playlist's asset folder and the RingtoneManager type; the service reports back by broadcast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {

        // External storage must be mounted; the refusal message names the sound type through
        // getRingtoneLabel, which accepts only the three RingtoneManager types used here.
        if (!isStorageMounted()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // get item to set as ringtone
        AudioItem item = null;

        // Reads the field once into a local so the checks and the folder lookup below all use the
        // same playlist object.
        Playlist playlist2 = playlist;
        if (playlist2 != null) {
            // An out-of-range index leaves item null, which ends in the could-not-get-item message
            // below.
            if (playlist2.isValidIndex(trackIndex))
                item = playlist2.getItem(trackIndex);
        } else {
            Toast.makeText(
                this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item != null) {
            // Live streams have no file to install and are refused with a message naming the sound
            // type.
            if (! item.type.isLiveStream()) {
                // A phone ringtone is refused on devices without telephony, while notification and
                // alarm sounds are still allowed there.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_FOLDER", playlist2.folder);
                intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                String message = getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(
                this,
                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Points the list at the current playlist, restores the saved scroll position, then performs a
     * pending auto-play if the service is available. Without a list view nothing happens at all.
     */
    private void refreshList() {

        if (playlistView == null)
            return;

        // The adapter is created once and later only given the new playlist, so its listeners and
        // row layout are set up a single time.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515868));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // restore last shown item from preferences
        restoreScrollPosition();

        // Auto play
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playlistInService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only starts when it would not interrupt something: the service must be
                // stopped, or paused on a different playlist. For example, with the service
                // already playing our playlist, autoPlayIndex is consumed without playing.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistInService))
                    playTrackAt(autoPlayIndex);

                autoPlayIndex = -1;

            } else if (pendingAutoPlay) {
                boolean playlistInService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistInService))
                    playTrackAt(0);
            } else {
                // With neither auto-play flag set nothing was pending, so there is nothing to
                // clear.
                return;
            }
            pendingAutoPlay = false;
        }

    }

    /** Scroll the list to the position saved in the preferences. **/
    private void restoreScrollPosition() {
        // Activity-private preferences, separate from getPrefs; the listIndex key is written by
        // saveListState and defaults to the top of the list.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstIndex);
        }
    }

    /**
     * Named preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys, kept apart from the
     * per-activity preferences used for list state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev377547.app795739.AudioActivity", MODE_PRIVATE);
    }

    // Update seek bar, times, title and play/pause buttons from the service state
    private void updateControls() {

        // Looked up on every call because onStop drops the cached seek bar; without it no control
        // is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // The controls are live only while the service plays our playlist; otherwise the else
        // branch resets everything to the no-track state.
        if (audioService != null && isPlaylistInService()) {
            seekBar.setEnabled(true);

            if (audioService.hasCurrentTrack()) {

                // The seek bar maximum equals the track duration, so progress values from the
                // service and from user drags share the same units.
                seekBar.setMax(audioService.getDuration());

                // The status line is only overwritten when it is missing or still shows no_track,
                // so an error or now-playing text already shown is kept; playTrackAt drops
                // titleView to force this rewrite.
                if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    setStatusText(audioService.getNowPlayingText());

                int position = audioService.getCurrentPosition();

                // A position of -1 means the service has none yet, so the bar and label show the
                // start instead.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();

                String totalTimeString;
                if (duration != -1)
                    totalTimeString = TimeFormatter.format(duration);
                else
                    totalTimeString = "0:00";

                setTotalTime(totalTimeString);

                // Starts the one-second polling loop in seekUpdater, which reposts itself only
                // while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }

            // The listener is installed again on every call, replacing the previous one on the
            // same seek bar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Only user drags count; a seek is sent only when the service is on our
                    // playlist, but the time label follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlaylistInService())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }

            });

            // Button state follows the service's playing flag; updatePlayPauseButtons re-checks
            // that the playlist is ours.
            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();

            // Rows are redrawn so no track still shows as playing after the service switched away.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

    }

    private boolean canWriteSettings() {
        // Before Android 6.0 no runtime grant is needed to modify system settings, so the check
        // always passes there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                ||
                Settings.System.canWrite(this);
    }

    /**
     * Stores the pending action, then explains and offers the system write-settings screen;
     * onActivityResult picks the action up again if access was granted.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page for this app only; it must
                            // match the application's package name.
                            intent.setData(Uri.parse("package:com.mivorio.dev377547.app795739"));
                            // The result comes back to onActivityResult under
                            // REQUEST_WRITE_SETTINGS_PERMISSION.
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;

                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as telephony present; only an explicit
        // PHONE_TYPE_NONE counts as no phone.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        int color;

        if (shuffleButton != null) {
            // SHUFFLE keeps whatever drawable the button already has and uses the active color;
            // SEQUENTIAL and any other value reset the drawable and use the inactive color.
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        int color;

        if (repeat != null) {
            // ONE_TRACK and ALL_TRACKS use the active color with the repeat-one and repeat icons;
            // OFF uses the plain repeat icon in the inactive color.
            switch (repeatMode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                    color = activeColor;
                    break;

                case OFF:
                default:
                    repeat.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;

                    repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }

            // Applied last, so this tint is what every case ends with.
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showConfirmDialog(String confirm,
                           DialogInterface.OnClickListener listener,
                           DialogInterface.OnCancelListener cancelListener) {

        // The same listener serves both buttons; it tells them apart by the `which` argument.
        // Cancelling the dialog goes to the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(confirm)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();

    }

    private static boolean isStorageMounted() {
        // True only when external storage is mounted read-write; read-only storage does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Moves the playlist's current index first, so the list shows the chosen row even if playback
     * cannot start. Playback starts only when the adapter has an item at that index and the
     * service object exists.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service is given our playlist but told not to play when ready; the explicit play
            // intent carrying the track index is what starts the chosen track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayWhenReady(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", index);

            startService(intent);
            // Dropping the cached title view makes updateControls rewrite the status line for the
            // new track.
            titleView = null;

            // If not bound, the same intent is used to bind; updateControls then runs from
            // onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }

    }

    /**
     * Polls the service once a second for the position while playing; each run reposts itself only
     * if the service still plays, so the loop ends by itself on pause or stop and is restarted by
     * updateControls.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // n.b. the updates stop when playback is stopped or paused
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * The time and title setters look their views up lazily and skip silently when the view is not
     * in the layout.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setStatusText(String text) {
        // Stored before the view lookup so the text survives recreation and comparisons even when
        // no title view exists.
        statusText = text;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; other positions go straight to playTrackAt.
        if (position < 0)
            return;

        playTrackAt(position);

        String eventName = getEventName();
        String activityType = getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int s_swatchLightMutedColor, int s_swatchMutedTextColor) {
        // -1 means the palette produced no light muted color, so the controls keep their current
        // background.
        if (s_swatchLightMutedColor != -1) {
            toolbarColor = s_swatchLightMutedColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(s_swatchMutedTextColor);
    }

    private void applyToolbarColors(int s_swatchMutedTextColor) {
        // -1 means no swatch text color: the text color of the toolbar theme is used instead, if
        // the theme defines one, and otherwise activeColor keeps its previous value.
        if (s_swatchMutedTextColor == -1) { // n.b. reusing this variable as the color to apply
            int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0)
                activeColor = s_swatchMutedTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarStyle));
        } else {
            activeColor = s_swatchMutedTextColor;
        }

        // The inactive color defaults to the active one and is only dimmed when a toolbar theme
        // exists to derive it from.
        inactiveColor = activeColor;

        int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, toolbarStyle), activeColor);
        }

        // Play, pause, previous, next and both time labels get the active color, while the shuffle
        // and repeat indicators get the inactive color until their update methods repaint them.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515868_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads REPEAT_MODE from getPrefs, defaulting to OFF when the key is absent; a stored name
     * that is not a RepeatMode constant makes valueOf throw. Null is returned only when no
     * preferences object is available.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        return repeatMode;
    }

    /**
     * Same pattern for PLAYLIST_MODE, defaulting to SEQUENTIAL; null only when no preferences
     * object is available.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        return shuffleMode;
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are fallbacks used only
     * when loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same fallback order as getRepeatMode: preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Maps a RingtoneManager type to its display label; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int ringtoneType) {

        int resid;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resid);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // The menu is built only for a valid position; each item's group says what to do and its
        // item id is the track position, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            // The track-info entry needs an actual item; without one the menu falls back to a
            // generic header.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (ringtoneMenuOn && hasTelephony())
                menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuOn)
                menu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuOn)
                menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuOn)
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    private void expandPlaylist() {
        // Uses the application context so the manager service is not tied to this activity
        // instance.
        Intent intent = new Intent("com.mivorio.dev377547.app795739.Audio515868.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515868_PlaylistManager.class);

        // A skeleton playlist with this screen's id, source, modes and owner class is published
        // before the service starts, so the manager expands into it; the id matches the one used
        // for the directly built playlist in onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio515868/playlist_12";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio515868_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager receives resource ids rather than values and reads the track files, titles,
        // descriptions and types itself; SAVE_AFTER_EXPANDING makes it write the result to the
        // same JSON file that LOAD reads.
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515868_track_files);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515868_track_titles);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515868_track_descriptions);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515868_track_types);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515868_playlist.json");
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
        // stopRefresh.
        startRefresh();
    }

    private void saveListState() {

        if (layoutManager != null) {
            // -1 means no row is fully visible, such as an empty list, and is stored as 0 so
            // restoreScrollPosition scrolls to the top.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1)
                firstIndex = 0;

            // save state of the playlist view in preferences
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        // playerState and currentTrack are only written when a playlist exists;
                        // commit writes synchronously so the values are on disk before the
                        // activity pauses.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored so a blank toast never appears.
        if (message == null || message.length() <= 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets up the content view and toolbar first, so the views looked up below
        // exist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio515868_activity_title);

        // media player layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View vinflated = stub.inflate();
            if (vinflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every player button, including both indicators, routes to onClick on this activity.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The list view is required: this and later code use it without a null check.
        playlistView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppInfo.getAppNameResId(this);

        // true while track info is shown or being fetched
        boolean trackInfoShowing = false;

        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = trackInfoShowing;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null)
                trackInfoShowing = true;

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring through setStatusText puts the saved text back into the title view as well
            // as the field.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        // set by intent
        Intent startingIntent = getIntent();
        // Intent extras are read only on first creation, so a rotation does not trigger auto-play
        // again.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // figure out whether to load the playlist or expand it
        if (Audio515868_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio515868_track_types,
                        R.array.Audio515868_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Audio515868_PlaylistManager.isExpanding(this))
                startRefresh();
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio515868_track_types,
                    R.array.Audio515868_track_files);

            if (playlistExpandable) {
                // load it, maximum age of 24 hours
                needsRefresh = true;
                // A saved playlist up to 24 hours old is accepted, 24*3600*1000 = 86,400,000 ms;
                // while track info was showing or being fetched the maximum age is 0 instead.
                long ttl = !this.trackInfoShowing && !trackInfoShowing ? 24*3600*1000 : 0;
                refreshPlaylist(ttl);
            } else {
                // it's automatic one so just create it here

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio515868/playlist_12";
                expander = expander.fromResources(this,
                    R.array.Audio515868_track_files,
                    R.array.Audio515868_track_titles,
                    R.array.Audio515868_track_descriptions,
                    R.array.Audio515868_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ads
        AdManager.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // track screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Theme-derived colors are applied until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColors(-1);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu m_options) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, m_options);

        // Sharing is shown as an always-visible toolbar action with its own icon, or removed
        // entirely when disabled.
        if (shareActionOn) {
            MenuItem shareMenu = m_options.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            m_options.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts now that the item is known.
        if (needsRefresh) {
            refreshItem = m_options.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefresh();
        } else {
            refreshItem = null;
            m_options.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, m_options, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry matching the current mode on every menu opening, so it
                // reflects changes made with the indicator buttons.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Local copy so every branch sees the same service reference even if the field changes.
        AudioService audioService = this.audioService;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.share:
                String nowPlaying = "";

                // Share text comes from the service's now-playing text when it has a track,
                // skipping the no_track placeholder, with a shareable link appended after a space;
                // otherwise it is built from our playlist's current item.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareableLink()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";

                        nowPlaying += item2.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }

                // Empty share text falls back to "listening to" the app's name.
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                return true;

            // audio options

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat options report handled only when a playlist exists; without one they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;

            // The stop command goes to the service as a started intent so it reaches the service
            // through its normal command path.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                return true;

            case R.id.refresh:
                // save current position, track, state and visible range
                saveListState();

                expandPlaylist();

                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();

                return true;

            default:
                break;
        }

        boolean ret = super.onOptionsItemSelected(item);
        return ret;
    }

    private void startRefresh() {
        // If the menu item is not there yet the request is remembered in refreshSpinning, and
        // onCreateOptionsMenu starts the spinner later.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefresh() {
        // Clears the spinning action view and any pending start request.
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);

        refreshSpinning = false;
    }

    private void savePlaylist() {
        // The manager saves whatever playlist it holds as current, so ours is published just
        // before the SAVE request is started.
        Intent intent = new Intent("com.mivorio.dev377547.app795739.Audio515868.PlaylistManager.action.SAVE", null, this, Audio515868_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515868_playlist.json");
        Audio515868_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON file if it is no older than the given age; the
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void refreshPlaylist(long ttlMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev377547.app795739.Audio515868.PlaylistManager.action.LOAD", null, this, Audio515868_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515868_playlist.json");
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS", ttlMilliseconds);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the system settings screen the pending action resumes only if write
        // access is now granted and both pending values are set; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    setAudioWithPermission(pendingRequestCode, pendingRingtoneType);
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code tells which sound type was waiting; the stored track index names the
        // track. A refusal simply skips the call.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every result, including codes passed to the base class, so a stale action can
        // never fire later.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        // Play gives the service our playlist and starts it at the playlist's current index, or 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // With our playlist in the service, previous and next are service commands; otherwise
            // only the local current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlaylistInService()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistInService()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and confirms with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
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
    public boolean onContextItemSelected(MenuItem item) {

        String eventName;
        String activityName;

        int itemId = item.getItemId();

        // An item id of -1 carries no track position, so the menu item is not one of ours.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Storing the item before showDialog matters: onPrepareDialog reads infoItem to decide
            // which lookup to start.
            case TRACK_INFO_CONTEXT:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        infoItem = item2;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                break;

            case RINGTONE:
                if (ringtoneMenuOn) {
                    // Each sound action needs write-settings access first and external storage
                    // access second; if settings access is missing the request is parked and
                    // resumed from onActivityResult.
                    if (canWriteSettings()) {
                        setAudioWithPermission(REQUEST_RINGTONE, itemId);
                    } else {
                        requestSettingsPermission(REQUEST_RINGTONE, itemId);
                    }
                }

                break;

            case NOTIFICATION:
                if (notificationMenuOn) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestSettingsPermission(REQUEST_NOTIFICATION, itemId);
                    }
                }

                break;

            case ALARM:
                if (alarmMenuOn) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(REQUEST_ALARM, itemId);
                    } else {
                        requestSettingsPermission(REQUEST_ALARM, itemId);
                    }
                }

                break;

            case SHARE:
                if (shareMenuOn) {

                    Intent shareIntent = null;

                    // Share text is built for the chosen track, not the playing one, and falls
                    // back to the app name when empty.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String nowPlaying = describeNowPlaying(track);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }

                break;

            case PLAY:

                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    // Only downloadable tracks that are not live streams can be fetched first and
                    // played afterwards.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep each PendingIntent
                        // distinct, because PendingIntents with the same request code and an
                        // equivalent intent would be reused instead of created.
                        int requestCode = IdGenerator.next();
                        int flags = 0;
                        final Playlist playlist2 = playlist;
                        String trackName = track.title;

                        // The play intent carries the track index, playlist id, the manager's
                        // action prefix and the title, plus a nested pending load intent for the
                        // saved playlist file, so the service can play the track when it is fired
                        // later without this activity.
                        Intent activityIntent = new Intent("com.mivorio.dev377547.app795739.audio.action.PLAY", null, this, AudioService.class);
                        activityIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", itemId);
                        activityIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);

                        if (playlist2 != null) {
                            activityIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_ID", playlist2.id);
                        }
                        activityIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_MANAGER_PREFIX", Audio515868_PlaylistManager.getActionPrefix());

                        if (trackName != null && !trackName.isEmpty())
                            activityIntent.putExtra("com.mivorio.dev377547.app795739.extra.TITLE", trackName);

                        Intent loadIntent = Audio515868_PlaylistManager.createLoadIntent(this, "Audio515868_playlist.json");

                        activityIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, flags));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, activityIntent, flags);
                        if (pendingIntent != null) {
                            // A bound cache service gets a direct download call with the play
                            // PendingIntent; otherwise the download is requested by a started
                            // intent with AUTOPLAY set and the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            eventName = getEventName();
                            activityName = getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case PLAY_NOW:
            case LISTEN_HERE:

                playTrackAt(itemId);

                eventName = getEventName();
                activityName = getActivityTitleForAnalytics();

                break;

            case PAUSE:

                // Pause and stop apply only when the service holds our playlist and the chosen row
                // is its current track; other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case STOP:

                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case RESTART:

                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // For the current track, playback seeks to the start and the stored progress
                    // is reset; for any other track only the stored progress is reset, which needs
                    // a bound cache service. Rows are redrawn only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;

            case DOWNLOAD:

                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Quiet download through the bound cache service, or a started download
                        // intent with AUTOPLAY false when it is not bound.
                        if (cacheService != null) {
                            cacheService.downloadQuietly(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            case CANCEL_DOWNLOAD:

                // Cancelling needs the bound cache service; without it the selection is ignored.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }

                break;

            case DELETE:

                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // Deletion goes through the bound cache service when present, otherwise
                        // through a started DELETE intent to the same service.
                        if (cacheService != null) {
                            cacheService.deleteItem(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed, even when a check inside it
        // skipped the action.
        return true;
    }

    @Override
    public void onDestroy() {

        // The running info task is cancelled so it does not report into a destroyed activity; the
        // service reference is dropped with it.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        infoItem = null;
        audioService = null;

        super.onDestroy();
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // update our playlist, service's copy of our playlist, buttons

        Playlist playlist2 = playlist;
        if (playlist2 != null) {
            // Our playlist is reshuffled each time shuffle is turned on; turning it off only
            // changes the mode flag.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        playlist2 = null;
        if (audioService != null)
            playlist2 = audioService.getPlaylist();

        if (playlist2 != null) {
            playlist2.shuffleMode = shuffleMode;
            // The service's playlist is shuffled separately only when it is a different object, so
            // the same instance is never shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist == null || !playlist2.isSameInstance(playlist))
                    playlist2.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // The mode is persisted under PLAYLIST_MODE, which getShuffleMode reads before any
                // playlist or service value.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // update the service's copy of our playlist, our playlist, buttons
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Persisted under REPEAT_MODE, which getRepeatMode reads first.
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void stopBlinking() {
        if (blinkRunner != null) {
            // Skipped when the label was never looked up; otherwise the timer stops and the label
            // is forced visible, so it cannot be left hidden mid-blink.
            if (currentTimeView != null) {
                blinkRunner.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so a preference change made elsewhere is picked up.
        playMode = PodcastPreferences.getPlayerType(this);

        // make sure the service is running and bound
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.mivorio.dev377547.app795739.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Local broadcasts only reach receivers registered here, so each receiver is created and
        // registered once per start with the full set of actions it handles.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev377547.app795739.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev377547.app795739.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev377547.app795739.Audio515868.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev377547.app795739.Audio515868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev377547.app795739.Audio515868.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev377547.app795739.Audio515868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev377547.app795739.Audio515868.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Called immediately so the controls show the right state even before the service
        // connects.
        updateControls();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Saving on every pause keeps the scroll position and current track ready for
        // restoreScrollPosition on the next creation.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A lookup in progress is saved as its item, which onCreate uses to treat track info as
        // showing.
        if (infoItem != null)
            outState.putParcelable("GettingTrackInfo", infoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // The scroll offset is captured only while the info dialog is up, since only then does its
        // scroll view reflect what the user sees.
        if (trackInfoShowing && infoView != null) {
            View scroll = infoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                scrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {

        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding, which would write it anyway.
        if (playlistExpandable && !Audio515868_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both binding flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and the refresh spinner
        // is stopped with them.
        titleView = null;
        seekBar = null;
        stopRefresh();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status expands again, a
        // SAVED one reloads if the saved file is older than 24 hours, 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.resetAds();

            PlaylistStatus status = Audio515868_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload it if it is older than 24 hours
                refreshPlaylist(24*3600*1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // The info dialog is refilled on every showing; each section's heading, divider and text
        // are hidden together when its field is empty, and a missing title shows the
        // track_has_no_title text.
        if (id == TRACK_INFO) {

            if (trackInfoShowing && infoView != null) {
                String title = null;
                TextView tv; View v;

                tv = (TextView) infoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (infoTitle != null && infoTitle.length() > 0)
                        title = infoTitle;
                    else
                        title = getString(R.string.track_has_no_title);

                    tv.setText(title);
                }

                v = infoView.findViewById(R.id.artist_heading);
                View v2 = infoView.findViewById(R.id.artist_line);
                tv = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(infoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = infoView.findViewById(R.id.album_heading);
                v2 = infoView.findViewById(R.id.album_line);
                tv = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(infoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                v = infoView.findViewById(R.id.year_heading);
                v2 = infoView.findViewById(R.id.year_line);
                tv = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(infoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // info from the stream server
                v = infoView.findViewById(R.id.shoutcast_heading);
                v2 = infoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(infoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                v = infoView.findViewById(R.id.description_heading);
                v2 = infoView.findViewById(R.id.description_line);
                tv = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);

                    if (tv != null) {
                        tv.setText(infoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Scrolling is posted so it runs after the dialog has laid out the
                            // text; scrolling earlier would have nothing to scroll.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO) {
            // Starts the lookup that matches the track: server metadata over HTTP for live
            // streams, a file-descriptor read for assets, and a stream read for everything else.
            // Each task reports back through a callback that ends in showTrackInfo.
            final AudioItem item = infoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URL matches lastBadHtml skips the HTTP lookup and shows the
                    // dialog with empty server info straight away.
                    if (isNewHtml(item.uri)) {
                        infoItem = item;

                        HttpMetadataTask task = new HttpMetadataTask(new Audio515868MetadataCallback(this, item));
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    infoItem = item;

                    Audio515868InfoCallback manager = new Audio515868InfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(manager);
                        infoTask = task;

                        try {
                            // asset audio items may be in a subfolder of the assets
                            String relativePath = item.uri;

                            // Assets may live under the playlist's folder; for example folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3", while a null or empty
                            // folder opens "a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;

                            String path = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + relativePath : relativePath;

                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;

                            if (handler != null)
                                handler.post(new Audio515868TrackInfoFallback(this, item));
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(manager);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // nothing to show, close the progress dialog and say so
                if (handler != null)
                    handler.post(new Audio515868ErrorToast(this));
            }
        }
    }

    private boolean isNewHtml(String url) {
        // True when the URL is non-null and differs from the last one recorded as bad.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The layout is inflated once and kept in infoView, so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                Dialog dialog = builder.setCancelable(true).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // Both closing the dialog and cancelling it clear the showing
                                // flag, so a rotation afterwards does not reopen it.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();

                return dialog;

            case GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            Audio515868.this.removeDialog(GETTING_TRACK_INFO);
                        }
                    }

                });

                return progressDialog;

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    void showTrackInfo(AudioItem item, ShoutcastInfo info) {

        // Clearing these first marks the lookup as finished before the UI work is posted.
        infoTask = null;
        infoItem = null;

        if (handler == null) return;

        // The dialog work is posted to the main thread because this may be called from a
        // background callback.
        handler.post(new Runnable() {
            @Override
            public void run() {

                removeDialog(GETTING_TRACK_INFO);

                final String newline = System.getProperty("line.separator");

                final String infoTitle;
                String infoAlbum = "";
                String infoArtist = "";
                String infoYear = "";
                String infoShoutcast = "";

                // The empty info object is compared by reference; real server info adds the
                // current song title two line breaks under the track title and builds status,
                // listener, peak, maximum and bitrate lines.
                if (info != null && info != ShoutcastInfo.empty()) {

                    if (info.getSongTitle().length() > 0) {
                        infoTitle = item.title + newline + newline + info.getSongTitle();
                    } else {
                        infoTitle = item.title;
                    }

                    infoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newline;

                    infoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + newline;

                    infoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            newline;

                    infoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) +
                            newline;

                    infoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);

                } else {
                    infoTitle = item.title;
                }

                // Stored in the fields that onPrepareDialog reads and onSaveInstanceState saves;
                // the scroll offset starts at the top for a new track.
                Audio515868.this.infoTitle = infoTitle;
                Audio515868.this.infoArtist = infoArtist;
                Audio515868.this.infoAlbum = infoAlbum;
                Audio515868.this.infoYear = infoYear;
                Audio515868.this.infoShoutcast = infoShoutcast;
                Audio515868.this.infoDescription = item.description;

                Audio515868.this.scrollY = 0;
                trackInfoShowing = true;
                showDialog(Audio515868.TRACK_INFO);

                isNewHtml(item.uri);
            }

        });

    }

    /** The lookup has ended: drop the running task. */
    void clearShoutcastInfo() {
        infoTask = null;
    }

    /**
     * Only resets the saved scroll offset, so the next info dialog opens at the top.
     */
    void ensureTrackInfoDialog() {
        scrollY = 0;
    }

    /** The lookup has ended: drop the pending item. */
    void disableMediaButton() {
        infoItem = null;
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist track with the
     * files on disk and with what the audio service is doing, and redraws the list if anything
     * changed. The activity field must be set before execution, because every step reads through
     * it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio515868 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean foundChange = false;
            // Works only with a playlist and a bound cache service; otherwise it reports no
            // change.
            if (activity.playlist != null && activity.cacheService != null) {
                // update the cache states of the playlist's tracks

                boolean downloadingToCache = CacheSettings.isCacheEnabled();
                boolean isCleanupEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistInService =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, an empty item stands in for the
                    // current track so no track here matches it.
                    AudioItem currentTrack = playlistInService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();

                    foundChange = false;

                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled())
                            break;

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String downloadUri = track.uri;
                            boolean isCurrentTrack = track.matches(currentTrack);

                            if (activity.cacheService.containsItem(downloadUri)) {
                                CacheItem item = activity.cacheService.getItem(downloadUri);
                                // A track marked cached whose file is missing loses its cached
                                // flag.
                                if (item.cached) {
                                    // if the file is missing, update the cache item

                                    boolean fileExists = downloadingToCache && activity.cacheService != null &&
                                                             item.fileName != null && item.fileName.length() > 0 &&
                                                             new File(activity.cacheService.getFilePath(item.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(downloadUri, false);
                                        foundChange = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // if the file is missing, update the cache item

                                    boolean fileExists = downloadingToCache && activity.cacheService != null &&
                                                             item.fileName != null && item.fileName.length() > 0 &&
                                                             new File(activity.cacheService.getFilePath(item.fileName)).exists();
                                    if (fileExists)
                                        activity.cacheService.setItemFlag(downloadUri, true);
                                    else
                                        activity.cacheService.setItemStatus(downloadUri, CacheItem.CacheState.NONE);

                                    foundChange = true;
                                }

                                CacheItem.CacheState cacheState = item.state;

                                // Queued tracks are fetched quietly when automatic downloading is
                                // on, but only if they are downloadable and not live streams.
                                if (isCleanupEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                        activity.cacheService.downloadQuietly(track.uri);

                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                          cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistInService || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(downloadUri, CacheItem.CacheState.STOPPED);
                                        foundChange = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and left unchanged when stopped.
                            if (playlistInService && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState itemState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        itemState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        itemState = CacheItem.CacheState.PLAYING;
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    service = activity.cacheService;
                                    itemState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                service.setItemStatus(downloadUri, itemState);
                                foundChange = true;
                            }
                        }
                    }

                } else { // no audio service yet
                    int playlistSize = activity.playlist.size();

                    foundChange = false;

                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled())
                            break;

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String downloadUri = track.uri;
                            if (activity.cacheService.containsItem(downloadUri)) {
                                CacheItem item = activity.cacheService.getItem(downloadUri);
                                if (item.cached) {
                                    // if the file is missing, update the cache item

                                    boolean fileExists = downloadingToCache && activity.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(item.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(downloadUri, false);
                                        foundChange = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // if the file is missing, update the cache item

                                    boolean fileExists = downloadingToCache && activity.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(item.fileName)).exists();
                                    if (fileExists)
                                        activity.cacheService.setItemFlag(downloadUri, true);
                                    else
                                        activity.cacheService.setItemStatus(downloadUri, CacheItem.CacheState.NONE);

                                    foundChange = true;
                                }
                            }
                        }
                    }

                }

            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return foundChange;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The result is always a Boolean from doInBackground; the list is redrawn on the main
            // thread only when the pass changed something and was not cancelled.
            Boolean foundChange = (Boolean) o;

            if (!isCancelled() && foundChange && activity.playlistView != null) {
                final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
