/*
 * Shows an audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. At creation the playlist is
 * either built directly from resource arrays or requested from the Audio515889_PlaylistManager
 * service, whose LOAD and EXPAND results come back as local broadcasts; PlaylistManagerReceiver
 * then swaps in the playlist, which is handed over through a static slot rather than the intent.
 * onStart binds the audio service and registers three local receivers, and onStop unbinds,
 * unregisters and saves. The playlist field, the audioService reference, statusText and the
 * pending permission pair are state shared across these paths. Context-menu actions set a track as
 * a system sound through a chain of permission checks, show track info through managed dialogs and
 * background tasks, share text, and start downloads.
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

/**
 * Serves as the click listener for the transport buttons and as both row listeners of
 * PlaylistAdapter; refreshAdapter passes this activity into the adapter in those roles.
 */
public class Audio515889 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means unset; onCreate fills it from AppInfo.getAppNameResId, and it is passed to
     * AppInfo.getAppName to build the fallback share text.
     */
    int themeIndex = -1;

    private static boolean enabled = true;

    /**
     * One checker shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk
     * and, when the audio service is bound, with the live playback state. doInBackground returns a
     * Boolean telling whether any record was rewritten, and onPostExecute redraws the list only in
     * that case.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and recycler the task reads; it must be assigned
         * before execute, because doInBackground dereferences it unguarded.
         */
        Audio515889 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            // Becomes true as soon as any cache record is rewritten, and is the task's result.
            boolean needsRefresh = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Both settings are read once per pass, so a change made while the pass runs only
                // takes effect on the next run.
                boolean fileDownloadsEnabled = CacheSettings.isCacheEnabled();
                boolean queuedDownloadsEnabled = CacheSettings.isAutoDownloadEnabled();

                // There are two loops. With the audio service bound, the pass also corrects
                // playing states; without it, only the file-presence checks run.
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in as the current
                    // item so isSameItem below never matches an item of this list.
                    AudioItem current = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.playlist.size();
                    // Cancellation is tested before each item, so a cancelled pass stops at the
                    // next item and returns what it found so far.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filePath = item.uri;

                        // Against AudioItem.empty(), this is false for every item when a different
                        // playlist is playing.
                        boolean isCurrentItem = item.matches(current);

                        // Items with no cache record skip all file checks, but they can still be
                        // given a live state by the block near the end of the loop.
                        if (activity.audioCacheService.containsItem(filePath)) {

                            CacheItem cacheItem = activity.audioCacheService.getItem(filePath);

                            // A flagged item is kept only when file downloads are enabled and its
                            // named file still exists under the cache service's path. Example:
                            // with caching disabled, keep stays false, so every flagged item has
                            // its flag cleared and the list is marked for refresh.
                            if (cacheItem.cached) {
                                // Check for deleted file
                                boolean keep = fileDownloadsEnabled;
                                if (keep) {
                                    keep = false;
                                    if (activity.audioCacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            String folder = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(folder);
                                            if (file.exists()) {
                                                keep = true;
                                            }
                                        }
                                    }
                                }
                                if (!keep) {
                                    // Mark for deletion
                                    activity.audioCacheService.setItemFlag(filePath, false);
                                    needsRefresh = true;
                                }
                            } else {

                                // Verify our cache flags for non-keep items only

                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record without the flag is checked the same
                                    // way. If the file is present the record is promoted to
                                    // flagged; if it is missing, or caching is off, its state
                                    // falls back to NONE. Either outcome requests a refresh.
                                    boolean downloaded = fileDownloadsEnabled;
                                    if (downloaded) {
                                        downloaded = false;
                                        if (activity.audioCacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            if (fileName != null && fileName.length() > 0) {
                                                String folder = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(folder);
                                                if (file.exists()) {
                                                    downloaded = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!downloaded) {
                                        activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(filePath, true);
                                    }
                                    needsRefresh = true;
                                }
                            }

                            // The state comes from the record fetched before the updates above,
                            // and selects the follow-up action.
                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download on, QUEUED items are restarted quietly, except
                            // for items that cannot be downloaded and live streams.
                            if (queuedDownloadsEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadQuietly(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark left on an item that is not the
                                // current item of the playing playlist becomes STOPPED, so only
                                // one row can show as active.
                                if (!isPlayingThisPlaylist || !isCurrentItem) {
                                    // Not playing this playlist or this is not the current item
                                    activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                        }

                        // The current item of the playing playlist gets the live state: STREAMING
                        // or PLAYING while playing, PAUSED while paused. In any other service
                        // state the state stays NONE and the record is left untouched.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            CacheItem.CacheState state = CacheItem.CacheState.NONE;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            if (state != CacheItem.CacheState.NONE) {
                                activity.audioCacheService.setItemStatus(filePath, state);
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file-presence checks run, and playing
                    // states are left as they are.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filePath = item.uri;

                        if (activity.audioCacheService.containsItem(filePath)) {

                            CacheItem cacheItem = activity.audioCacheService.getItem(filePath);

                            if (cacheItem.cached) {
                                // Check for deleted file
                                boolean keep = fileDownloadsEnabled;
                                if (keep) {
                                    keep = false;
                                    if (activity.audioCacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            String folder = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(folder);
                                            if (file.exists()) {
                                                keep = true;
                                            }
                                        }
                                    }
                                }
                                if (!keep) {
                                    // Mark for deletion
                                    activity.audioCacheService.setItemFlag(filePath, false);
                                    needsRefresh = true;
                                }
                            } else {
                                // Verify our cache flags for non-keep items only

                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = fileDownloadsEnabled;
                                    if (downloaded) {
                                        downloaded = false;
                                        if (activity.audioCacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            if (fileName != null && fileName.length() > 0) {
                                                String folder = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(folder);
                                                if (file.exists()) {
                                                    downloaded = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!downloaded) {
                                        activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(filePath, true);
                                    }
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean; onPostExecute casts it back.
            return needsRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;
            // A cancelled task never touches the list. notifyDataSetChanged rebinds every row, so
            // the rows pick up the rewritten cache states.
            if (!isCancelled()) {
                if (needsRefresh && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Background color of the music controls, taken from onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * ARGB tint for the active controls; it starts as translucent white until applyThemeColors
     * derives it from the toolbar theme.
     */
    private int themeColor = 0xDFFFFFFF;

    /**
     * Tint for inactive indicators, such as shuffle off and repeat off; applyThemeColors
     * recomputes it from themeColor.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Content of the track-info dialog. It is inflated in onCreateDialog, filled in
     * onPrepareDialog, and its scroll offset is read in onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so onCreate must run first.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Handles the results of the playlist manager's LOAD and EXPAND requests. The resulting
     * playlist is read from the manager's static slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev377547.app795739.Audio515889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service's
                // playlist with the old one. It is true when the service holds no playlist or
                // holds this same list.
                final boolean needAudioSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are captured before the swap and copied onto the loaded playlist, so
                // the user's shuffle and repeat choices survive a reload.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio515889_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Restores the current index from the playing track when the service holds an
                    // equal but different instance, and installs the playlist in the service.
                    syncPlaylistToPlayingTrack(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED branch saves here; the EXPANDED branch relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
                    savePlaylist();
                    if (needAudioSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        // Re-arms the blinking time display if this playlist is paused in the
                        // service.
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev377547.app795739.Audio515889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist was loaded, the list is rebuilt by expanding the
                // resource arrays, which leads to the EXPANDED broadcast below.
                expandPlaylist();
            } else if ("com.mivorio.dev377547.app795739.Audio515889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean needAudioSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio515889_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToPlayingTrack(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (needAudioSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner is hidden after an expansion even when no playlist came
                // back.
                hideRefreshAction();
            } else if ("com.mivorio.dev377547.app795739.Audio515889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev377547.app795739.Audio515889.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws for
                // any other text. Only ERROR_EXPANDING has an effect: it stops the spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Mirrors the audio service's broadcasts into the controls and the list rows. Every broadcast
     * is dropped while the service is unbound or holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.STATE");
                intent.getIntExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant; a null or
                // unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // While preparing, the pause button is already shown, blinking stops, and the
                    // position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears progressBar, so it may need to be looked up again here.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked only when it shows something other than the
                        // no-track text; the placeholder itself is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts blinking the current-time text until
                    // playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their play-state markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar's maximum, which
                // refreshPlaybackUi sets from getDuration.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev377547.app795739.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    String formattedPosition = TimeFormatter.format(position);
                    setCurrentTimeText(formattedPosition);
                }
            } else if ("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. Otherwise, while the service is
                // stopped and the title shows real text, the new text is replaced by an empty
                // title. Example: after a stop with a track name still shown, a text update yields
                // an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev377547.app795739.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title.
                String errorText = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Registered in onStart and cleared in onStop, like the other receivers.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Listens for SetRingtoneService's success and error broadcasts; both actions are accepted and
     * neither changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev377547.app795739.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Accepts cache service broadcasts and takes no action on any of them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Lower-cases the fixed name, so the result is "audio_event".
     */
    private static String getEventName() {
        final String appName = "Audio";
        return appName.toLowerCase() + "_event";
    }

    /**
     * Set when the service connects and cleared in onDestroy. Most callers check it for null,
     * because it stays null until the bind completes.
     */
    private AudioService audioService;

    /**
     * True between onServiceConnected and the unbind in onStop, or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, so that onStart and playTrack do not issue a second bind
     * while the first is still pending; onStop resets it together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Links the activity to AudioService. On connect, the service adopts this playlist without
     * starting playback, unless the service is busy with another list, and any deferred auto-play
     * then starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder serviceBinder) {
            // The service is reached through the binder's reference object, which can yield null;
            // hence the null checks below.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            // Brings the controls up to date with whatever the service was already doing before
            // the playlist handoff below.
            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Copy the playlist to the service, but don't start playing it
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks receives this playlist, positioned but not
                // auto-playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so that both share one object, and the adapter is pointed
                    // at it. A different playlist in the service is left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play deferred from onCreate runs here, once the service exists, and is
                // cleared so it fires only once. A specific track wins over the generic pending
                // flag, which plays track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Sync shuffle / repeat modes with service
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Makes a freshly loaded playlist continue from the track the service is on, then installs it
     * in the service. The current item is searched by the service's stored index if that still
     * matches, else by object identity, else by URI. Example: the service index is 3 but item 3 no
     * longer equals the playing item; the URI matches at 5, so the new list's current index
     * becomes 5.
     */
    private void syncPlaylistToPlayingTrack(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetState();
                // When the service already holds this very instance there is nothing to re-find;
                // only the player state is copied.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    // Need same service playlists to sync state
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Sync currentIndex for reloaded playlist
                    int serviceItemIndex = servicePlaylist.getCurrentIndex();
                    if (serviceItemIndex == -1 || !AudioItem.same(servicePlaylist.getItem(serviceItemIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            // Try finding by object reference
                            serviceItemIndex = playlist.indexOf(playingItem);
                            if (serviceItemIndex == -1) {
                                // Try finding by URI
                                serviceItemIndex = playlist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            serviceItemIndex = -1;
                        }
                    }
                    // An index of -1 (item not found) fails isValidIndex, so the current index is
                    // left unchanged.
                    if (playlist.isValidIndex(serviceItemIndex)) {
                        playlist.setCurrentIndex(serviceItemIndex);
                    }
                }
                playlist.playerState = audioService.getPlaybackState();
            }
            // Runs even when the service held no playlist, so the service ends up holding this
            // list either way.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the playlist manager service to write the current playlist to
     * Audio515889_playlist.json. The static slot is the same one that expandPlaylist fills and
     * that the receiver reads, so the value set last is the one present in that slot.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev377547.app795739.Audio515889.PlaylistManager.action.SAVE", null, this, Audio515889_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515889_playlist.json");
        // Pass the playlist through a static member to keep the intent small
        Audio515889_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each tick flips the current-time view between visible and invisible. Because blinkVisible
     * starts false, the first tick hides the view.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Stops the blinking and leaves the current-time view visible, so a stop in mid-blink never
     * leaves it hidden.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These view references are looked up lazily. onStop clears titleView and progressBar, so they
     * are found again after a restart.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created with the activity on the main thread. It is used to post dialog work from task
     * callbacks, and to show the result toasts and fallbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms through the seek bar for as long as the service reports
     * playing, and stops rescheduling as soon as it does not. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        String formattedTime = TimeFormatter.format(pos);
                        setCurrentTimeText(formattedTime);
                    } else {
                        progressBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private String statusText;

    /**
     * statusText is recorded even when the view is missing. Other code compares it with the
     * no-track text, and it is saved across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when the service is playing this activity's playlist; in
        // every other case the play button is shown, so exactly one of the two is visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the service holds the same playlist as this activity, whatever its playback state.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-reads every playback control from the service. When the service holds this playlist, the
     * seek bar is enabled, sized to the track duration and given position and duration texts, the
     * title is set if empty, the updater is started if playing, and a seek listener is installed.
     * Otherwise all controls reset to an idle, no-track display and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {

                progressBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // A title that is already shown, such as an error message, is not overwritten
                    // unless it is the no-track placeholder.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String formattedTime = null;
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        formattedTime = TimeFormatter.format(pos);
                    } else {
                        progressBar.setProgress(0);
                        formattedTime = "0:00";
                    }
                    setCurrentTimeText(formattedTime);

                    int duration = audioService.getDuration();
                    String formattedDuration = null;
                    if (duration != -1) {
                        formattedDuration = TimeFormatter.format(duration);
                    } else {
                        formattedDuration = "0:00";
                    }
                    setTotalTimeText(formattedDuration);

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service; programmatic setProgress calls report
                        // fromUser as false, so they never feed back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String formattedTime = TimeFormatter.format(progress);
                            setCurrentTimeText(formattedTime);
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Codes 1 to 3 serve both as permission request codes and as the selector of the sound type in
     * checkStoragePermissionThenSet and onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_MEDIA_SAVE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_CODE_MEDIA_SAVE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int REQUEST_CODE_MEDIA_SAVE_PERMISSION_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen, handled in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * This pair carries the requested sound type and row across the asynchronous permission
     * dialogs and the settings screen. -1 means nothing is pending, and every terminal path resets
     * both values.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private Playlist playlist;

    private Toast toast = null;

    private int displayRotation = -1;

    /**
     * Builds the share text for one item. Example: title T, album A, artist R, year Y gives "T (A,
     * R, Y)". A shareable link adds a space and the URI; without a title the URI alone is used.
     * The result is wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlayingText = title;

                if (item.isShareableLink()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Exists only when the menu keeps its refresh item; it is set in onCreateOptionsMenu.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu applies it
     * later, and it is saved across recreation.
     */
    private boolean progressPending;

    /**
     * Replaces the refresh item with a progress action view. Without a menu yet, it only records
     * the request.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Requests that track 0 play once the playlist and the service are both ready; it is consumed
     * in refreshAdapter or on service connect.
     */
    private boolean autoPlayPending = false;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once the service is bound.
     */
    private int autoPlayTrack = -1;

    private boolean retainingInstance = false;

    /**
     * Decides whether the options menu keeps its refresh item; it is set for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefresh = false;

    /**
     * True when the playlist is produced by the manager service from the resource arrays rather
     * than built directly. It gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Requests a rebuild of the playlist from the track resource arrays. An expander carrying the
     * current modes and owner goes into the static slot, and the array ids travel in the intent
     * with a request to save afterwards. The PLAYLIST_EXPANDED or ERROR broadcast ends the spinner
     * started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev377547.app795739.Audio515889.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515889_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio515889/playlist_2";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // Pass the playlist through a static member to keep the intent small
        Audio515889_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515889_track_files);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515889_track_titles);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515889_track_descriptions);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515889_track_types);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515889_playlist.json");
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private static final String EXTRA_IS_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * 86,400,000 ms. It is passed as the maximum age of a stored playlist when loading it.
     */
    private static final long DAY_IN_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Asks the manager service to load the saved playlist file, passing the maximum acceptable
     * age; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void refreshPlaylistFromService(long maximumCacheAge) {
        final Intent intent = new Intent("com.mivorio.dev377547.app795739.Audio515889.PlaylistManager.action.LOAD", null, this, Audio515889_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515889_playlist.json");
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumCacheAge);
        startService(intent);
    }

    /**
     * The first call creates the adapter and later calls only swap its playlist; the saved scroll
     * position is then restored. If the service is bound, any pending auto-play runs here, and the
     * flag is cleared only when there was something to consume.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515889));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean needAudioSync = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts a track only if the service is stopped, or paused on a
                // different playlist; a paused session of this same playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !needAudioSync)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when the service's state means it was not
                // played.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean needAudioSync = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !needAudioSync)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns here and autoPlayPending is left as it
                // is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Remembers the request, then takes one of three paths. If storage permission is already
     * granted, the sound is set at once and the pair is cleared. If a rationale should be shown, a
     * dialog precedes the request. Otherwise the permission is requested directly. Example: code 2
     * with permission granted sets the row as the notification sound.
     */
    private void checkStoragePermissionThenSet(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.
                String promptText = getString(R.string.file_save_permission_request);
                showPermissionDialog(promptText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending code, so onRequestPermissionsResult can map the
                                // grant back to a sound type.
                                ActivityCompat.requestPermissions(Audio515889.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_MEDIA_SAVE_PERMISSION_FOR_RINGTONE:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_MEDIA_SAVE_PERMISSION_FOR_NOTIFICATION:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_MEDIA_SAVE_PERMISSION_FOR_ALARM:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package. The
     * flow continues in onActivityResult, which then runs the storage check with the pending pair.
     */
    private void checkSettingsPermissionThenSet(final int requestCode, final int index) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        // Show an explanation to the user before asking for the permission, asynchronously
        String promptText = getString(R.string.write_settings_permission_request);
        showPermissionDialog(promptText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev377547.app795739"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons, so each caller's listener switches on which
     * button was pressed.
     */
    private void showPermissionDialog(String promptText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(promptText)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * A single toast is reused, so quick successive messages replace its text rather than queueing
     * separate toasts. Null or empty text is ignored.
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

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive accent color. SHUFFLE keeps the current
     * icon and tints it with the theme color. Any other mode falls back to the inactive look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, updates the icon, and
     * stores the mode name under PLAYLIST_MODE. commit writes synchronously, so getShuffleMode
     * reads the new value at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Don't shuffle the same playlist instance twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the accent color. ONE_TRACK shows the repeat-one icon in the
     * theme color. ALL_TRACKS shows the repeat icon, whose final tint is the SRC_IN theme color
     * applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the local playlist; the icon and the REPEAT_MODE preference
     * follow, so all three agree on the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes; it is separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev377547.app795739.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because the stored lookup defaults to OFF when the key is
     * missing, the playlist and service fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode: a missing key reads as SEQUENTIAL, so the fallbacks apply only
     * when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        // A stored name that is not a RepeatMode constant makes valueOf throw.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * From API 23 on, changing system settings needs the user's grant, checked through
     * Settings.System.canWrite; before that the method always returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Runs the checks in order: mounted storage, a playlist, a valid row, not a live stream, and
     * telephony when setting a ringtone. Each failed check shows a toast and stops. If all pass,
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        } else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than alarm, ringtone or
     * notification throws; the callers in this class pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Moves the cursor to the row, then, if the adapter has that row and the service is bound,
     * installs this playlist and sends the play action with the track index. titleView is cleared
     * so it is looked up again. When not yet bound, the same intent is also used to bind, and the
     * UI refresh waits for onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private CacheBinding trackInfoLoader;

    /**
     * Scrolls to the index stored under listIndex, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible, is stored as 0.
     * With a playlist, its player state name and current index are stored too. Nothing is written
     * before the layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        // Analytics event name and title are computed, but no event is sent
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515889_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem playingItem = playlist.getItem(position);
            if (playingItem != null) {
                menu.setHeaderTitle(playingItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;

    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Managed-dialog ids. DIALOG_ABOUT shows the collected track info, and GOT_TRACK_INFO_DIALOG
     * is the progress dialog shown while the info is fetched.
     */
    private static final int DIALOG_ABOUT = 2;

    private static final int GOT_TRACK_INFO_DIALOG = 3;

    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;

    /**
     * On connect, points the cache service at its data file and preloads this screen's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();

            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio515889_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Entry point used when track info is ready. Work is posted to the handler, which closes the
     * progress dialog, builds status, listener and bitrate lines from the stream info, and opens
     * the info dialog. Example: with a song title, the dialog title becomes the item title, two
     * line breaks, then the song. Artist, album and year are cleared for this path.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GOT_TRACK_INFO_DIALOG);
                    String info = "";
                    // The empty marker is compared by reference; it means no stream statistics, so
                    // only the item title is shown.
                    if (scInfo != null && scInfo != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (scInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + scInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        info = getString(scInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        info += getString(R.string.metadata_current_listeners, scInfo.currentListeners, scInfo.uniqueListeners) + newLine;
                        info += getString(R.string.metadata_peak_listeners, scInfo.peakListeners) + newLine;
                        info += getString(R.string.metadata_max_listeners, scInfo.maxListeners) + newLine;
                        info += getString(R.string.metadata_bitrate, scInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ABOUT);
                    isNewTrackInfoUrl(item.uri);
                }
            });
        }
    }

    /**
     * Contents of the info dialog. They are saved in onSaveInstanceState, restored in onCreate,
     * and rendered by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched. It is saved as a parcelable, so a recreated activity
     * treats the fetch as still in progress.
     */
    AudioItem pendingTrackItem;

    /**
     * Last stream URL used for metadata; a fetch is skipped when the URL is the same. Declared
     * volatile because it may be read from other threads, and carried across recreation.
     */
    volatile String lastTrackInfoUrl;

    /**
     * True while the info dialog should be shown. Either dialog button clears it, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;

    /**
     * The running info fetch. It is cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    TrackInfoTask infoTask;

    /**
     * A null URL never counts as new.
     */
    private boolean isNewTrackInfoUrl(String infoUrl) {
        // Compare URLs
        return infoUrl != null && !infoUrl.equals(lastTrackInfoUrl);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before each play, so the play button always
                // plays this list from its current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            // Not playing this list, so only the highlighted row moves; no playback starts.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(GOT_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (showRingtoneOption) {
                    // Write-settings access is checked before storage permission. Without it the
                    // settings screen comes first, and onActivityResult resumes the storage step.
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(REQUEST_CODE_MEDIA_SAVE_PERMISSION_FOR_RINGTONE, itemId);
                    } else {
                        checkSettingsPermissionThenSet(REQUEST_CODE_MEDIA_SAVE_PERMISSION_FOR_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(REQUEST_CODE_MEDIA_SAVE_PERMISSION_FOR_NOTIFICATION, itemId);
                    } else {
                        checkSettingsPermissionThenSet(REQUEST_CODE_MEDIA_SAVE_PERMISSION_FOR_NOTIFICATION, itemId);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(REQUEST_CODE_MEDIA_SAVE_PERMISSION_FOR_ALARM, itemId);
                    } else {
                        checkSettingsPermissionThenSet(REQUEST_CODE_MEDIA_SAVE_PERMISSION_FOR_ALARM, itemId);
                    }
                }
                break;
            case 4:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // An empty text falls back to the listening_to text with the app name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download, then play. A PendingIntent for the service's PLAY action carries the row,
            // the playlist id, the manager prefix, an optional title and a nested PendingIntent
            // that reloads the playlist file. Fresh IdGenerator request codes keep these
            // PendingIntents from matching existing ones and reusing their extras.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev377547.app795739.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_MANAGER_PREFIX", Audio515889_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev377547.app795739.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio515889_PlaylistManager.createLoadIntent(this, "Audio515889_playlist.json");
                        playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // When the cache service is bound it is called directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with auto-play.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing. This goes directly through a bound cache service,
            // otherwise through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadQuietly(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling a download requires a bound cache service; otherwise this case does
            // nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current item of the playlist the service
            // holds.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets a row's saved progress. If the row is the one playing in this playlist, the
            // service also seeks to 0. The rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound service or, when unbound, through a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio515889_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id declared in its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Kept if already set, so only the first creation looks up the app name resource.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastTrackInfoUrl = savedInstanceState.getString(LAST_TRACK_INFO_URL);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A fetch still in progress counts as restoring track info, which makes the playlist
            // load below pass a maximum age of 0.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Auto-play is taken from the intent only on a fresh start, so a recreation does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_IS_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, for example after a rotation, no second
        // request is sent; the pending broadcast will deliver the playlist.
        if (!Audio515889_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio515889_track_types, R.array.Audio515889_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is one day in the usual case and 0 while track info is shown or
                // being restored.
                refreshPlaylistFromService(!showingTrackInfo && !restoringTrackInfo ? DAY_IN_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio515889/playlist_2";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio515889_track_files,
                        R.array.Audio515889_track_titles, R.array.Audio515889_track_descriptions, R.array.Audio515889_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start during a running load, both flags follow whether the resource
                // arrays need expanding.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio515889_track_types, R.array.Audio515889_track_files);
            }
            if (Audio515889_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 means the colors are derived from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ABOUT:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case GOT_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // The cancel listener acts only while a fetch task exists; it then drops
                        // the task and the item and removes the dialog so that it is rebuilt next
                        // time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GOT_TRACK_INFO_DIALOG);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int savedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        savedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        savedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(savedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ABOUT:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GOT_TRACK_INFO_DIALOG:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        // For a live stream, metadata is fetched only when its URL differs from
                        // the last one; otherwise the info dialog opens without stream statistics.
                        if (isNewTrackInfoUrl(item.uri)) {
                            pendingTrackItem = item;
                            HttpMetadataTask task = new HttpMetadataTask(new Audio515889MetadataCallback(this, item));
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        Audio515889InfoCallback callback = new Audio515889InfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String filePath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A null or empty folder leaves the URI as the asset path.
                                // Example: folder "audio" with URI "a.mp3" opens "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio515889TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so an error toast is posted.
                    if (handler != null) {
                        handler.post(new Audio515889ErrorToast(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_MEDIA_SAVE_PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_MEDIA_SAVE_PERMISSION_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_MEDIA_SAVE_PERMISSION_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetAds();
            PlaylistStatus status = Audio515889_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                refreshPlaylistFromService(DAY_IN_MILLISECS);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Make sure any load tasks will not go after this activity is destroyed
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bind player service and a player
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev377547.app795739.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev377547.app795739.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev377547.app795739.Audio515889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.Audio515889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.Audio515889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.Audio515889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.Audio515889.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio515889_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    /**
     * With -1 the theme color is the text color of the toolbar theme, if there is one; otherwise
     * the given color is used. The accent is an inactive variant of it. The transport buttons and
     * texts get the theme color, and the shuffle and repeat indicators get the accent.
     */
    private void applyThemeColors(int toolbarThemeColor) {
        if (toolbarThemeColor == -1) {
            int toolbarStyleIndex = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleIndex != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarStyleIndex));
                themeColor = toolbarThemeColor;
            }
        } else {
            themeColor = toolbarThemeColor;
        }
        accentColor = themeColor;
        int toolbarStyleIndex = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleIndex != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, toolbarStyleIndex), themeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(themeColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle / repeat
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Time
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int accentColor) {
        if (themeColor != -1) {
            toolbarColor = themeColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keys of the saved-state bundle; each is written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATUS_TEXT = "StatusText";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_TRACK_INFO_URL = "LastBad7Html";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_TRACK_INFO_URL, lastTrackInfoUrl);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
