/*
 * Shows one screen of audio tracks in a RecyclerView with play, pause, seek, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService. A separate
 * playlist manager service loads, expands and saves the track list; this activity sends it intents
 * and listens for its local broadcasts. onCreate either builds the list from resource arrays or
 * asks the manager for it, onStart binds the player and registers the receivers, and onStop saves
 * the list, unbinds and unregisters. The `playlist` field, the `audioService` reference and
 * `statusText` are shared by the receivers, the click handlers and the UI refreshers, and stored
 * shuffle and repeat preferences win over either playlist's own modes. Context menu actions lead
 * into a permission flow for setting sounds, a share intent, a track info lookup that feeds two
 * managed dialogs, and cache service downloads.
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
import android.os.Parcelable;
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
 * Audio player activity. Displays a list of tracks, which can be expanded from a feed or from items in assets,
 * with the ability to play them and set them as ringtones.
 */
public class Audio515874 extends MivorioActivity implements
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        View.OnClickListener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
     * dialog, the refresh spinner flags and the title line survive recreation; each key must be
     * used with the same value type on both sides.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * File name handed to the playlist manager for load, save and expand, and to createLoadIntent
     * on the download-and-play path, so every path reads and writes the same stored list.
     */
    private static final String PLAYLIST_KEY = "Audio515874_playlist.json";
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending ringtone request.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private boolean retainingInstance;

    /**
     * Set true only by showTrackInfo and cleared by the dialog's OK and cancel handlers;
     * onPrepareDialog fills the info views only while it is true, and it is saved so a rotated
     * activity knows the dialog was up.
     */
    boolean showingTrackInfo; // for screen rotates
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it, and the share
     * texts pass it to AppInfo.getAppName.
     */
    int appInfoKey = -1;
    /**
     * Vertical scroll of the info dialog's description; read from the live view in
     * onSaveInstanceState, restored by a posted scrollTo in onPrepareDialog, and reset to 0
     * whenever new track info arrives.
     */
    int infoScrollY;
    private View infoView;
    /**
     * Text shown in the track info dialog; showTrackInfo fills them, the bundle carries them
     * across recreation, and an empty or null value hides that section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Hold a ringtone request while a permission dialog or the settings screen is open; -1 in
     * either means nothing is pending, and every exit of the flow resets both.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by cacheConnection; while cacheService is null, the cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private CacheBinding cacheBinding;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Mirrors the text last passed to setTrackTitle, even when no view existed then; receivers and
     * refreshPlayerUi compare it with the no_track string to decide whether to replace the title.
     */
    private String statusText;

    private TextView titleView, currentTimeView, totalTimeView;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The list this screen shows; it may be the same object the service plays (adopted in
     * onServiceConnected) or a separate copy, which is why isSamePlaylist and isSameInstance are
     * checked throughout.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady records that the refresh spinner was requested before the options
     * menu existed, so onCreateOptionsMenu can show it; needRefreshAction decides whether the
     * refresh item stays in the menu at all.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * True when the track resources need expansion by the playlist manager; it chooses
     * load-or-build in onCreate, gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * One Toast is reused so a new shuffle or repeat message replaces the text already showing
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * The lookup started in onPrepareDialog; cancelled from the progress dialog or onDestroy, and
     * cleared when showTrackInfo or clearInfoRequest runs.
     */
    TrackInfoTask infoTask;
    /**
     * Both colors are overwritten in applyToolbarColors before any indicator uses them; shuffle
     * and repeat indicators switch between them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private AudioService audioService;
    /**
     * playerBound is true from onServiceConnected until onStop unbinds; bindPending marks a bind
     * already requested so onStart and playTrack do not issue a second one.
     */
    private boolean playerBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate both the context menu entries that are added and the handling of the
     * matching selections.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private SeekBar seekBar;
    /**
     * Declared volatile, so a value stored on another thread is seen by isNewHtml on the UI
     * thread; it is also carried through the bundle.
     */
    volatile String lastBadHtml;

    /**
     * Flipped on every blink tick, so the current time view alternates between invisible and
     * visible.
     */
    private boolean blinkOn = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it by
     * the info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the start intent's AutoPlayTrack extra, -1 for none; it is consumed once,
     * by whichever of onServiceConnected or refreshList first sees both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;
    AudioItem trackInfoItem;
    /**
     * Asks for index 0 to be played under the same one-shot rule as autoPlayTrack; onCreate sets
     * it false.
     */
    private boolean autoPlayFirst;

    /**
     * Cancelled and dropped in onStop so a reconciliation pass does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * PLAYLIST_MODE_KEY and REPEAT_MODE_KEY live in the named preferences file from getPrefs;
     * LIST_INDEX_KEY, STATE_KEY and CURRENT_TRACK_KEY live in the activity's own getPreferences
     * file.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    final static String STATE_KEY = "playerState";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Dialog ids.
     */
    public static class Dialogs {
        /**
         * Ids passed to showDialog and removeDialog, and matched in onCreateDialog and
         * onPrepareDialog.
         */
        static final int TRACK_DESCRIPTION = 2;
        static final int GETTING_TRACK_INFO = 3;
    }

    /**
     * Permission request codes.
     */
    public static final class PermissionRequest {
        /**
         * Each value is the request code given to requestPermissions and also the
         * pendingRequestType; onRequestPermissionsResult and setRingtoneWithPermission switch on
         * them to pick the RingtoneManager type.
         */
        static final int SET_RINGTONE = 1;
        static final int SET_NOTIFICATION_SOUND = 2;
        static final int SET_ALARM_SOUND = 3;
    }

    /**
     * Service connection to the audio service in order to bind to it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder; serviceReference.get() can yield null,
            // so every later use checks audioService first.
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            // The flag is set before refreshPlayerUi so a nested playTrack or refresh sees the
            // player as bound and does not bind again.
            playerBound = true;

            // refresh UI
            refreshPlayerUi();

            // sync up blink state
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // if playlists match, use the service's copy, else hand ours to the service
            if (playlist != null && audioService != null) {
                // Three cases: the service has no tracks, so it takes ours; it holds the same
                // playlist, so we adopt its copy so the current index and state match what is
                // playing; or it holds another non-empty list, which is left playing and our copy
                // is kept.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // no playlist or list is empty, use new playlist
                    audioService.setPlaylist(playlist);
                    // startIndex 0 with setPlayWhenReady(false) hands the list over without
                    // starting playback on its own.
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // After this line both the screen and the service share one object, so later
                    // index moves are seen by both.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);

                    // Update list UI.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // play track if set
                if (autoPlayTrack >= 0) {
                    // Runs here when refreshList ran before the service connected; both flags are
                    // cleared so refreshList will not start the track a second time.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst){
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // update shuffle status
            updateShuffleIndicator(getShuffleMode());
            // reflect current repeat status
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag changes; the audioService reference is left as it is.
            playerBound = false;
        }
    };


    /**
     * Service connection to AudioCache service in order to bind to it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;
            // Once bound, the cache service is pointed at its current data file and told to
            // preload this screen's cache file; both names are fixed strings.
            cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio515874_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping cacheBinding here pairs with cacheService losing its role; the cache
            // actions then go through startService intents.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Blink timer for the current time view
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Runs on each BlinkTimer tick while the player is paused; blinkOn starts false, so
            // the first tick hides the time and the next shows it. stopTitleBlink ends the cycle
            // and forces the view visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Timer to update progress
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            // Returns without rescheduling when the service or seek bar is gone, so the loop ends
            // by itself after onStop nulls seekBar.
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            int position = audioService.getCurrentPosition();
            // A position of -1 means the service has none to report, so the text falls back to
            // "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            // Reschedules itself every 1000 ms only while playing; once playback stops the loop
            // ends, and refreshPlayerUi posts it again on the next Playing broadcast.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Cache service receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Audio service receiver class.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast from the player arrives here; only those for this screen's playlist
            // are acted on.
            String action = intent.getAction();

            // Without this check, playback started from another screen would change this screen's
            // title, buttons and seek bar.
            if (!isPlayingThisPlaylist())
                return;

            // The state extra must hold the name of an AudioService.PlaybackState constant;
            // valueOf throws on anything else.
            if ("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.STATE");
                intent.getIntExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: show the new title, switch to the pause button, stop any
                    // paused-state blink and zero the bar for the track about to start.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }
                        // and set play button as playing
                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        // and zero out timer
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // seekBar may have been nulled by onStop, so it is looked up again; the title
                    // is blanked unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing: refreshPlayerUi sets the bar's maximum and restarts the one-second
                    // progress loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused: the blink timer makes the current time flash until the next
                    // Preparing, Stopped or Playing broadcast stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their playing indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached; the extra defaults to
                // 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev377547.app795739.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track label; a real text is blanked when
                // the service is stopped and the title is not already that label.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // a stopped player keeps an empty title
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev377547.app795739.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a broadcast without a message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Ringtone set results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev377547.app795739.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Playlist manager receiver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies from the playlist manager; each branch re-reads the manager's current
            // playlist rather than anything in the intent.
            String action = intent.getAction();

            // Whether the service is playing our list must be decided before `playlist` is
            // replaced; a service with no playlist counts as a match.
            if ("com.mivorio.dev377547.app795739.Audio515874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // first check if we are currently playing a matching playlist
                boolean currentPlaylistMatches = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The current modes are captured first and put back on the loaded list, so the
                // loaded file's stored modes do not override the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // request a copy of the playlist
                Playlist temp = Audio515874_PlaylistManager.getCurrentPlaylist();
                // No copy from the manager leaves the screen and service untouched.
                if (temp == null)
                    return;

                playlist = temp;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // syncServicePlaylist keeps the service's current track position on the new list
                // before the rows are rebuilt around it.
                syncServicePlaylist(playlist);
                refreshList();
                updateRepeatIndicator(getRepeatMode());
                updateShuffleIndicator(getShuffleMode());

                // Publishes the loaded list back to the manager and asks it to write the file, so
                // the stored copy carries the modes just applied.
                savePlaylistFile();

                // now update playlist if we have one and it matches current
                if (currentPlaylistMatches) {
                    // On a match the service is given the new list again with startIndex 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }

                // After the swap the title, bar and buttons are recomputed, since
                // isPlayingThisPlaylist may now give a different answer.
                refreshPlayerUi();

                // sync up blink state
                if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                    blinkTimer.start();
                }
            } else if ("com.mivorio.dev377547.app795739.Audio515874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the tracks are expanded from resources; the manager
                // answers later with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev377547.app795739.Audio515874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // first check if we are currently playing a matching playlist
                boolean currentPlaylistMatches = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Same handling as a loaded list, without the save, since expandPlaylist already
                // asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // request a copy of the playlist
                Playlist temp = Audio515874_PlaylistManager.getCurrentPlaylist();
                // The spinner is hidden below even when the manager has no playlist, so a failed
                // expansion does not leave it spinning.
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateRepeatIndicator(getRepeatMode());
                    updateShuffleIndicator(getShuffleMode());

                    if (currentPlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // remove the refresh action
                hideRefreshItem();
            } else if ("com.mivorio.dev377547.app795739.Audio515874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.mivorio.dev377547.app795739.Audio515874.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, hiding the refresh spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    /**
     * Show toast if message not null or empty.
     * @param message message to display
     */
    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message == null || message.length() == 0)
            return;
        // Created lazily with empty text and reused; later calls only change the text and show it
        // again.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast == null)
            return;

        toast.setText(message);
        toast.show();
    }

    /**
     * Get ringtone type name.
     */
    private String getRingtoneTypeName(int ringtoneType)  {
        // Maps the three RingtoneManager types to their labels; any other value throws
        // IllegalArgumentException, and setAsRingtone only passes those three.
        int resource;
        String string;

        switch(ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        string = getString(resource);

        return string;
    }

    /**
     * Check whether the passed address differs from the last bad html address.
     */
    private boolean isNewHtml(String html) {
        // True when the address is non-null and differs from lastBadHtml; while lastBadHtml is
        // null, any non-null address counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Update current track title to the passed string value.
     */
    private void setTrackTitle(String title) {
        // statusText is stored even if no view is found, so later comparisons with no_track see
        // the intended title.
        statusText = title;

        // The view is looked up lazily because onStop and playTrack set titleView to null.
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTimeText(CharSequence current) {
        // Looked up on demand, since the controls are inflated from a stub in onCreate.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(current);
    }

    private void setTotalTimeText(CharSequence total) {
        // Same lazy lookup as the current time view; refreshPlayerUi writes the duration here.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(total);
    }

    /**
     * Completion point of an info lookup: the task fields are cleared at once on the calling
     * thread, and the dialog work is posted to the handler so views are touched only on the UI
     * thread. For a live stream, a non-empty song title gives, for example, item title "Station"
     * and song "News" as "Station", a blank line, then "News"; without usable stream info, only
     * the item title is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // task is done
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog instance, so the next
                    // GETTING_TRACK_INFO request builds it afresh in onCreateDialog.
                    removeDialog(Dialogs.GETTING_TRACK_INFO);

                    // store values
                    {
                        String newline = System.getProperty("line.separator");
                        // ShoutcastInfo.empty() is compared by reference, so only the shared empty
                        // instance is treated as having no stream data.
                        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + newline +
                                    newline + shoutcastInfo.getSongTitle() : audioItem.title;
                            // One line each for online status, current and unique listeners, peak,
                            // maximum and bitrate, joined with the platform line separator.
                            String shoutcastItems = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + newline +
                                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
                                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
                                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                            trackInfoShoutcast = shoutcastItems;
                        } else {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year are always blanked here, so onPrepareDialog hides
                        // those three sections for this dialog.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                    }
                    // All fields are stored before showDialog, because onPrepareDialog reads them
                    // to fill the views.
                    infoScrollY = 0;
                    Audio515874.this.showingTrackInfo = true;
                    // show dialog
                    showDialog(Dialogs.TRACK_DESCRIPTION);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The lookup has ended: drop the running task.
     */
    static void clearInfoRequest(Audio515874 activity) {
        // Same reset as the first line of showTrackInfo, for callers that end a lookup without
        // showing the dialog.
        activity.infoTask = null;
    }

    /**
     * The info dialog opens on new content, so its description starts at the top.
     */
    static void applyTrackInfo(Audio515874 activity) {
        // onPrepareDialog posts scrollTo(0, infoScrollY), so 0 opens the description at its top.
        activity.infoScrollY = 0;
    }

    /**
     * The lookup has ended: drop the pending item.
     */
    static void updateInfoState(Audio515874 activity) {
        // With the item cleared, onSaveInstanceState stores no pending lookup for a recreated
        // activity to resume.
        activity.trackInfoItem = null;
    }

    /**
     * Hand the new playlist to the audio service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens; when the service has no playlist the
        // new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetState();
                // When the service already holds this screen's own playlist object, only the
                // player state is copied; a different object is taken over only if it describes
                // the same playlist.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A different playlist stays with the service untouched, so another screen's
                    // playback is not replaced.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's own index is kept when its item still matches the current
                    // item; otherwise the current item is searched for in the new list by item,
                    // then by uri. Example: the service plays the item at index 3 that now sits at
                    // 5 in the new list, so indexOf gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copying the playback state lets the new list show the same playing or paused
                // status.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // startIndex 0 here matches every other place the service is given a list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Check whether a cached file exists for the passed path.
     */
    private boolean isCachedFileAvailable(String path) {
        // False without a bound cache service or with an empty path; otherwise a file existence
        // check on the path the service resolves, which is disk access and runs inside
        // CacheSyncTask.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Refresh list view.
     */
    private void refreshList() {
        // Called whenever `playlist` changes; without a RecyclerView there is nothing to show.
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls only hand it the new list, so the RecyclerView
        // keeps one adapter.
        if (recyclerView.getAdapter() == null) {
            // Create adapter for list items.
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio515874);
            recyclerView.setAdapter(adapter);
        } else {
            // Replacing only the list keeps the adapter's listeners and row layout.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // reset position if there is one
        restoreListPosition();

        // check for auto-start values
        if (playlist != null && audioService != null) {
            // && binds tighter than ||, so a track starts when the service is stopped, or paused
            // on another playlist; if it is playing anything, or paused on this list, it is left
            // alone, yet the request is still consumed.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // check to start player
                if (audioService.isStopped()
                        || audioService.isPaused() &&
                        !playingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // check to start player
                if (audioService.isStopped()
                        || audioService.isPaused() &&
                        !playingThisPlaylist) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Play the selected track in the music player asynchronously.
     *
     * @param position int index of the track in the playlist
     */
    private void playTrack(int position) {
        // The current index moves even when playback cannot start, so the list highlights the
        // chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // Playback starts only when the adapter has an item at the position and the service is
        // present.
        if ((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayWhenReady(false);

            // Start the service playing the selected track.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // The play intent goes through startService, so playback is not tied to this
            // activity's binding; the index extra tells the service which track to start.
            intent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so setTrackTitle looks the view up again.
            titleView = null;
            // Already bound: redraw now. Otherwise bind with the same intent; bindPending keeps
            // onStart from binding a second time.
            if (playerBound) {
                refreshPlayerUi();
            } else {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }


    /**
     * User clicked a track.
     */
    @Override
    public void onItemClick(int position) {
        // position can be -1 from clicking heading
        if (position < 0)
            return;

        // Clicks on any row, including the one already playing, restart that track through
        // playTrack.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Context menu for a track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Group ids are the action codes onContextItemSelected switches on and the item id carries
        // the track position, so both must stay in step with that switch.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        // A null item still gets a menu, under a generic header and without the track info entry.
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with telephony; setAsRingtone checks the same
        // rule again.
        if (showRingtoneMenu && isPhoneDevice())
            contextMenu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        if (showNotificationMenu)
            contextMenu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        if (showAlarmMenu)
            contextMenu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        if (showShareMenu)
            contextMenu.add(4, position, 0,
                    R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515874_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        // Reachability of the parent screen is decided by the shared static checker with the
        // "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player control clicks.
     */
    @Override
    public void onClick(View view) {
        // Dispatches by view id; onCreate registered this activity on every control button.
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts at its current index, or 0
            // without a list; nothing happens before the service is bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service gets the index through the intent extra, not through the playlist's
                // current index.
                intent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service plays this list it moves; otherwise only the local current index
            // moves and the rows redraw, with no effect on playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as previous: the service advances when playing this list, otherwise the
            // local list advances with reason MANUAL.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode turns shuffle on.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with its own toast.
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

    /**
     * Context menu handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; -1 means the selection is
        // not a track entry and goes to the superclass.
        int index = item.getItemId();

        // static item id, so selection canceled
        if (index == -1)
            return super.onContextItemSelected(item);

        // Each group is one action; groups 1 to 6 are added by onCreateItemContextMenu, and the
        // others are matched on the same index convention.
        switch (item.getGroupId()) {
            // Groups 1 to 3 share one flow: with system settings writable (always below API 23)
            // they go on to the storage permission step; otherwise the user is first sent to the
            // write-settings screen and onActivityResult resumes.
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(PermissionRequest.SET_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(PermissionRequest.SET_RINGTONE,
                                index);
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(PermissionRequest.SET_NOTIFICATION_SOUND,
                                index);
                    else
                        requestWriteSettingsPermission(PermissionRequest.SET_NOTIFICATION_SOUND,
                                index);
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(PermissionRequest.SET_ALARM_SOUND, index);
                    else
                        requestWriteSettingsPermission(PermissionRequest.SET_ALARM_SOUND, index);
                }
                break;
            case 4:
                // Share is skipped entirely when the share menu is turned off.
                if (!showShareMenu)
                    break;

                Intent intent;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The text comes from getNowPlayingText, which already wraps it in the
                        // listening_to format.
                        String listeningText = getNowPlayingText(audioItem);
                        if (listeningText.length() == 0)
                            listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoKey));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    intent = null;
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                    startActivity(intent);
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before showDialog, because onPrepareDialog starts the
                        // lookup from trackInfoItem.
                        Audio515874.this.trackInfoItem = audioItem;
                        showDialog(Dialogs.GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams can be downloaded and
                    // played.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so a
                        // later download does not reuse or overwrite an earlier pending intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev377547.app795739.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio515874_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev377547.app795739.extra.TITLE", title);
                        }
                        // The play intent carries a pending intent that reloads this screen's
                        // saved playlist file.
                        Intent loadIntent = Audio515874_PlaylistManager.createLoadIntent(this, PLAYLIST_KEY);
                        playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // A null pending intent means the service could not be reached and a toast
                        // is shown instead.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download runs with the pending
                            // intent as its completion action; otherwise the service is started
                            // with a DOWNLOAD intent carrying the same pending intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download without playing: an intent with AUTOPLAY false when unbound,
                        // otherwise downloadQuietly on the bound service.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadQuietly(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if (playlist != null && cacheService != null) {
                    // Cancelling needs the bound cache service; without it, the selection does
                    // nothing.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen track the same way a row click does.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service plays.
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // rewind to start
                if (audioService != null && playlist != null) {
                    // changed tracks whether the rows need redrawing after the rewind.
                    boolean changed = false;
                    // For the current track of the playing list: seek to 0 and reset its stored
                    // progress; for any other track only the stored progress is reset, which needs
                    // the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemKey(index), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deleting uses the bound service when present, otherwise a DELETE intent
                        // carrying the item's uri.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups return the superclass result; every handled group returns true,
                // even when nothing could be done.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Called when starting this activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first, since the controls and RecyclerView are looked up below.
        super.onCreate(savedInstanceState);

        // get a local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        setToolbarTitle(R.string.Audio515874_activity_title);

        // inflate player controls
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The player controls are inflated from a stub; a null result hides the stub.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout rather than taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View wasViewStubInflated = viewStub.inflate();
            if (wasViewStubInflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // This activity is the click listener for every control; onClick tells them apart by id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // load the list view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView must exist in the layout, since it is used without a null check; fixed
        // size tells it that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once, while the field still holds -1.
        if (appInfoKey == -1)
            appInfoKey = AppInfo.getAppNameResId(this);

        // track info shown or being fetched when the state was saved
        boolean usingSavedPlaylist = false;

        // init local data
        if (savedInstanceState != null) {
            // usingSavedPlaylist is true when track info was showing or still being fetched; it
            // makes the later load request pass 0 instead of a one-day age.
            usingSavedPlaylist = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = usingSavedPlaylist;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            // A restored pending item means a lookup was running; onPrepareDialog will use it when
            // the progress dialog is prepared again.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null)
                usingSavedPlaylist = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            // Restores the refresh spinner request and whether the list is expandable, for a menu
            // rebuilt after recreation.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent startIntent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so a rotation does not replay the track.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayFirst is always cleared here; only autoPlayTrack can come from the start intent.
        autoPlayFirst = false;

        // if we are currently loading or expanding, skip loading playlist
        if (!Audio515874_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is busy it is not asked again; its broadcast delivers the list
            // later.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio515874_track_types, R.array.Audio515874_track_files);

            if (playlistExpandable) {
                // enable refresh button
                needRefreshAction = true;

                // 86400000 is 24 hours in milliseconds, passed to the manager as the maximum age
                // of the saved list; 0 is passed when track info was showing or being fetched.
                loadPlaylist(!showingTrackInfo && !usingSavedPlaylist ? 86400000L : 0L);
            } else {
                // Non-expandable tracks are built here directly from the resource arrays, with the
                // same id string expandPlaylist uses.
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio515874/playlist_13";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.fromResources(
                        this, R.array.Audio515874_track_files,
                        R.array.Audio515874_track_titles, R.array.Audio515874_track_descriptions,
                        R.array.Audio515874_track_types);
                // The built list takes the current shuffle and repeat modes and names this class
                // as owner before refreshList shows it.
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable and refresh flags are recomputed; after recreation
            // they come from the bundle.
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(this, R.array.Audio515874_track_types,
                                R.array.Audio515874_track_files);
            // Shows the spinner, or marks it for onCreateOptionsMenu when the menu is not built
            // yet.
            if (Audio515874_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set the optional second level ad.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad layout is looked up by id; onDelayedAdLoad repeats this call.
        AdManager.showAds(this, adLayout);

        // The rotation at creation is kept in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // store current rotation
            lastRotation = display.getRotation();
        }

        // always set colors
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each managed dialog once; onPrepareDialog fills it every time it is shown.
        Dialog dialog;

        switch (id) {
            case Dialogs.TRACK_DESCRIPTION:
                // infoView is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later save does
                                // not reopen the dialog.
                                Audio515874.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio515874.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case Dialogs.GETTING_TRACK_INFO:
                // Indeterminate progress shown while the info lookup runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and discards the dialog; with no task
                        // running, cancel only closes it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(Dialogs.GETTING_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                break;
            default:
                // Any other id goes to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Called at start to set up options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated fresh each time the menu is created; items are then kept or removed by the
        // flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is allowed, share is shown as an always-visible action with its icon;
        // otherwise it is removed from the menu.
        if (Audio515874.this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the list can be refreshed; refreshItem is remembered
        // so the spinner can be attached later.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is attached now.
            if (startProgressWhenReady)
                showRefreshItem();
        } else {
            // Clearing refreshItem makes showRefreshItem only record the request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Ads are shown again once the delayed load completes.
        AdManager.showAds(this, adLayout);
    }

    /**
     * Called when destroying this activity.
     */
    @Override
    public void onDestroy() {
        // Stops a running lookup so its callback does not arrive for a destroyed screen; unbinding
        // is left to onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        // Drops the service reference so nothing reaches the player through this instance
        // afterwards.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not marked handled fall through to the superclass at the end.
        String statusMessage = "";

        int itemId = item.getItemId();

        boolean isItemHandled = false;

        switch (itemId) {
            // Go-to-current-track only shows a toast here.
            case R.id.goto_current_track:
                isItemHandled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Shuffle items set the mode without a toast.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items are applied only when there is a playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isItemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isItemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isItemHandled = true;
                }
                break;
            case R.id.share:
                // Share text comes from the service's current track when it has one, else from the
                // local list's current item, else a generic text with the app name.
                statusMessage = "";
                AudioItem audioItem;

                // The now-playing text is used unless it is empty or the no_track label.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track)))
                        statusMessage = getString(R.string.listening_to, nowPlayingText);

                    // add url if remote
                    audioItem = audioService.getCurrentItem();
                    // A shareable remote item adds its uri after a space.
                    if (audioItem != null && audioItem.isShareableLink()) {
                        if (statusMessage.length() > 0)
                            statusMessage += " ";
                        statusMessage += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // getNowPlayingText gives the local current item's text already wrapped in
                    // listening_to.
                    audioItem = playlist.getCurrentItem();
                    statusMessage = getNowPlayingText(audioItem);
                }
                if (statusMessage.length() == 0)
                    statusMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoKey));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusMessage);

                isItemHandled = true;
                startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshList after the expansion can
                // return to it.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                isItemHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                isItemHandled = true;
                break;
        }

        // true stops further handling; unhandled ids go to the superclass.
        if (isItemHandled)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Called on Activity move to background.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position, player state and current index on every pause.
        saveListPosition();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it during a configuration
        // change.
        retainingInstance = false;
    }

    /*
     * Called each time a dialog is shown; views are filled in here.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Runs every time a managed dialog is shown, so the views always reflect the current
        // fields.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case Dialogs.TRACK_DESCRIPTION:
                // Only filled while info is meant to be shown and the view exists.
                if (!showingTrackInfo || infoView == null)
                    break;

                // An empty title is replaced by the track_has_no_title text.
                TextView textView = (TextView)infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null &&
                            trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // artist text, hidden if none
                View artistHeading = infoView.findViewById(R.id.artist_heading);
                // Each section has a heading, a divider line and a text; all three become visible
                // when the field has text and GONE when it is null or empty.
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // same for album
                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // year text, hidden if none
                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // shoutcast text, hidden if none
                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // description text, hidden if none
                final View descriptionHeading = infoView.findViewById(R.id.description_heading);
                final View descriptionLine = infoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore scroll position
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        // The restored scroll position applies only to the description's scroll
                        // view.
                        if (scrollView != null) {
                            // must run on posted callback
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;
            case Dialogs.GETTING_TRACK_INFO:
                // Starts the lookup for the item stored by the context menu or restored from the
                // bundle.
                final AudioItem audioItem = trackInfoItem;
                // Without an item, the unable-to-get-info runnable is posted to the handler
                // instead.
                if (audioItem == null) {
                    if (handler != null)
                        handler.post(new Audio515874UnableToGetInfoRunnable(this));
                    break;
                }

                // Live streams get HTTP metadata only when their address differs from lastBadHtml;
                // otherwise the info is shown at once with empty stream data.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        HttpMetadataTask metadataTask = new HttpMetadataTask(new TrackMetadataCallback(this, audioItem));
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                    break;
                }

                // trackInfoItem stays set while the lookup runs, so a save in the meantime records
                // it.
                trackInfoItem = audioItem;
                InfoCallback infoListener = new Audio515874TrackInfoCallback(this, audioItem);

                // Assets are read through a file descriptor from the AssetManager; anything else
                // is looked up by its uri.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    infoTask = assetInfoTask;

                    // build path from folder and file
                    try {
                        String file = audioItem.uri;

                        // add folder if one has been set
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty folder is prefixed: folder "tracks" and uri "a.mp3" open
                        // "tracks/a.mp3".
                        if (folder != null && !"".equals(folder))
                            file = folder + "/" + file;

                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // When the asset cannot be opened the task fields are cleared and the info
                        // is shown through a posted runnable.
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                            handler.post(new Audio515874ShowTrackInfoRunnable(this, audioItem));
                    }
                } else {
                    // Non-asset items get a StreamInfoTask on their uri.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                    infoTask = streamInfoTask;

                    streamInfoTask.execute(new String[]{audioItem.uri});
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode each time the menu opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(subItemId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the
                // off entry.
                int subItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(subItemId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Restart from background. Reload or re-expand the playlist according to the playlist manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return; ads are reset first.
        if (playlistExpandable) {
            AdManager.resetAds();

            // EXPANDED leads to a fresh expansion and SAVED to a load with a one-day maximum age;
            // other statuses do nothing.
            PlaylistStatus status = Audio515874_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set during a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * State save. Keeps track info dialog state across rotates.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The superclass saves first, including managed dialog state.
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only while a lookup is running.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            // save current scroll position
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The scroll position is taken from the live view only while the dialog is
                // showing; otherwise no value is written and onCreate falls back to 0.
                infoScrollY = view.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        // The info texts are saved even when the dialog is closed, so a restored dialog has them.
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // The title text lets onCreate restore the title line before the service reconnects.
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Called on Activity start. Binds the audio service and registers the receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service player.
        if (!playerBound && !bindPending) {
            // Binds only once; bindPending stays set until onStop.
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev377547.app795739.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created when absent; onStop unregisters and nulls them, so they are
        // registered again on every start.
        if (audioServiceReceiver == null) {
            // Create player broadcast receiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // TRACK_CHANGED is in the filter as well, next to the actions AudioServiceReceiver
            // acts on.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev377547.app795739.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // The playlist manager receiver listens for load, not-loaded, saved, expanded and error
        // results.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev377547.app795739.Audio515874.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.Audio515874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.Audio515874.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.Audio515874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.Audio515874.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // update based on potential new state
        refreshPlayerUi();
    }

    /**
     * Called on Activity stop. Saves the playlist, unbinds the audio service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        // Runs after the superclass stop.
        super.onStop();

        // The list is saved only when expandable and not already being saved or expanded by the
        // manager.
        if (playlistExpandable && !Audio515874_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Kill existing async task
        if (cacheSyncTask != null) {
            // Cancelled so a reconciliation pass does not run on after stop.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind player
        if (playerBound) {
            // Clearing both flags lets the next onStart bind again.
            unbindService(playerConnection);
            playerBound = false;
            bindPending = false;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped; the setters look them up again.
        titleView = null;

        // With seekBar null, the progress loop stops at its next run.
        seekBar = null;

        // stop refresh action
        hideRefreshItem();
    }

    /**
     * Called when toolbar colors are available.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color was found, so only the text colors are applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // The inflated player controls take the toolbar background color.
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // The text color is passed on even when the background is -1.
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Update list position.
     */
    private void restoreListPosition() {
        // Reads the index stored by saveListPosition, 0 if none, and scrolls there.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            // Reset list position.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save list scroll position to be restored later.
     */
    private void saveListPosition() {
        // store current position
        if (layoutManager != null) {
            // NO_POSITION, returned when no item is fully visible, is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            firstVisibleItem = firstVisibleItem != RecyclerView.NO_POSITION ?
                    firstVisibleItem : 0;

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisibleItem);
                    if (playlist != null) {
                        // The playlist's player state name and current index are stored next to
                        // the scroll index.
                        editor.putString(STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Get preferences file.
     */
    private SharedPreferences getPrefs() {
        // Named preferences file holding the shuffle and repeat modes, separate from the
        // activity's own preferences.
        return getSharedPreferences("com.mivorio.dev377547.app795739.AudioActivity", 0);
    }

    /**
     * Get repeat mode, preferring stored value, then playlist, then service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns OFF when nothing is stored, so the playlist and service fallbacks
        // are reached only when getPrefs returns null.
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
     * Get shuffle mode, preferring stored value, then playlist, then service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the stored mode, then the playlist, then the service, then
        // SEQUENTIAL.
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
     * Determine if the service is using this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // False without a service or a playlist; otherwise isSamePlaylist against the service's
        // list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist());
    }

    /**
     * Show a confirmation dialog for a permission request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its `which` argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Entry point to ringtone setting. Requests the storage permission if missing, otherwise sets the sound.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {
        // The pending request is recorded first, so onRequestPermissionsResult knows which item to
        // set.
        pendingRequestType = type;
        pendingItemIndex = itemIndex;

        // Writing ringtone files needs external storage write permission.
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Without permission either a rationale dialog or a direct request is shown; the type is
        // the request code.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button goes on to the system request; the
                                // negative button and cancel clear the pending request.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio515874.this,
                                            new String[]{permission}, pendingRequestType);
                                } else {
                                    pendingRequestType = -1;
                                    pendingItemIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            // The result arrives in onRequestPermissionsResult under the same request code.
            ActivityCompat.requestPermissions(this, new String[] {permission}, type);
            return;
        }

        // With permission granted, each request type maps to its RingtoneManager type.
        switch (type) {
            case PermissionRequest.SET_RINGTONE:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PermissionRequest.SET_NOTIFICATION_SOUND:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PermissionRequest.SET_ALARM_SOUND:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after setting so a later result does not repeat it.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ask the ringtone service to set the track at the passed index as the passed ringtone type.
     */
    private void setAsRingtone(int itemIndex, int type) {
        // Checks in order: storage mounted, a playlist, a valid item, not a live stream, and
        // telephony for the ringtone type; each failure shows a toast and stops.
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Check that we have a playlist.
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected audio item.
        AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        // An invalid index gives null and the could-not-get-item toast.
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // check if stream
        if (audioItem.type.isLiveStream()) {
            // Live streams cannot be set as a sound.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // check for not phone and trying to set ringtone
        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService gets the item, the playlist folder for asset paths and the
        // RingtoneManager type.
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_ITEM", (Parcelable)audioItem);
        setRingtoneIntent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    /**
     * Show pause when playing this playlist, else show play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only when playing and the service plays this playlist;
        // otherwise play is shown.
        boolean playButtonState = false, pauseButtonState = false;

        if (isPlaying) {
            boolean isCurrentTrack = isPlayingThisPlaylist();
            if (isCurrentTrack) {
                playButtonState = false;
                pauseButtonState = true;
            }
        }

        // Exactly one of play and pause is visible after this method.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(pauseButtonState ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(pauseButtonState ? View.VISIBLE : View.GONE);
    }

    /**
     * Whether this device has telephony.
     */
    private boolean isPhoneDevice() {
        // A missing TelephonyManager counts as a phone device, so the ringtone option stays
        // available.
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        boolean isPhoneDevice = telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return isPhoneDevice;
    }

    /**
     * Shortcut check for storage.
     */
    private static boolean isStorageMounted() {
        // True only when external storage is mounted.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Whether system settings may be written.
     */
    private boolean canWriteSettings() {
        // Below API 23 no separate permission exists, so settings are always writable.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * The request is recorded so onActivityResult can resume it after the settings screen.
     */
    private void requestWriteSettingsPermission(final int requestType, final int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Opens the system write-settings screen for this package; the result
                            // comes back with SETTINGS_REQUEST_CODE.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev377547.app795739"));
                            startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                        } else {
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Returns from the write settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no useful result code, so permission is checked again.
        switch (requestCode) {
            case SETTINGS_REQUEST_CODE:
                // Still not writable clears the pending request.
                if (!canWriteSettings()) {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                    break;
                }
                // Re-enters the flow at the storage permission step with the stored type and
                // index.
                if (pendingRequestType != -1 && pendingItemIndex != -1)
                    setRingtoneWithPermission(pendingRequestType, pendingItemIndex);
                break;
        }
        // Always passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handle the storage permission request results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
        // An empty results array means the request was cancelled and nothing is set.
        switch (requestCode) {
            case PermissionRequest.SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the index stored by setRingtoneWithPermission.
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PermissionRequest.SET_NOTIFICATION_SOUND: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PermissionRequest.SET_ALARM_SOUND: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        // Cleared for every request code, including ones passed to the superclass.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Refresh player views.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up again on each refresh, since onStop nulls it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is missing or plays another list, everything resets to idle with
            // the no_track title.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // remove blinking
                stopTitleBlink();

                // update adapter views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            // From here the service plays this playlist.
            seekBar.setEnabled(true);
            // Without a current track only the bar is zeroed.
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no title view is cached, no title is set, or it
                // shows no_track, so an error or now-playing text already shown is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the one-second progress loop while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // reset to defaults
                seekBar.setProgress(0);
            }

            // A fresh listener is set on each refresh.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only for this playlist; the time text follows the
                    // drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String time = TimeFormatter.format(progress);
                        setCurrentTimeText(time);
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stop the blink timer and show the current time view again.
     */
    private void stopTitleBlink() {
        // Needs the cached time view; the view is made visible again after the timer stops.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Apply the toolbar text colors to the player controls.
     */
    private void applyToolbarColors(int textColor) {
        // set current colors
        if (textColor == -1) {
            // -1 means take the color from the toolbar theme; without that theme attribute,
            // activeColor keeps its value.
            int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeResourceId));
                this.activeColor = textColor;
            }
        } else {
            this.activeColor = textColor;
        }
        // Inactive starts as the active color and is derived from the theme when the attribute
        // exists.
        this.inactiveColor = this.activeColor;
        int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeResourceId), activeColor);
        }

        // Play, pause, previous, next, title and both times use the active color; shuffle and
        // repeat start with the inactive color.
        ImageView pauseButton = (ImageView)findViewById(R.id.play);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // title and time views
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        ImageView imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }

    /**
     * Update shuffle.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
            return;

        // Inactive color by default.
        int shuffleColor = inactiveColor;
        // SHUFFLE uses the active color with the current icon; SEQUENTIAL and any other mode reset
        // the icon and use the inactive color.
        switch (shuffleMode) {
            case SHUFFLE:
                shuffleColor = activeColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleColor = inactiveColor;
                break;
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleColor = inactiveColor;
                break;
        }
        shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Set the shuffle mode on both playlists, store it and tell the user.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local list is shuffled when shuffle turns on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service list gets the same mode, but is shuffled only when it is not the same object
        // as ours, so one list is not shuffled twice.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // re-shuffle only if different
                if (playlist == null || !servicePlaylist.isSameInstance(playlist))
                    servicePlaylist.shuffle();
            }
        }

        // always update indicator, if it exists
        updateShuffleIndicator(shuffleMode);

        // Stored in the named preferences, so getShuffleMode reads it first from then on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Get saved repeat mode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // valueOf throws if the stored string is not a RepeatMode constant name; OFF is used when
        // nothing is stored.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name()));

        return repeatMode;
    }

    /**
     * Get saved shuffle mode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        return shuffleMode;
    }

    /**
     * Update the repeat indicator image and color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView == null)
            return;

        int repeatColor = inactiveColor;
        // The default case falls through to OFF; ONE_TRACK gets the repeat-one icon; ALL_TRACKS
        // the plain repeat icon in the active color.
        switch (repeatMode) {
            default:
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatColor = inactiveColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatColor = activeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatColor = activeColor;
                break;
        }

        imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Set the repeat mode and tell user what the new mode is.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the local list, the indicator and the stored preference,
        // then a toast when a message is given.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // always update indicator, if it exists
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Get now playing text for passed audio item.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        // Title first, then album, artist and year in brackets: title "Song" with artist "Band"
        // gives "Song (Band)", and with album "Alb" too gives "Song (Alb, Band)".
        String nowPlayingText = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                nowPlayingText = audioItem.title;

                String album = audioItem.album, artist = audioItem.artist, year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0,
                        hasArtist = artist != null && artist.length() > 0,
                        hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";

                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // A shareable link adds the uri after a space.
                if (audioItem.isShareableLink()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0)
                nowPlayingText = audioItem.uri;
        }

        // Without a title the uri alone is used; the result is always wrapped in the listening_to
        // format.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Expansion is requested from the manager service with the resource array ids and the
        // playlist file name.
        Intent expandIntent = new Intent("com.mivorio.dev377547.app795739.Audio515874.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio515874_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio515874/playlist_13";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // An empty shell with the playlist id, the current modes and this class as owner becomes
        // the manager's current playlist before expansion.
        Audio515874_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio515874_track_files);
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio515874_track_titles);
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio515874_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio515874_track_types);
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", PLAYLIST_KEY);
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The manager saves after expanding and replies with PLAYLIST_EXPANDED or ERROR.
        startService(expandIntent);

        showRefreshItem();
    }

    private void showRefreshItem() {
        // With a menu item, the spinner action view is attached; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        // The action view is removed and any pending spinner request dropped.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void loadPlaylist(long maxAge) {
        // The manager loads the saved file no older than maxAge, replying with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent(
                "com.mivorio.dev377547.app795739.Audio515874.PlaylistManager.action.LOAD", null,
                this, Audio515874_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", PLAYLIST_KEY);
        loadIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylistFile() {
        // The list is published to the manager first; the save intent only names the file.
        Intent saveIntent = new Intent("com.mivorio.dev377547.app795739.Audio515874.PlaylistManager.action.SAVE", null,
                this, Audio515874_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", PLAYLIST_KEY);
        Audio515874_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Brings the cache states of the playlist's items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity field must be set before execute, since doInBackground reads everything
         * through it.
         */
        Audio515874 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the UI thread; it only reconciles when a playlist and a bound cache service
            // exist.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean saveEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a player, cache states also follow playback; without one, only the file
                // checks run.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is the empty item, so no
                    // row matches as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.matches(currentItem);
                        // Only items the cache service knows are checked against their files.
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A cached flag is cleared when caching is off or the file is gone: a
                            // cached item with caching disabled loses its flag.
                            if (cacheItem.cached) {
                                if (!(saveEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded item without the flag gets it when the file is
                                // present, otherwise its state returns to NONE.
                                if (saveEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // With auto-download on, queued downloadable non-live items start
                            // downloading quietly.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.downloadQuietly(audioItem.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrent)) {
                                // Rows still marked playing or streaming that are no longer
                                // current are marked STOPPED.
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item of the playing list takes the player's state; a stopped
                        // player leaves it unchanged.
                        if (playingThisPlaylist && isCurrent) {
                            CacheItem.CacheState playerStatus;
                            if (activity.audioService.isPlaying()) {
                                playerStatus = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                playerStatus = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setItemStatus(uri, playerStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player only the cached flag and the DOWNLOADED state are checked
                    // against the files.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A cached item with its file present and caching on needs no change.
                            if (cacheItem.cached) {
                                if (saveEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (saveEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Reports whether any item changed so onPostExecute knows to redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the rows only when not cancelled, something changed and the RecyclerView
            // still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
