/*
 * Drives a playlist screen that mirrors and controls a bound AudioService. The list comes either
 * straight from bundled resource arrays or, for expandable lists, from a playlist-manager service
 * that loads, expands and saves a JSON file and answers by local broadcast. Both paths end in
 * refreshPlaylistView, and the manager paths also pass through syncWithServicePlaylist, so this
 * screen's list and the service's list stay aligned. Track info is fetched through dialog 3, whose
 * preparation starts a background task; the result fills the trackInfo fields and shows dialog 2.
 * Ringtone, notification and alarm requests pass through a write-settings step and then a
 * storage-permission step, with the request parked in pendingPermissionRequest and
 * pendingTrackIndex.
 */
package com.mivorio.dev377547.app795739;

import android.Manifest;
import android.app.Dialog;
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
import android.text.format.DateUtils;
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

import java.io.IOException;

/**
 * Playlist screen for one audio section: binds to AudioService for playback, and listens for local
 * broadcasts from the service, the ringtone setter and the playlist manager. The UI only reflects
 * service state when the service holds the same tracks as this screen's playlist (see
 * isCurrentPlaylistPlaying).
 */
public class Audio515861 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity
     * with "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Stays -1 until onCreate resolves the app name resource. Both share paths fall back to
     * "listening to" with this app name when no item text could be built.
     */
    int appNameRes = -1;

    /**
     * Request code, 1 to 3, of a sound request waiting on a permission, or -1 when none is
     * waiting. It is always set and cleared together with pendingTrackIndex, which holds the
     * playlist position the request applies to. Neither is saved in the instance state.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Root view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset. It is null until dialog 2 has been created
     * once.
     */
    private View trackInfoView;
    /**
     * This screen's list. It can be replaced by the service's own instance in onServiceConnected,
     * or by the manager's loaded or expanded list. Identity checks against the service list, such
     * as isSameInstance, can therefore change result over time.
     */
    private Playlist playlist;
    /**
     * Read from the player-type preference on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean retainedForConfigChange;
    /**
     * True when the bundled track arrays allow expansion. It decides whether the manager service
     * loads, expands and saves the list, and whether onStop saves and onRestart reloads. It
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the playlist and the service exist. It is cleared as
     * soon as it is served or dropped.
     */
    private boolean autoPlayPending;
    /**
     * Set when refresh progress should be shown but the refresh menu item does not exist yet.
     * onCreateOptionsMenu then applies it.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists, and it
     * is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be up. The dialog's OK and cancel handlers clear it, and it
     * is saved so the dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's description. It is 0 for new content and the
     * saved offset after recreation. onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2. An empty or null field hides its section, except the title, which
     * shows a placeholder instead. All six are written to and read from the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read in onPrepareDialog,
     * and cleared when the lookup ends or is cancelled. It is saved as a parcelable, so an
     * interrupted lookup can restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so that cancelling dialog 3 can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose server-status request failed most recently. Dialog 3 skips the network request for
     * a URL equal to it and shows the info with an empty server status instead. It is volatile, so
     * a write from another thread is seen by the next read. It is kept across recreation.
     */
    volatile String lastFailedUrl;

    /**
     * Cached view lookups. Setting one to null forces findViewById again on next use, as onStop
     * and playTrack do for the title.
     */
    private TextView titleView;
    /**
     * Last text given to setTrackTitle. It is compared with the "no track" string to decide
     * whether a service title may replace it, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Looked up again in updatePlayerControls and nulled in onStop. While it is null, position
     * broadcasts and progress updates are ignored.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Translucent white until applyThemeColors picks the theme or swatch colour.
     */
    private int primaryIconColor = 0xDfffffff;
    /**
     * Shade used for shuffle and repeat when they are off; applyThemeColors derives it from
     * primaryIconColor.
     */
    private int accentIconColor = 0xDfffffff;
    /**
     * Null until the first connection completes, which is why nearly every use checks it.
     */
    private AudioService audioService;
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. bindRequested
     * covers the gap between a bindService call and its connection, and stops a second bind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches that gate both the context-menu entries and their handlers, and whether
     * share is shown as a toolbar action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * The visibility the blinker applies to the elapsed-time view on its next tick; it flips on
     * each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created without a looper argument while the activity is built, so posted runnables run on
     * the main thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once both
     * the playlist and the service exist, and is then reset to -1 so it acts only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it either seeds the service with this screen's
     * playlist, or adopts the service's playlist when it holds the same tracks, so the list shows
     * the live current index and state. Any auto-play request that arrived before binding is
     * served here.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's serviceReference. Later code still
            // checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs first so the controls reflect the service as soon as isCurrentPlaylistPlaying
            // can give a real answer.
            updatePlayerControls();
            // A paused track makes the elapsed time blink so the paused state is visible.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this screen's playlist without starting playback; a
                // service playing other tracks is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // nothing in the service yet, set it
                    audioService.setPlaylist(playlist);
                    // startIndex 0 and setPlayWhenReady(false) go with every hand-over of a list
                    // to the service, so a hand-over by itself never starts playback.
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // use the service's playlist
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    // The adapter must follow the swap, or the rows would keep drawing the
                    // replaced instance instead of the live one.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A specific track from the launching intent wins over a plain auto-play; both
                // flags are cleared so the request runs once.
                if (autoPlayTrack >= 0) {
                    // playTrack needs both the adapter and the service, and both exist here, so
                    // the intent's track starts right after binding.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed last, because getShuffleMode and getRepeatMode can fall back to
            // the service list only once it is connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared and audioService keeps its last reference. playTrack binds
            // again because serviceBound is now false.
            serviceBound = false;
        }
    };

    /**
     * Fills the track-info fields from the item and any server status, then swaps the progress
     * dialog (3) for the info dialog (2). The work is posted to the handler because it can be
     * called from a metadata task callback. Artist, album and year are always cleared here, so
     * only title, server status and description are shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Both are cleared before anything else, so a cancel of dialog 3 after this point finds no
        // task to cancel, and a state save no longer stores the item.
        trackInfoTask = null;
        pendingItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed dialog entirely, so it is not restored with
                    // the activity and the next showDialog(3) creates it afresh.
                    removeDialog(3);

                    String shoutcastInfo;
                    // Both null (lookup failed) and the shared empty instance mean no server
                    // status; the status section then stays hidden because its text is empty.
                    if (info == null || info == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    else {
                        // The platform line separator joins the title and the status lines below.
                        String crLf = System.getProperty("line.separator");

                        // The server name goes under the track title after a blank line, e.g.
                        // "Morning Show", blank line, "Station One".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + crLf + crLf + info.getSongTitle() : item.title;

                        // One fact per line: online state, current and unique listeners, peak,
                        // maximum and bitrate, with no separator after the last line.
                        StringBuilder sb = new StringBuilder();
                        // online is an int, and any non-zero value counts as online.
                        sb.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(crLf);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(crLf);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(crLf);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(crLf);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcastInfo = sb.toString();
                    }

                    trackInfoShoutcast = shoutcastInfo;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // New content always opens at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog runs onPrepareDialog, which reads the fields assigned above, so
                    // they must all be set before this call.
                    showDialog(2);
                    // The return value is unused.
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /** The lookup has ended: drop the running task. */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    /** The info dialog opens on new content, so its description starts at the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The lookup has ended: drop the pending item. */
    void refreshTrackInfoDisplay() {
        pendingItem = null;
    }

    /**
     * Builds the share text for an item. Example: title "Song", album "LP", year "1999", no
     * artist, gives "Song (LP, 1999)" wrapped in the listening_to string. The URL is appended when
     * the item asks for it. With no title the URL alone is used, and with neither the inner text
     * is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        // The inner text starts empty and is always passed through listening_to, even when it
        // stays empty.
        String nowPlayingText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            nowPlayingText = item.title;

            String album = item.album;
            boolean hasAlbum = album != null && album.length() > 0;
            String artist = item.artist;
            boolean hasArtist = artist != null && artist.length() > 0;
            String year = item.year;
            boolean hasYear = year != null && year.length() > 0;

            // The parenthesis is added only when at least one of album, artist and year is
            // non-empty, so there is never an empty "()".
            if (hasAlbum || hasArtist || hasYear) {
                nowPlayingText += " (";
                if (hasAlbum) {
                    nowPlayingText += album;
                    if (hasArtist) nowPlayingText += ", " + artist;
                    if (hasYear) nowPlayingText += ", " + year;
                }
                else if (hasArtist)
                {
                    nowPlayingText += artist;
                    if (hasYear) nowPlayingText += ", " + year;
                }
                else if (hasYear)
                {
                    nowPlayingText += year;
                }
                nowPlayingText += ")";
            }

            // The URI is appended only when the item reports a shareable link. Example: "Song (LP,
            // 1999)" becomes "Song (LP, 1999) <uri>".
            if (item.isShareableLink()) {
                String url = item.uri;
                if (nowPlayingText.length() > 0) nowPlayingText += " ";
                nowPlayingText += url;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0)
        {
            nowPlayingText = item.uri;
        }

        // The resulting string is the inner text placed into the listening_to format string.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Receives playback broadcasts from AudioService and mirrors them in the controls. Everything
     * is ignored while the service holds a different playlist, so another screen's playback never
     * drives this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // STATE_CHANGED carries the state name as a string extra. After the switch, every
            // state change rebinds all rows.
            if ("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.STATE");
                intent.getIntExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);

                // valueOf throws if the extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A new track is loading: the title comes from the service, the buttons show
                    // pause, and the position is reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // updatePlayerControls also starts the once-a-second progress updater, because
                    // the service now reports playing.
                    case Playing:
                        updatePlayerControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Only the buttons and the blinking change; the position and the title stay as
                    // they were.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again here in case a
                        // Stopped broadcast arrives before updatePlayerControls runs.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is cleared only when it shows something other than the "no
                        // track" text, so that text stays up after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Row highlighting depends on playback state, so every row is rebound.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts that arrive before updatePlayerControls has found the seek
                // bar, or after onStop, are dropped.
                if(seekBar != null)
                {
                    // The same value moves the bar and, once formatted, becomes the elapsed-time
                    // label.
                    int position = intent.getIntExtra("com.mivorio.dev377547.app795739.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows "no track". Text arriving after a stop is
                // blanked so a stopped track's title does not linger.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev377547.app795739.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title. Otherwise statusText no longer equals
                // "no track", so updatePlayerControls keeps the message while titleView stays
                // cached; onStop and playTrack drop that cache.
                String errorMessage = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's result broadcasts; both actions are currently received
     * without any effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev377547.app795739.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from the playlist manager service: load, failed load, save, expand and
     * errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The manager has read the saved JSON file. The new list is taken from the manager's
            // static slot, not from the intent.
            if ("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // are the same tracks active in the service?
                boolean sameTracks = true;
                // Computed before the playlist is replaced. sameTracks is true only when the
                // service exists and either has no playlist or holds the same tracks as the old
                // playlist.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameTracks = false;
                }

                // Modes are read before the swap so the loaded playlist keeps the user's stored
                // shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null slot leaves the list, the service and the controls exactly as they were.
                Playlist loadedPlaylist = Audio515861_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Called after the field is replaced, because syncWithServicePlaylist compares
                    // the service list with the field.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Publishes the list to the slot again and starts a SAVE, so the file records
                    // the modes applied above.
                    savePlaylist();
                    // sameTracks implies audioService was non-null when computed, so it is
                    // dereferenced directly here.
                    if (sameTracks) {
                        // reset the service list if it's the same tracks
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Reached only when a list was loaded; with a null slot the controls are not
                    // touched.
                    updatePlayerControls();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the list is rebuilt from the bundled arrays, and the
                // answer arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // are the same tracks active in the service?
                boolean sameTracks = true;
                // Same check as for PLAYLIST_LOADED, done before the playlist is replaced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameTracks = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // This follows the same swap as PLAYLIST_LOADED, with two differences. No save is
                // started here, because the expand request already set SAVE_AFTER_EXPANDING. The
                // player controls are not refreshed.
                Playlist loadedPlaylist = Audio515861_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // As for PLAYLIST_LOADED, true here also means audioService was non-null when
                    // it was checked.
                    if (sameTracks) {
                        // reset the service list if it's the same tracks
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the refresh progress started by expandPlaylist, whatever the outcome.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is optional; valueOf throws on a name that is not a PlaylistStatus.
                String statusName = intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING has an effect: it stops the refresh progress. Other
                    // statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch(status)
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
     * Moves the service's current position onto the new playlist and hands the new playlist to the
     * service. If the service is playing different tracks the method returns early, and the
     * service keeps its own list.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list, so the service keeps whatever it held.
        if(audioService != null && newPlaylist != null) {
            // A service with no list gets the new list with the new list's own index and state.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The shuffle seed is reset before any comparison or reordering.
                Playlist.resetState();
                // The comparison is against the field playlist; callers have already assigned
                // newPlaylist to it.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // Different tracks in the service mean playback of another list, which this
                    // method must not replace.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // lists may not be in same order, find index of current item and use it
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service index is used as is when its item is the service's current item.
                    // Otherwise the current item is searched in the new list, first as an item and
                    // then by URI. Example: a service index of -1 with the current item at
                    // position 2 of the new list gives 2.
                    if(newIndex == -1 || !AudioItem.same(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if(newIndex == -1) {
                                // find it by url instead
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1, from no current item or no match, leaves the new playlist's
                    // index unchanged.
                    if(newPlaylist.isValidIndex(newIndex)) {
                        // The index found here becomes current in the new list before the service
                        // receives it.
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The playback state is copied only when the service already had a playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // copy list to service
            audioService.setPlaylist(newPlaylist);
            // Every hand-over to the service resets startIndex to 0, here and in the other places
            // that set a list.
            audioService.startIndex = 0;
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot and then asks the manager
     * service to write it to the JSON file. The slot must be set before the service starts.
     */
    private void savePlaylist() {
        // The file name must match the one in startPlaylistLoad and expandPlaylist, so the same
        // JSON file is written and read.
        Intent intent = new Intent("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.action.SAVE", null, this, Audio515861_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515861_playlist.json");
        Audio515861_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, then serves a pending
     * auto-play. Auto-play runs only if the service is stopped, or is paused on other tracks; a
     * paused service on the same tracks is not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as row-click and context-menu listener.
        // Later calls only swap the list it shows.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515861));
        }
        else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }
        // The scroll position is restored on every refresh, including the first, from the
        // per-activity preferences that saveListScroll writes.
        restoreListScroll();

        // Without both the playlist and the service the pending requests are kept, so
        // onServiceConnected can serve them later.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                // Example: the service is paused on this same list and autoPlayTrack is 3. Nothing
                // plays, and the request is still reset below.
                boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrack(autoPlayTrack);
                }
                // Reset whether or not playback started, so one launch request acts only once.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrack(0);
                }
            }
            // Reset even when autoPlayTrack handled the request, so a plain auto-play never
            // follows a track request.
            autoPlayPending = false;
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE. It is separate from getPreferences, which holds the
     * list scroll and track state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev377547.app795739.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference takes priority, then the playlist, then the service, then OFF.
     * loadRepeatMode returns null only when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Example: preferences exist but have no REPEAT_MODE. The stored default then yields OFF,
        // and the playlist and service are not consulted.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The same priority order as getRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The stored name is read with OFF as the default for a missing key.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // The stored name must match a RepeatMode constant, or valueOf throws.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // The key "PLAYLIST_MODE" holds the shuffle mode and is shared with setShuffleMode.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Uses the per-activity preferences, unlike the mode settings, which use the named shared
     * file.
     */
    private void restoreListScroll() {
        // restore the list position
        SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
        if (savedValues != null) {
            // 0 when nothing has been saved yet, so a first visit shows the list from the top.
            int listIndex = savedValues.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's state and index.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            // Returns NO_POSITION when no row is fully on screen, for example with an empty list
            // or a single row taller than the view.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
            if (savedValues != null) {
                SharedPreferences.Editor edit = savedValues.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Finishes a ringtone, notification or alarm request once storage permission is granted. The
     * pending state is cleared in every case, including denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the first result is checked, since each request asks for the single storage
            // permission.
            case PERMISSION_REQUEST_ALARM_SOUND_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case PERMISSION_REQUEST_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            default: {
                // Unknown codes go to the superclass; the pending state below is cleared either
                // way.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returns from the system write-settings screen. If the permission is now granted, the request
     * saved before leaving continues with the storage-permission step. Otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                // The permission is read back from the system; resultCode is not consulted.
                if(canWriteSettings()) {
                    // Neither value is in the saved instance state. A recreated activity therefore
                    // finds both at -1 and continues nothing.
                    if(pendingPermissionRequest != -1
                            && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The superclass sees every result, including the write-settings result handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the expandable playlist unless the manager is already busy. It also unbinds from the
     * service and unregisters all receivers, so no broadcast reaches a stopped UI. The cached views
     * are dropped so they are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager reports a save or an expansion in progress; an expansion
        // started by expandPlaylist asks the manager to save when it ends.
        if (playlistExpandable && !Audio515861_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(serviceBound) {
            // Unbinding depends on serviceBound, which only onServiceConnected sets.
            unbindService(playServiceConnection);
            serviceBound = false;
            // bindRequested is cleared as well so onStart will bind again.
            bindRequested = false;
        }

        // broadcastManager is set in onCreate, so it exists whenever a receiver was registered.
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped here and looked up again on demand: the title by setTrackTitle, the seek bar by
        // updatePlayerControls. Until then, position broadcasts are ignored.
        titleView = null;
        seekBar = null;

        // Removes the spinner and clears the deferred flag. onRestart can show it again through
        // expandPlaylist.
        hideRefreshAction();
    }

    /**
     * After a restart the playlist is refreshed: a stored expanded list is expanded again, and a
     * saved one is reloaded if it is at most 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetAds();
            // readStatus reports the manager's last stored outcome. Any status other than EXPANDED
            // or SAVED leaves the list as it is.
            PlaylistStatus status = Audio515861_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * DateUtils.HOUR_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds to the service once per start; bindRequested prevents a second bind while the first is
     * still pending. The receivers are registered here and removed in onStop, so they live only
     * while visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a changed preference applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // After onStop both flags are false, so each start binds exactly once.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and a player type of 0. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent bindIntent = new Intent("com.mivorio.dev377547.app795739.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The receivers listen through LocalBroadcastManager, so only broadcasts sent through
            // it inside this app arrive.
            IntentFilter itemFilter = new IntentFilter("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED");
            itemFilter.addAction("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED");
            itemFilter.addAction("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED");
            itemFilter.addAction("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED");
            itemFilter.addAction("com.mivorio.dev377547.app795739.broadcast.ERROR");
            itemFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, itemFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter itemFilter = new IntentFilter("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET");
            itemFilter.addAction("com.mivorio.dev377547.app795739.SetRingtoneService.ERROR");
            itemFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver= new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, itemFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter itemFilter = new IntentFilter("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.broadcast.PLAYLIST_LOADED");
            itemFilter.addAction("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            itemFilter.addAction("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.broadcast.PLAYLIST_SAVED");
            itemFilter.addAction("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            itemFilter.addAction("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.broadcast.ERROR");
            itemFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, itemFilter);
            }
        }

        // Runs before the bind answers. With the seek bar present and audioService still null, as
        // on a first start, the controls show the disabled "no track" state until
        // onServiceConnected calls this again.
        updatePlayerControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and resets the retain flag.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause, so the list comes back at the same row after a restart or
        // recreation.
        saveListScroll();

        retainedForConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before a configuration change. onPause resets it.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending track-info lookup, the open info dialog and its scroll position, the
     * refresh-action state and the status line, so all survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate, so the names on both sides must stay
        // the same.
        super.onSaveInstanceState(outState);

        if(pendingItem != null) {
            // Written only when a lookup is pending; otherwise onCreate reads null and starts no
            // lookup.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is captured only while dialog 2 is up. Otherwise the key is absent and
        // onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset is read from the view at save time.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Lets a refresh started before recreation show its progress once the new menu exists.
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Carries the current title line, such as an error message, into the new instance.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515861_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the controls, restores saved state, then gets a playlist. If the manager is still
     * loading or expanding, it waits for its broadcasts. Otherwise it starts a load for an
     * expandable list, or builds the fixed list from resources right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio515861_activity_title);

        // The music-controls layout is inflated into the stub here. The play, pause and other
        // lookups below depend on its views.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 keeps the stub's inflated layout under its own ids instead of replacing them with
            // one id.
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            // A null inflation result hides the stub, so no empty controls area remains.
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields, while prev, next, shuffle and repeat are only wired
        // to this listener. updatePlayButtons looks up play and pause again if they are still
        // null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // recyclerView is used without null checks here and in several methods, so the layout must
        // contain this view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // sharing app name
        if (appNameRes == -1) {
            // Resolved once per instance, for the share fallback text.
            appNameRes = AppInfo.getAppNameResId(this);
        }

        // Set when the saved state shows an open info dialog or a pending lookup. It only changes
        // the max age of the playlist load below.
        boolean preparePendingItem = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog or a pending lookup means state is being restored. In that case
            // the playlist load below accepts any age, with max age 0.
            preparePendingItem |= showingTrackInfo;

            // A URL that failed before recreation still skips its server-status request.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // If dialog 3 is restored with the activity, its onPrepareDialog reads this item and
            // starts a new lookup.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            preparePendingItem |= (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shown at once. updatePlayerControls in onStart may replace it with "no track" while
            // this screen's list is not the one in the service.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so onCreateOptionsMenu can start the refresh progress on the new menu.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only without saved state, so recreating the activity does not replay the launch
        // request.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always starts false here; a play request from the launching intent is carried by
        // autoPlayTrack alone.
        autoPlayPending = false;

        // A load or expansion is already in flight. Its broadcast will deliver the playlist, so
        // none is built here.
        if (Audio515861_PlaylistManager.isLoadingOrExpanding(this)) {
            // After recreation, playlistExpandable and needRefreshAction already came from the
            // saved state, so only a fresh launch recomputes them.
            if (savedInstanceState == null) {
                // load the bundled playlist info, since the current state isn't known
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio515861_track_types, R.array.Audio515861_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the menu is not built yet, showRefreshAction defers the progress through
            // startProgressPending.
            if (Audio515861_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            // Decided again from the bundled type and file arrays whenever no manager work is
            // running.
            boolean expandableList = Playlist.isExpandable(this, R.array.Audio515861_track_types, R.array.Audio515861_track_files);
            playlistExpandable = expandableList;

            if (expandableList) {
                // An expandable list always keeps the refresh item in the options menu.
                needRefreshAction = true;
                // start loading the saved playlist
                long maxAge = 0;
                // Normally a saved playlist younger than 24 hours is reused.
                if (!showingTrackInfo && !preparePendingItem) {
                    maxAge = 24 * DateUtils.HOUR_IN_MILLIS;
                }
                startPlaylistLoad(maxAge);
            } else {
                // normal playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Built with the same id, source, modes and owner class that expandPlaylist uses.
                expander.id = "Audio515861/playlist_11";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio515861_track_files, R.array.Audio515861_track_titles, R.array.Audio515861_track_descriptions, R.array.Audio515861_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from getShuffleMode and getRepeatMode, so stored preferences win
                // over the list's defaults.
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                // The fixed list is shown at once, while the expandable path waits for a manager
                // broadcast before refreshPlaylistView runs.
                refreshPlaylistView();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme; onToolbarSwatchReady
        // may recolour later.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds a row's context menu. The group id selects the action and the item id carries the row
     * position; onContextItemSelected relies on this pairing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A position outside the list gives no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info, group 6, is offered only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Each flag hides its entry here and disables its handler in onContextItemSelected, so the
        // two places change together.
        if (ringtoneMenuEnabled) {
            // The ringtone entry is offered only on devices with telephony; a missing
            // TelephonyManager counts as telephony.
            if (isOnPhoneNetwork()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationMenuEnabled) {
            // The notification and alarm entries do not depend on telephony.
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu; an item id of -1 goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu.
        int id = item.getItemId();
        if (id != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Write-settings permission is needed first, then storage. Without it, the
                        // request is parked and the user is sent to system settings.
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_RINGTONE_PERMISSION, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE_PERMISSION, id);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND_PERMISSION, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND_PERMISSION, id);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_ALARM_SOUND_PERMISSION, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND_PERMISSION, id);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        String nowPlayingText = "";
                        int errorRes = 0;
                        // No playlist gives error_no_playlist, and a null item gives
                        // error_could_not_get_selected_item. In both cases a toast is shown and no
                        // share sheet opens.
                        if (this.playlist != null) {
                            AudioItem item1 = this.playlist.getItem(id);
                            if (item1 != null) {
                                nowPlayingText = buildNowPlayingText(item1);
                            } else {
                                errorRes = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorRes = R.string.error_no_playlist;
                        }

                        // Falls back to "listening to <app name>" when no item text could be
                        // built.
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(Audio515861.this, appNameRes));
                        }
                        // A share intent is built only when errorRes is still 0.
                        if (errorRes == 0) {
                            shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");

                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }

                        if (errorRes != 0) {
                            Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if(playlist != null) {
                        // This local shadows the field, so the assignment below needs
                        // this.pendingItem.
                        AudioItem pendingItem = playlist.getItem(id);
                        if(pendingItem != null) {
                            this.pendingItem = pendingItem;
                            // onPrepareDialog(3) starts the lookup for pendingItem, so the item
                            // must be stored before showDialog.
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass; every handled group returns true.
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Remembers the request and track for the permission callback. If storage permission is
     * already held, it sets the sound at once and clears the pending state; otherwise it asks,
     * showing the rationale first when the system advises it.
     */
    private void requestRingtonePermission(int permissionRequest, int trackIndex) {
        // Parked before any branch, so the rationale dialog and onRequestPermissionsResult can
        // read them back.
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The system advises a rationale after an earlier denial. OK asks again; Cancel,
                // any other button or a dismissal forgets the request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The parked code is reused as the request code, so
                                    // onRequestPermissionsResult maps it back to the sound type.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // request permission again
                                        ActivityCompat.requestPermissions(Audio515861.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // forget the pending request
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        // forget the pending request
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // forget the pending request
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // The answer comes to onRequestPermissionsResult with permissionRequest as its
                // code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
        }
        else
        {
            // Codes outside 1 to 3 set no sound but still clear the pending state below.
            switch (permissionRequest) {
                case PERMISSION_REQUEST_RINGTONE_PERMISSION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND_PERMISSION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND_PERMISSION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }
            // Cleared here because no callback follows when the permission is already held.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Parks the request and offers the system write-settings screen. onActivityResult continues it
     * with the PERMISSION_REQUEST_WRITE_SETTINGS code.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // open the system settings screen to grant the permission
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens this app's own entry in the write-settings
                            // screen.
                            intent.setData(Uri.parse("package:com.mivorio.dev377547.app795739"));
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            // forget the pending request
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        default: {
                            // forget the pending request
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // forget the pending request
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Both buttons share one listener, which tells them apart by which. A back press or an outside
     * touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Static and stateless; it only reads the external storage state.
     */
    private static boolean isExternalStorageMounted() {
        // check for sd card
        boolean sdAvailable;
        String extStorageState = Environment.getExternalStorageState();

        sdAvailable = false;
        // Only MEDIA_MOUNTED counts, so read-only or removed storage makes setRingtone refuse.
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            // We can read and write the media
            sdAvailable = true;
        }
        return sdAvailable;
    }

    /**
     * Before API 23, apps are not required to hold a separate grant to write system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when the device has a phone radio, or when the telephony service is unavailable.
     */
    private boolean isOnPhoneNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sends the item to SetRingtoneService for the given sound type. It refuses when there is no
     * external storage, no item or a live stream, and it refuses the ringtone type on devices
     * without telephony. Each refusal shows a toast.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid index yields null, which leads to the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // A live stream cannot become a sound; the toast names the requested type
                    // through getRingtoneTypeLabel.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (isOnPhoneNetwork() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The service receives the item, the playlist folder and the type; its
                        // result broadcasts reach SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than alarm, notification or ringtone.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId = 0;
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other index goes to playTrack, which resolves it
        // through the adapter.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Yields "audio_event"; callers discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Makes the index current, hands the whole playlist to the service and starts the track. If
     * not yet bound, it binds with the same intent so the controls update in onServiceConnected.
     * The item is looked up through the adapter, so without an adapter nothing plays.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            // The index is set before the service gets the list, so the list it receives already
            // has this track as current.
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, not the playlist. If the adapter resolves nothing, no
        // playback starts, but the playlist index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // The whole list is handed over without starting playback; the play intent below
            // starts the chosen track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayWhenReady(false);

            // The action comes from getPlayAction, and the intent targets the service's own class
            // with TRACK_INDEX set to index.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio515861.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", index);

            startService(playIntent);
            // Forces the title view to be looked up again on the next update.
            titleView = null;
            // Before the connection exists, binding with the same intent makes onServiceConnected
            // refresh the controls; bindRequested stops onStart from binding a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Shows exactly one of play and pause, looking up missing buttons on demand.
     */
    private void updatePlayButtons(boolean hasCurrentTrack) {
        // The pause button shows only while this screen's playlist is the one in the service.
        boolean showPause = hasCurrentTrack && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service holds the same tracks as this screen. Most UI updates depend on
     * this.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * statusText is kept in sync so it can be saved in the instance state and compared against "no
     * track".
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is looked up once and cached; a missing view makes the call do nothing.
     */
    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Toggles the elapsed-time view on each tick while paused. stopBlinking restores it to
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Without the view the flag does not flip, so the next tick starts from the same
            // state.
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Dialog 2 shows the track info; dialog 3 is the progress shown while it is fetched.
     * Cancelling 3 stops the lookup task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2: {
                // Dialog 2 is created once and reused by later showDialog calls; onPrepareDialog
                // refreshes its content each time.
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the dialog provides one. The view is kept for
                // onPrepareDialog and for saving the scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing dialog 2 clears the flag, so a later save does not
                                // record it as open. The dialog itself stays managed and is
                                // reused.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                // setCancelable(true) lets back dismiss it through the cancel listener, which
                // clears the flag the same way.
                dialog = dialogBuilder.create();
                break;
            }
            case 3: {
                // Dialog 3 is removed after each lookup, so a fresh dialog and a fresh cancel
                // listener are built per lookup.
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // A back press or an outside touch cancels dialog 3 and lands here.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task the progress dialog is left in place, since the
                        // lookup may not have started.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Dialog 2 fills each section and hides any section whose text is empty. Dialog 3 starts the
     * metadata lookup for pendingItem, or closes itself when nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // With showingTrackInfo false the view keeps whatever it last showed.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title shows the no-title string instead of hiding the
                    // section.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each optional section is a heading, a line and a text, and all three are shown
                // or hidden together.
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) artistHeader.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) albumHeader.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) yearHeader.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // Holds the server status block built in showTrackInfo; it is empty for items that
                // are not live streams.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                View descHeader = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description is the only section with a scroll restore.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeader != null) descHeader.setVisibility(View.VISIBLE);
                    if (descLine != null) descLine.setVisibility(View.VISIBLE);
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, once the text height is
                            // known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeader != null) descHeader.setVisibility(View.GONE);
                    if (descLine != null) descLine.setVisibility(View.GONE);
                    if (descText != null) descText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Copied to a local so the tasks and runnables below keep this item even if the field
            // changes.
            final AudioItem pending = pendingItem;

            if (pending != null) {
                // Live streams get a server-status request; other items get a track-info task that
                // reads the file or stream.
                if(pending.type.isLiveStream()) {
                    // live stream: query the server for its status, unless it failed before
                    if(isNewUrl(pending.uri)) {
                        // Keeps pendingItem set, so onSaveInstanceState stores it while the
                        // request runs.
                        pendingItem = pending;
                        Audio515861MetadataCallback callback = new Audio515861MetadataCallback(this, pending);
                        HttpMetadataTask httpTask = new HttpMetadataTask(callback);
                        // Stored before execute, so cancelling dialog 3 can stop the task.
                        trackInfoTask = httpTask;
                        httpTask.execute(new String[]{pending.uri});
                    }
                    else {
                        // Reuses showTrackInfo with the shared empty result, which also clears
                        // pendingItem and trackInfoTask.
                        showTrackInfo(pending, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = pending;
                    // Asset and stream items share one info callback; only the task that reads the
                    // item differs.
                    Audio515861InfoCallback callback = new Audio515861InfoCallback(this, pending);

                    // An asset is opened through the asset manager and handed to the task as a
                    // file descriptor.
                    if (pending.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = pending.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Local files are read from assets, under the playlist folder when one
                            // is set.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws for a missing asset and for one stored compressed;
                            // either lands in the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);

                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            // Both are cleared, so a cancel of dialog 3 has nothing to stop and a
                            // state save does not store the failed item.
                            trackInfoTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                // Posted so the info dialog opens after this one finishes
                                // preparing.
                                handler.post(new Audio515861TrackInfoFallback(this, pending));
                            }
                        }
                    }
                    else {
                        // Items that are neither assets nor live streams are read from their URI
                        // by a stream task.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{pending.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, the posted runnable closes the progress dialog and reports
                // the failure once preparation has ended.
                handler.post(new Audio515861ErrorToast(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When set, share is pinned as an always-visible toolbar icon; otherwise the item is
        // removed from the menu.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A progress start requested before
        // the menu existed is applied now.
        if (needRefreshAction) {
            // Kept so showRefreshAction and hideRefreshAction can change its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // need to show the refresh action, is it ready?
            if (startProgressPending) {
                showRefreshAction();
            }
        }
        else {
            // Cleared together with the item, so later show and hide calls only adjust
            // startProgressPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem item = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // OFF, and any mode not listed below, checks the repeat-off entry.
                int itemId = R.id.repeat_mode_off;
                switch(getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle icon uses the primary colour when shuffle is on and the inactive accent colour
     * when it is off.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    // SHUFFLE changes only the tint and keeps the current drawable.
                    shuffleButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, then persists it and shows
     * the message. The service list is reshuffled on its own only when it does not already match
     * this list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeMessage) {
        // The local copies ensure each check and use below act on the same object.
        Playlist playlistRef = playlist;
        if (playlistRef != null) {
            playlistRef.shuffleMode = shuffleMode;
            // Switching to SEQUENTIAL only changes the mode field; no reordering happens here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlistRef.shuffle();
            }
        }

        // The service list receives the mode even when it holds other tracks.
        Playlist servicePlaylistRef = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylistRef != null) {
            servicePlaylistRef.shuffleMode = shuffleMode;
            // Example: when the service holds this same object, it was already shuffled above, so
            // a second shuffle is skipped. An equal but separate list is shuffled on its own.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlistRef == null || !servicePlaylistRef.isSameInstance(playlistRef))) {
                servicePlaylistRef.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Stored under PLAYLIST_MODE, so getShuffleMode returns this value from then on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        // Menu choices pass null and stay silent; the toolbar toggle passes a message.
        if (modeMessage != null && modeMessage.length() > 0) {
            showToast(modeMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK and ALL_TRACKS use the primary tint with their own icons. OFF, and any
            // other value, uses the plain repeat icon with the inactive tint.
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This filter is replaced by the next line.
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the icon, then persists it under
     * "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeMessage) {
        AudioService serviceRef = audioService;

        // The service is told through setRepeatMode, while the playlist gets the field directly;
        // either may be missing.
        if (serviceRef != null) {
            serviceRef.setRepeatMode(repeatMode);
        }

        Playlist playlistRef = playlist;
        if (playlistRef != null) {
            playlistRef.repeatMode = repeatMode;
        }

        // The stored value below is what getRepeatMode returns afterwards, so the icon and later
        // reads agree.
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (modeMessage != null && modeMessage.length() > 0) {
            showToast(modeMessage);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for unhandled items, which then go to the superclass.
        boolean handled = false;

        switch (item.getItemId()) {
            // The shuffle choices do not set handled, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat options count as handled only with a playlist. Otherwise the item is
                // passed on to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // repeat all tracks
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // repeat current track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the rebuild, and refreshPlaylistView
                // restores it when the expanded list arrives.
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                // Without a service the stop item still counts as handled and does nothing.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share: {
                // The share text starts empty and falls back to the app name when nothing else
                // fills it.
                String nowPlayingText = "";
                // Prefers the service's live title. The "no track" placeholder is not shared.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareableLink()) {
                        String url = item1.uri;
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a current service track, this screen's own current item is described
                    // instead.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Example: the service title is the "no track" text and the item has no shareable
                // link. The text stays empty, so the app-name line is shared.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(Audio515861.this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);
                handled = true;

                break;
            }
            case R.id.goto_current_track: {
                // This item only shows a toast; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        // Items left unhandled, such as the shuffle choices or the repeat choices without a
        // playlist, reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAgeMillis. A maxAgeMillis
     * of 0 is used when restoring state. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Results come back only as broadcasts, so the playlist receiver must be registered for
        // the outcome to be seen.
        Intent intent = new Intent("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.action.LOAD", null, this, Audio515861_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515861_playlist.json");
        // 0 is passed after recreation with dialog state; onCreate otherwise passes 24 hours, and
        // onRestart always does.
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays and saves it afterwards. An empty
     * shell with the current modes is published first for the manager to fill. The refresh
     * progress runs until PLAYLIST_EXPANDED or an expand error.
     */
    private void expandPlaylist() {
        // The intent is built with the application context, unlike the load and save requests,
        // which use the activity.
        Intent intent = new Intent("com.mivorio.dev377547.app795739.Audio515861.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515861_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio515861/playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio515861_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515861_track_files);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515861_track_titles);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515861_track_descriptions);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515861_track_types);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515861_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // starts no save.
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshAction();
    }

    /**
     * Looks up the seek bar again and syncs all controls with the service. When this screen's
     * playlist is not the one in the service, the controls are reset to a disabled "no track"
     * state.
     */
    private void updatePlayerControls() {
        // Looked up on every call, because onStop nulls it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if(audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // The bar's range is the service duration, so positions from the service map
                    // directly onto it.
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the status only when no real text is shown, so an
                    // error message is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String currentTimeText;
                    // -1 means no position is known, so the bar and the label go to zero.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentTimeText = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);

                    String totalTimeText;
                    // -1 for the duration shows "0:00" as the total.
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        totalTimeText = TimeFormatter.format(dur);
                    }
                    else
                    {
                        totalTimeText = "0:00";
                    }
                    setTotalTime(totalTimeText);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second position refresh that progressUpdater keeps
                        // going while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Progress set from code does not feed back into the
                        // service.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // isPlaying decides the buttons, so a paused track shows play.
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                // Reached when the service is missing or holds other tracks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are rebound, so highlighting no longer reflects the service's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reposts itself every second while the service is playing and stops on its own otherwise. A
     * position of -1 resets the time display to "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a service or a seek bar the runnable ends and is not posted again.
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Stops posting once playback ends; updatePlayerControls starts it again on
                    // the next play.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called for a pause broadcast and when a paused track is found on connect or after a load.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Without the time view there is nothing to restore, so the blinker keeps running.
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 means use the toolbar theme's text colour. The accent colour is derived from the primary
     * one as the inactive shade for the shuffle and repeat toggles.
     */
    private void applyThemeColors(int themeColor) {
        // -1 stands for no colour given, both from onCreate and from onToolbarSwatchReady.
        int defaultColor = -1;
        if (themeColor != defaultColor)
        {
            primaryIconColor = themeColor;
        }
        else
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // The toolbar theme's text colour becomes the main tint; with no theme attribute
                // the earlier colour stays.
                primaryIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeId));
            }
        }

        // Off and on share one colour unless a toolbar theme exists; getInactiveColor then derives
        // the off shade from the theme colour and the primary tint.
        accentIconColor = primaryIconColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeId), primaryIconColor);
        }

        // Play, pause, prev, next and the time and title texts take the primary tint.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint until updateShuffleIcon and
        // updateRepeatIcon recolour them for the current modes.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int colorForLightBG) {
        // -1 means no swatch colour, so the control bar background is left unchanged.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }

        // colorForLightBG becomes the tint; when it is -1, applyThemeColors uses the theme colour
        // instead.
        applyThemeColors(colorForLightBG);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reuses one Toast so quick mode changes replace the message instead of queueing toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Dispatches on the view id; views without a case are ignored.
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands over the whole playlist and resumes from its current index,
                        // or from 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        // The service's own play action is used, and the intent targets the
                        // service class.
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Example: a current index of 5 sends TRACK_INDEX 5. The service list is
                        // replaced on every press of play.
                        playIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);

                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        // Pause and stop are sent as intents to the service rather than as direct
                        // calls.
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // With playback elsewhere, prev and next only move this list's selection
                    // without playing.
                    if (isCurrentPlaylistPlaying()) {
                        // When this list is the one in the service, the service moves, and the
                        // rows follow through its broadcasts.
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        // Moves this list's current index; the rows are rebound to show the new
                        // one.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        // MANUAL is the reason given to advance, which moves this list's current
                        // index.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle: {
                    // cycle shuffle off and on
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // Any mode other than SEQUENTIAL counts as on, so the button switches between
                    // the two.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        // turn on
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        //turn off
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                case R.id.indicator_repeat: {
                    // cycle repeat off, one, all
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // The current mode comes from getRepeatMode, so the stored preference decides
                    // the next step.
                    switch(repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        // Any other mode leaves the setting unchanged.
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * If the menu is not built yet, the start is deferred through startProgressPending, which
     * onCreateOptionsMenu applies later.
     */
    private void showRefreshAction() {
        // Without the menu item, the request is remembered and applied when the menu is built.
        if (refreshMenuItem != null) {
            // The action view inflated from refresh_action_view replaces the icon while the work
            // runs.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Cleared even without a menu item, so a menu built later shows no progress.
        startProgressPending = false;
    }

    /**
     * False for null and for the URL whose status lookup last failed.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Request codes shared by permission results and activity results. 1 to 3 also pick the sound
     * type.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    private static final int PERMISSION_REQUEST_RINGTONE_PERMISSION = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND_PERMISSION = 3;
}
