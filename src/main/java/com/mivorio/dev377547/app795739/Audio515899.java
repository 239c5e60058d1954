/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, seek and navigation commands to a bound AudioService. It also mirrors the
 * service's state back into a seek bar, time labels, a title and the play/pause buttons. A
 * playlist that is not expandable is built straight from resource arrays; an expandable one comes
 * from Audio515899_PlaylistManager through start-service intents, whose results return as local
 * broadcasts. The service is bound in onStart and unbound in onStop, so every use of audioService
 * has to allow null. Shuffle and repeat modes are kept in shared preferences and pushed to both
 * the activity's playlist and the service's one.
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
 * Receives button clicks through View.OnClickListener. It also receives row taps and context-menu
 * creation from PlaylistAdapter, which gets this activity as both listeners in refreshList.
 */
public class Audio515899 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances; isParentReachable asks it about reachability under the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * -1 means unset. onCreate fills it from AppInfo.getAppNameResId, and the share actions later
     * pass it to AppInfo.getAppName to build the fallback text.
     */
    int themeColor = -1;
    /**
     * pendingRequestCode holds the ringtone type (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestValue the playlist position. Together they carry a ringtone request across the
     * asynchronous permission dialogs and system settings screen. A value of -1 in both means
     * nothing is pending. Every path that finishes or abandons a request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private Toast toast = null;
    /**
     * Initial values that are used until applyToolbarColors replaces them. Highlight goes to
     * active controls; dim goes to the shuffle and repeat indicators in their inactive state.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * serviceBound becomes true once onServiceConnected runs. serviceBinding is set as soon as
     * bindService is called, so onStart does not issue a second bind while the first is still
     * pending. Both are cleared in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches: each one decides whether onCreateItemContextMenu adds the matching entry
     * and whether onContextItemSelected acts on it. shareOnBar pins the share action to the
     * toolbar in onCreateOptionsMenu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnBar = true;
    /**
     * Flipped on every blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed and reset to -1 by onServiceConnected or refreshList, whichever gets to it first
     * with both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * Receives the AudioService binding. On connect it reconciles the activity's playlist with the
     * service's one and runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object. audioService is checked for
            // null again below, so a reference that yields null only skips the sync.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes the controls before the playlists are reconciled, so the UI first reflects
            // whatever the service is already doing.
            refreshPlaybackUi();

            // If we are paused on the current playlist, make the play time start blinking.
            if ((audioService != null) && (isPlayingCurrentPlaylist())
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }

            // Synchronize the player settings with the audio service.
            if ((playlist != null) && (audioService != null)) {

                // Three cases. If the service holds a non-empty playlist that isSamePlaylist
                // matches, the activity adopts the service's instance so both share one object. If
                // it holds a different non-empty playlist, neither side changes. If it holds none
                // or an empty one, the service is given the activity's playlist.
                Playlist playlistFromService = audioService.getPlaylist();
                if ((playlistFromService != null) && (playlistFromService.size() != 0)) {

                    // The audio service has a non-empty playlist.
                    if (playlist.isSamePlaylist(playlistFromService)) {

                        // The playlists match.
                        playlist = playlistFromService;
                        // Wherever this class hands the service a playlist, it also resets
                        // startIndex to 0 and clears play-when-ready. Playback then starts only
                        // through the play intents this class sends.
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);

                        // Swap the new playlist into the displayed list.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter exists only after refreshList has run. Before that, the swap
                        // is skipped and the adapter is created later with the playlist field.
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }

                    }

                }
                else {

                    // The audio service has no playlist. Give it the activity's one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);

                }

                // An explicit autoPlayTrack takes priority over autoPlayPending, which plays from
                // index 0. Both markers are cleared so the auto-play happens once. Unlike
                // refreshList, this path does not first check whether the service is already
                // playing.
                if (autoPlayTrack >= 0) {

                    // Start playing if auto-play.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                }
                else if (autoPlayPending) {

                    playTrack(0);
                    autoPlayPending = false;

                }

            }

            // Redraws the shuffle and repeat icons from the stored preferences, because the
            // playlist swap above may have brought in different modes.
            updateIndicators();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * Bound cache service, or null. Every cache action in onContextItemSelected either calls it
     * directly or falls back to a start-service intent for AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // On connect, the cache service is pointed at a fixed current file and asked to
            // preload this screen's own cache file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio515899_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // A pending cache callback is dropped when the cache service goes away, so it cannot
            // be run against a dead connection.
            pendingCacheRequest = null;
        }
    };
    private CacheCallback pendingCacheRequest;
    /**
     * Background reconciliation of cache records; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while the track-info dialog (id 2) is meant to be visible. It is cleared by the
     * dialog's OK button and by cancelling it, and it is saved across recreation so
     * onPrepareDialog refills the dialog after a rotation.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog(2) and reused on every show. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Text for the track-info dialog sections. Each one is set by showTrackInfo, shown or hidden
     * by onPrepareDialog depending on whether it is empty, and saved in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area. It is restored with a post after layout, so a
     * rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Each tick toggles the current-time label's visibility, which makes the time blink while
     * paused. The tick rate is set inside BlinkTimer; startBlink and stopBlink control the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Item whose info is being fetched behind progress dialog 3. It is saved as a Parcelable, so
     * onCreate can tell a fetch was in progress and onPrepareDialog(3) can restart it.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and set to null when showTrackInfo delivers a result.
     */
    TrackInfoTask currentTask;
    /**
     * Last URI recorded as having no readable metadata. isNewBadHtml compares against it to skip a
     * second network fetch for the same stream. It is volatile so a write from a worker thread is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Polls the service once a second while it is playing and moves the seek bar and time label. A
     * position of -1 means the service has none, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The chain reposts itself only while playing. Once playback stops it ends,
                    // and refreshPlaybackUi starts a new chain when play resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }

            }
        }
    };
    /**
     * Requests playback from index 0 once a playlist and service are both present. onCreate sets
     * it to false; onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean resumedOnce;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner while the refresh menu item does not exist
     * yet. onCreateOptionsMenu applies the request once the item is created, and the flag is saved
     * across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. It is true only for expandable
     * playlists.
     */
    private boolean needRefresh;

    /**
     * Builds share text as "title (album, year, description)", leaving out empty parts and their
     * commas, and appends the URI when the item is a shareable link. For example, title "Song", no
     * album, year "1999" and description "Live" give "Song (1999, Live)". The result is wrapped in
     * the listening_to string resource.
     */
    private String buildTrackLabel(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                // Have a title.
                String album = item.album;
                String year = item.year;
                String description = item.description;
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                boolean haveDescription = ((description != null) && (description.length() > 0));
                // The parentheses are added only when at least one of album, year or description
                // is non-empty, so a bare title never gets empty brackets.
                if (haveAlbum || haveYear || haveDescription) {
                    title = title + " (";
                    if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                        if (haveDescription) {
                            title = title + ", " + description;
                        }
                    } else if (haveYear) {
                        title = title + year;
                        if (haveDescription) {
                            title = title + ", " + description;
                        }
                    } else if (haveDescription) {
                        title = title + description;
                    }
                    title = title + ")";
                }
                // The URI is separated by a space only when there is text before it. The title is
                // non-empty on this branch, so the space is always added here.
                result = item.isShareableLink() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            } else {
                // No title, so check for URL.
                String source = item.uri;
                if ((source != null) && (source.length() > 0)) {
                    // Using URL.
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Second stage of the ringtone flow; the write-settings check has already happened in
     * onContextItemSelected. If storage write permission is missing, it either shows a rationale
     * dialog first or requests the permission directly. The type (1, 2 or 3) is used as the
     * request code, so onRequestPermissionsResult can map it back to a ringtone kind. If the
     * permission is already granted, the sound is set at once.
     */
    private void checkPermissionThenSetRingtone(int type, int position) {
        // Stored before any dialog appears, because the permission answer arrives later in a
        // separate callback that only has the request code.
        pendingRequestCode = type;
        pendingRequestValue = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio515899.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    // showConfirmDialog passes this one listener to both buttons,
                                    // so Cancel comes through here and abandons the request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with back or an outside tap abandons the
                            // request in the same way as Cancel.
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        });
                return;
            }
            // No rationale is needed; the request goes straight out. The pending values stay set
            // until onRequestPermissionsResult runs.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // We already have the permission.
        switch (type) {
            // Maps the context-menu types to RingtoneManager constants: 1 is ringtone, 2
            // notification and 3 alarm. Other values do nothing.
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request finished synchronously, so nothing is left pending.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis is passed
     * through unchanged; callers pass 86400000 (24 hours) or 0. The result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.mivorio.dev377547.app795739.Audio515899.PlaylistManager.action.LOAD", null,
                this, Audio515899_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515899_playlist.json");
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Delivers fetched track info. Clearing currentTask and pendingItem first means a later
     * onSaveInstanceState will not restart the fetch. The UI work is posted to the handler, which
     * was created on the thread that built the activity, so callers on other threads can call
     * this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                public void run() {
                    // Removes progress dialog 3 so that its next showDialog(3) creates a new one.
                    // Then dialog 2 is shown, and onPrepareDialog copies the fields set below into
                    // its views.
                    removeDialog(3);

                    // Station details are shown only for a real result. A null or the empty marker
                    // leaves just the item's title and no station section.
                    boolean haveNetwork = (shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty());

                    String shoutcast;
                    String title;
                    if (haveNetwork) {
                        String newline = System.getProperty("line.separator");
                        // When the stream reports a song, it is placed below the station title
                        // after a blank line, using two platform line separators.
                        title = (shoutcastInfo.getSongTitle().length() > 0) ? item.title + newline + newline + shoutcastInfo.getSongTitle() : item.title;
                        // One line each for online status, current and unique listeners, peak,
                        // maximum and bitrate. Each line is formatted by a string resource.
                        shoutcast = getString((shoutcastInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the dim color. SHUFFLE keeps the current icon and
     * tints it with the highlight color. Any other mode takes the dim icon and returns early,
     * skipping the shared tint after the switch.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, saves the mode and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        Playlist playlistFromService;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            playlistFromService = audioService.getPlaylist();
        } else {
            playlistFromService = null;
        }
        if (playlistFromService != null) {
            playlistFromService.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both sides hold the same Playlist instance, it has already been shuffled
                // above and is not shuffled a second time. With no activity playlist, the
                // service's one is always shuffled.
                boolean needsToShuffle = (playlist != null) ? !playlistFromService.isSameInstance(playlist) : true;

                if (needsToShuffle) {
                    playlistFromService.shuffle();
                }

            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved by enum name so that loadShuffleMode can read it back with valueOf. commit
                // writes synchronously before the method returns.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }

    }

    /**
     * OFF shows the plain repeat icon dimmed. ONE_TRACK shows the repeat-one icon highlighted.
     * ALL_TRACKS shows the plain icon highlighted. The tint after the switch replaces any filter
     * set inside it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the activity's playlist, and the mode is saved under
     * REPEAT_MODE for getRepeatMode. A null or empty toastString shows nothing, which the
     * options-menu paths use.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }

    }

    /**
     * The same listener handles both buttons, so it has to switch on the which argument. The
     * cancel listener covers closing with back or an outside tap.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okHandler).setNegativeButton(android.R.string.cancel, okHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Only the service playing this activity's playlist counts as playing here. Exactly one of
     * play and pause is visible. The button views are looked up lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * whether the file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml. onPrepareDialog(3) uses it to
     * decide whether a live stream's metadata is worth fetching.
     */
    private boolean isNewBadHtml(String item) {
        String bad = lastBadHtml;
        boolean result = (item != null) && (!(item.equals(bad)));
        return result;
    }

    /**
     * First stage of the ringtone flow when the app cannot modify system settings. OK opens the
     * system screen for this package with request code 50. onActivityResult then checks again and
     * continues to the storage-permission stage with the stored type and position.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingRequestValue = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Let the user grant the permission in the system settings.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev377547.app795739"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service and keeps the service's current
     * track and playback state where possible. Both callers assign the playlist field to
     * newPlaylist first, so the instance test below compares the service's playlist with the new
     * one.
     */
    private void syncWithService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                Playlist.resetState();
                if (!playlistFromService.isSameInstance(playlist)) {
                    // A service that is playing some other playlist keeps it; the new list is not
                    // handed over.
                    if (!playlistFromService.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Carry the current track over to the new playlist.
                    int index = playlistFromService.getCurrentIndex();
                    if ((index == -1) || !AudioItem.same(playlistFromService.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new playlist, so saveListPosition
                // later records the real state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast, so quick successive messages replace each other instead of queuing. Null
     * or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 derives the highlight from the text color of the toolbar theme; any other
     * value is used as the highlight directly. The dim color is then derived from the theme and
     * the highlight. Highlight goes to the transport buttons, title and times, and dim goes to the
     * shuffle and repeat indicators.
     */
    private void applyToolbarColors(int lightness) {
        int currentTheme;
        if (lightness == -1) {
            currentTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (currentTheme != 0) {
                highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, currentTheme));
            }
        } else {
            highlightColor = lightness;
        }
        // Dim starts equal to highlight, so a theme without a toolbar_theme attribute leaves both
        // the same.
        dimColor = highlightColor;
        currentTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, currentTheme), highlightColor);
        }

        ImageView buttonView;
        buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView labelView = (TextView) findViewById(R.id.track_title);
        if (labelView != null) {
            labelView.setTextColor(highlightColor);
        }
        labelView = (TextView) findViewById(R.id.time_current);
        if (labelView != null) {
            labelView.setTextColor(highlightColor);
        }

        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        labelView = (TextView) findViewById(R.id.time_total);
        if (labelView != null) {
            labelView.setTextColor(highlightColor);
        }

    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, and that the item is
     * not a live stream. The ringtone type also needs a phone; notification and alarm sounds do
     * not. The actual work is done by SetRingtoneService, which is given the item, its folder and
     * the type.
     */
    private void setAsRingtone(int position, int type) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {

                        // Ringtones are only set on devices with a phone.
                        if (isCellularCapable() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }

                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the playlist cursor, then asks the adapter for the row's item. It does nothing unless
     * both the item and the service exist, so a tap before the service connects is dropped. The
     * service gets the playlist and a play intent carrying TRACK_INDEX. The service is bound if
     * not bound yet; otherwise the controls are refreshed at once.
     */
    private void playTrack(int position) {
        int newPosition = position;

        // Move to the new track in the list.
        if (playlist != null) {
            playlist.setCurrentIndex(newPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(newPosition) : null;
        if (item != null) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayWhenReady(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio515899.this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", newPosition);
                startService(intent);

                // Clears the cached title view, so the next setTrackTitle looks it up again.
                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }

            }

        }

    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Translates a RingtoneManager type into its display name for error toasts. Any other type
     * throws IllegalArgumentException; the callers here only pass the three RingtoneManager
     * constants.
     */
    private String getRingtoneTypeName(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * statusText is updated even when the view cannot be found. It is what onSaveInstanceState
     * stores and what refreshPlaybackUi and the receivers compare against the no_track string.
     */
    private void setTrackTitle(String songTitle) {
        statusText = songTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(songTitle);
        }
    }

    /**
     * Starts an asynchronous rebuild of the playlist from the four resource arrays. The manager's
     * current playlist is seeded with an empty shell that carries the id and the current modes,
     * and the result is saved to the JSON file. The outcome comes back as PLAYLIST_EXPANDED or
     * ERROR, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev377547.app795739.Audio515899.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio515899_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = "Audio515899/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // This local variable shadows the field, so the activity's playlist stays the same until
        // the expansion broadcast replaces it.
        Playlist playlist = builder.build();

        Audio515899_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515899_track_files);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515899_track_titles);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515899_track_descriptions);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515899_track_types);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515899_playlist.json");
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * saved scroll position. Pending auto-play starts only when the service is stopped, or paused
     * on a different playlist, so a screen that is reopened does not interrupt playback. For
     * example, if the service is playing this playlist and autoPlayTrack is 4, nothing is played
     * but autoPlayTrack is still reset to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio515899);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Only start playback when the service is stopped, or paused on a different playlist.
        if ((playlist != null) && (audioService != null)) {

            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            } else {
                // No auto-play request is pending, so the clear below is skipped.
                return;
            }
            autoPlayPending = false;
        }

    }

    /**
     * Fixed preference file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev377547.app795739.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode falls back to OFF whenever the preference file exists, so the playlist and
     * service fallbacks are reached only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // The stored preference takes precedence.
        Playlist.RepeatMode repeatMode = loadRepeatMode();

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
     * As with getRepeatMode, the stored value wins: it falls back to SEQUENTIAL whenever
     * preferences are available, so the playlist and service branches rarely run.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // The stored preference takes precedence.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if ((audioService != null)) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * An unknown stored name makes valueOf throw IllegalArgumentException. Only enum names are
     * written, by setRepeatMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Reads the name that setShuffleMode wrote. Like loadRepeatMode, it throws for a name that is
     * not an enum constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the first-visible index saved by saveListPosition, or 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row so restoreScrollPosition can return to it. When no row
     * is fully visible (-1), 0 is stored instead. The playlist's player state and current index
     * are saved next to it.
     */
    private void saveListPosition() {

        if (layoutManager != null) {

            // Get the index of the view at the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Store that position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * Also caches the seek bar view if it was not found yet.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when the service's playlist is the same playlist as this activity's, by
     * isSamePlaylist. Most controls use it to choose between sending commands to the service and
     * only moving the local cursor.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23, changing system sounds needs the separately granted write-settings permission;
     * older versions always report true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isCellularCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows a spinner in place of the refresh action. If the menu has not been created yet, it
     * sets progressWhenReady so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. If the service is playing this playlist, it
     * enables the seek bar, sets max and progress, fills in the times and a missing title,
     * restarts polling and attaches the seek listener. Otherwise it disables and resets
     * everything, shows no_track and redraws the list.
     */
    private void refreshPlaybackUi() {

        // The seek bar is always looked up again, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if ((audioService != null) && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {

                    seekBar.setMax(audioService.getDuration());
                    // Keeps a title that is already shown, such as stream metadata, and takes the
                    // service's now-playing text only when no title or only no_track is displayed.
                    if ((titleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Acts only on user drags. While the service is playing another playlist, the drag
                // moves the label but does not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                // The list is redrawn so rows lose any playing-state marks once this playlist is
                // no longer active.
                RecyclerView.Adapter adaptor = recyclerView.getAdapter();
                if (adaptor != null) {
                    adaptor.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Publishes the playlist through the manager's static slot before starting the SAVE request,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev377547.app795739.Audio515899.PlaylistManager.action.SAVE", null,
                this, Audio515899_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515899_playlist.json");
        Audio515899_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative position, such as an unresolved adapter position, is ignored.
     */
    @Override
    public void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id encodes the row position;
     * onContextItemSelected decodes both. Track info (group 6) is offered only when the item
     * exists. The ringtone entry also needs a phone-capable device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515899_activity_title);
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
        // Checks, through the shared helper, whether this screen's parent can be reached.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. If the user granted the
        // permission, the stored type and position move on to the storage-permission check;
        // otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestValue != -1)) {
                    checkPermissionThenSetRingtone(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play re-sends this activity's playlist and its current index, or 0 with no playlist. Prev
     * and next go to the service only while it is playing this playlist; otherwise they just move
     * the local cursor and redraw. Shuffle toggles between two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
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
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adaptor = recyclerView.getAdapter();
                if (adaptor != null) {
                    adaptor.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adaptor = recyclerView.getAdapter();
                if (adaptor != null) {
                    adaptor.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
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
     * The item id is the row position and the group id selects the action. Known groups return
     * true even when the matching feature switch is off; unknown groups and a position of -1 go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1:

                    // Set as ringtone.
                    if (ringtoneEnabled) {
                        // Write-settings permission is checked first and storage permission
                        // second. Without the first, the user goes to system settings, and
                        // onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:

                    // Set as notification sound.
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:

                    // Set as alarm sound.
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:

                    // Share playlist item.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String text = buildTrackLabel(item);
                                // Falls back to sharing the app name when the label comes out
                                // empty.
                                if (text.length() == 0) {
                                    // Send link.
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6: // Track info
                {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            pendingItem = item;
                            // Showing dialog 3 starts the fetch: onPrepareDialog(3) reads
                            // pendingItem and launches the matching task.
                            showDialog(3);
                        }
                    }
                }
                break;
                case 11: // Download and play when done.
                {
                    // Download and play. Builds a PendingIntent for the PLAY action and hands it
                    // to the cache, which can fire it once the file is ready. Live streams and
                    // items that cannot be downloaded are skipped.
                    if (playlist == null) {
                        break;
                    }
                    AudioItem item = playlist.getItem(position);
                    if ((item == null) || !item.isDownloadable() || item.type.isLiveStream()) {
                        break;
                    }

                    // A new request code from IdGenerator keeps this PendingIntent apart from
                    // earlier ones. PendingIntent matching ignores extras, so reusing a code would
                    // reuse an older intent.
                    int requestCode = IdGenerator.next();
                    // This is the same Playlist object as the field, not a duplicate, so copy.id
                    // is the current playlist's id.
                    Playlist copy = playlist;
                    String title = item.title;
                    Intent intent = new Intent("com.mivorio.dev377547.app795739.audio.action.PLAY", null,
                            this, AudioService.class);
                    intent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
                    if (copy != null) {
                        intent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_ID", copy.id);
                    }
                    intent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_MANAGER_PREFIX", Audio515899_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty()) {
                        intent.putExtra("com.mivorio.dev377547.app795739.extra.TITLE", title);
                    }
                    // A second PendingIntent, with its own request code, lets the service reload
                    // this screen's saved playlist when it handles the play.
                    Intent loadIntent = Audio515899_PlaylistManager.createLoadIntent(Audio515899.this, "Audio515899_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(Audio515899.this, IdGenerator.next(), loadIntent, 0);
                    intent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // Place it in the queue for caching.
                    if (cacheService != null) {
                        cacheService.download(item.uri, false, true, pendingIntent);
                    } else {
                        Intent serviceIntent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", item.uri);
                        serviceIntent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(serviceIntent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 12: // Queue for caching.
                {
                    // Queues the item for caching without auto-play, directly or through a
                    // DOWNLOAD intent with AUTOPLAY false.
                    if (playlist == null) {
                        break;
                    }
                    AudioItem item = playlist.getItem(position);
                    if ((item == null) || !item.isDownloadable() || item.type.isLiveStream()) {
                        break;
                    }
                    if (cacheService != null) {
                        cacheService.downloadQuietly(item.uri);
                    } else {
                        Intent offsetIntent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        offsetIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", item.uri);
                        offsetIntent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY", false);
                        startService(offsetIntent);
                    }
                }
                break;
                case 13: // Remove from cache.
                {
                    // Removing from the cache needs the bound cache service; without it nothing
                    // happens.
                    if ((playlist == null) || (cacheService == null)) {
                        break;
                    }
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
                case 14:
                case 15:
                {

                    // Play item on device or stream.
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 16: // Pause playback.
                {

                    // Only the current item can be paused.
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                Audio515899.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
                case 17: // Stop playback.
                {

                    // Only the current item can be stopped.
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                Audio515899.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
                case 18: // Rewind to the start.
                {

                    // If the row is the current item, it seeks to 0 and also resets the stored
                    // progress. For any other row only the stored progress is reset, which needs
                    // the cache service. The list is redrawn only if something changed.
                    if ((audioService != null) && (playlist != null)) {

                        boolean needToNotify = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemKey(position), 0);
                            }
                            needToNotify = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(position), 0);
                            needToNotify = true;
                        }

                        if (needToNotify) {
                            RecyclerView.Adapter adaptor = recyclerView.getAdapter();
                            if (adaptor != null) {
                                adaptor.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19: // Delete from device.
                {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem item = playlist.getItem(position);
                    if (item == null) {
                        break;
                    }
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when it is not bound.
                    if (cacheService == null) {
                        Intent deleteIntent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    } else {
                        cacheService.deleteItem(item.uri);
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores saved dialog and menu state, reads auto-play
     * from the launching intent, then loads, expands or builds the playlist. Service binding and
     * receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(Audio515899.this);

        //  Set up the window.
        setToolbarTitle(R.string.Audio515899_activity_title);

        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one.
            musicControlsView.setInflatedId(View.NO_ID);
            View inflatedMusicControlsView = musicControlsView.inflate();
            if (inflatedMusicControlsView == null) {
                musicControlsView.setVisibility(View.GONE);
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

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        boolean needTrackInfo = false;
        // Restores the track-info state. A saved pendingItem means a fetch was interrupted, which
        // is why the playlist load below asks for age 0 in that case.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check the launching intent for a track to auto-play.
        Intent intent = getIntent();
        // Auto-play is read only on first creation, so recreating the activity after a rotation
        // does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Load or expand the playlist.
        if (!Audio515899_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio515899_track_types,
                    R.array.Audio515899_track_files);
            if (playlistExpandable) {

                needRefresh = true;
                // Passes a maximum age of 86400000 ms (24 hours) normally, and 0 while the
                // track-info dialog was showing or being fetched.
                loadPlaylist((!showingTrackInfo && !needTrackInfo) ? 86400000L : 0L);

            } else {

                // Not dynamic.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = "Audio515899/playlist_1";

                builder = builder.fromResources(this,
                        R.array.Audio515899_track_files,
                        R.array.Audio515899_track_titles,
                        R.array.Audio515899_track_descriptions,
                        R.array.Audio515899_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // A playlist built from resources is ready at once, so the list is filled here and
                // never needs the refresh action.
                playlist = builder.build();

                refreshList();

            }

        } else {
            // A load or expansion is already running.
            if (savedInstanceState == null) {
                // On a first launch that finds the manager busy, it still works out whether the
                // refresh action belongs in the menu. After recreation the saved flags are used
                // instead.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio515899_track_types,
                        R.array.Audio515899_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio515899_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make sure we can adjust the volume using hardware keys.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors derive its colors from the theme. onToolbarSwatchReady can
        // replace them later.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog; OK and cancel both clear showingTrackInfo. Dialog 3 is
     * the indeterminate progress shown while info is fetched; cancelling it also cancels the task
     * and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling when no task is running leaves pendingItem set and the dialog
                        // cached.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Pins share to the toolbar with its icon when shareOnBar is set, otherwise removes it.
        if (shareOnBar) {
            MenuItem menuItem;
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner request made before
        // the menu existed is applied now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the fetch, and drops pendingItem and the service reference. A stale service
     * reference cannot outlive the activity.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before the rebuild, so refreshList can restore it when
            // the expanded playlist arrives.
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
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Prefers what the service is playing: its now-playing text, unless that is no_track,
            // plus the link when it is shareable. Without a current track it uses the playlist's
            // current item, and without either it shares the app name.
            case R.id.share: {
                String text = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String itemName = audioService.getNowPlayingText();
                    if ((itemName != null) && (itemName.length() > 0) &&
                            !itemName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, itemName);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isShareableLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildTrackLabel(item2);
                }
                if (text.length() == 0) {
                    // Send link.
                    String linkText = AppInfo.getAppName(this, themeColor);
                    text = getString(R.string.listening_to, linkText);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
            }
            break;
            // These two cases leave handled false, so super also sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop the current service.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio515899.this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        resumedOnce = false;
    }

    /**
     * Dialog 2 fills the inflated view from the trackInfo fields. Each optional section (artist,
     * album, year, station, description) has a heading, a divider line and a text; all three are
     * hidden when the text is empty. Dialog 3 starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String title = trackInfoTitle;
                            // A missing title is replaced by the track_has_no_title string, so the
                            // dialog never has a blank heading.
                            if ((title == null) || (title.length() == 0)) {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleText.setText(title);
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {

                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Scrolling is posted so it runs after the new text has been
                                    // laid out; an immediate scrollTo would act on the old content
                                    // height.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            break;
            case 3: {
                // Chooses the fetch. A live stream whose URI is not lastBadHtml gets an HTTP
                // metadata request; one that is gets an empty result at once. An asset is read
                // from the APK, and anything else is read from its URI. Every path ends in
                // showTrackInfo or a fallback.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            // Ask the stream for its station information.
                            pendingItem = item;
                            HttpMetadataTask metadataTask = new HttpMetadataTask(new Audio515899MetadataCallback(this, item));
                            currentTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Read the metadata of the audio file.
                        pendingItem = item;
                        Audio515899InfoCallback loadedHandler = new Audio515899InfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(loadedHandler);
                            currentTask = assetTask;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Joins the playlist folder and URI. For example, folder "tracks"
                                // and "a.mp3" give "tracks/a.mp3"; a null or empty folder leaves
                                // "a.mp3".
                                String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio515899TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask loadTask = new StreamInfoTask(loadedHandler);
                            currentTask = loadTask;
                            loadTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, such as after an interrupted restore, an error toast
                    // runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Audio515899ErrorToast(this));
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes. Any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current shuffle and repeat modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int submenuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = submenu.findItem(submenuItemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int submenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        submenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem submenuItem = submenu.findItem(submenuItemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types used by checkPermissionThenSetRingtone. An empty
     * result array counts as refusal. The pending values are cleared afterwards in every case,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // We have the permission.
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // We have the permission.
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // We have the permission.
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * When returning to an expandable playlist, it re-reads the manager's status. A playlist only
     * expanded is expanded again; a saved one is loaded with the 24-hour limit. Any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetAds();
            PlaylistStatus status = Audio515899_PlaylistManager.readStatus(this);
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
        resumedOnce = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog, title and menu state that onCreate reads back. The scroll offset is read
     * from the live view only while the info dialog is showing; otherwise the last stored value is
     * kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the service unless a bind is active or pending, and registers each local receiver
     * once. The null checks stop a receiver from being registered twice, and onStop sets them back
     * to null. It ends by refreshing the controls; if the service is not bound yet, that shows the
     * idle state.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The setting is stored in playerType; the bind intent below sends player type 0.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev377547.app795739.audio.action.START", null,
                    Audio515899.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev377547.app795739.Audio515899.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.Audio515899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.Audio515899.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.Audio515899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.Audio515899.PlaylistManager.broadcast.ERROR");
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

        // Save an expandable playlist unless the playlist manager is still working on it.
        if (playlistExpandable && !Audio515899_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stop listening to the audio service.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Stop listening to the audio service messages.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for set ringtone messages.
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop listening to the playlist manager messages.
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next onStart.
        titleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A textColor of -1 keeps the controls' current background. The weight goes to
     * applyToolbarColors as the highlight color, and -1 there means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int textColor, int weight) {
        if (textColor != -1) {
            toolbarColor = textColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(weight);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records with the files on disk and with what the service is playing, then
     * redraws the list if anything changed. It reads everything through activity, which must be
     * assigned before execute. Checking isCancelled in each loop lets onStop end a long scan
     * early.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio515899 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // currentItem is the service's item only when it is playing this playlist;
                    // otherwise AudioItem.empty() is used, so no row counts as the current one.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String source = item.uri;
                        boolean match = item.matches(currentItem);
                        if (activity.cacheService.containsItem(source)) {
                            CacheItem cacheItem = activity.cacheService.getItem(source);
                            // A record marked cached loses that mark when caching is off or the
                            // file is gone. A DOWNLOADED record that is not marked becomes cached
                            // if the file exists, and is reset to NONE if not.
                            if (cacheItem.cached) {
                                // Marked as cached, but the file must still be there.
                                if (!(cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(source, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(source, true);
                                } else {
                                    activity.cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued items resume quietly. A row still
                            // marked PLAYING or STREAMING that is no longer the current item
                            // becomes STOPPED.
                            if (resumeQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadQuietly(item.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) && (!isCurrentPlaylist || !match)) {
                                // No longer the item being played.
                                activity.cacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other state skips to the next
                        // item without marking a change.
                        if (isCurrentPlaylist && match) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(source, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(source, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(source, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Service is not bound.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String source = item.uri;
                        if (activity.cacheService.containsItem(source)) {
                            CacheItem cacheItem = activity.cacheService.getItem(source);
                            if (cacheItem.cached) {
                                if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(source, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(source, true);
                                } else {
                                    activity.cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * The result is the Boolean from doInBackground. A cancelled task or a scan with no
         * changes leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Object changed) {
            if (!isCancelled() && ((Boolean) changed)) {
                // Something may have changed. Refresh the list.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adaptor = activity.recyclerView.getAdapter();
                    if (adaptor != null) {
                        adaptor.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone set and error broadcasts; both are accepted and
     * currently have no effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev377547.app795739.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results from the playlist manager. A load or expansion replaces the playlist, keeps
     * the stored modes, syncs with the service and redraws. A failed load triggers an expansion.
     * An expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev377547.app795739.Audio515899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Hand the new playlist to the service if it has none or is playing the same one.
                boolean handleSamePlaylistRefresh = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    handleSamePlaylistRefresh = false;
                }

                // The stored modes override whatever the loaded file carried, so the user's
                // current shuffle and repeat choice survives a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio515899_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    // Update the displayed list.
                    refreshList();

                    updateIndicators();

                    // Save the playlist so that re-expansion is not required.
                    savePlaylist();

                    if (handleSamePlaylistRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // If we are paused on the current playlist, make the play time start blinking.
                    if ((audioService != null) && (isPlayingCurrentPlaylist())
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev377547.app795739.Audio515899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The playlist was not loaded, so expand it.
                expandPlaylist();
                return;

            }
            if ("com.mivorio.dev377547.app795739.Audio515899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean handleSamePlaylistRefresh = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    handleSamePlaylistRefresh = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same handling as a load, except there is no save here: the expand request
                // already asked the manager to save afterwards. The spinner is hidden even when no
                // playlist came back.
                Playlist expandedPlaylist = Audio515899_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    // Update the displayed list.
                    refreshList();

                    updateIndicators();

                    if (handleSamePlaylistRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
                return;

            }
            // Only ERROR broadcasts get past this test; SAVED is excluded. The status extra must
            // name a PlaylistStatus constant, or valueOf throws. Only ERROR_EXPANDING has an
            // effect, hiding the spinner.
            if (!"com.mivorio.dev377547.app795739.Audio515899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev377547.app795739.Audio515899.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Handles playback broadcasts from the service, but ignores all of them while the service is
     * playing a playlist other than this activity's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.STATE");
                intent.getIntExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
                // Enum valueOf needs the STATE extra; a missing or unknown name makes it throw.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
                switch (playerState) {
                    // Preparing already shows the pause button and resets the time, so the
                    // controls respond before audio starts. Playing does a full refresh, which
                    // also restarts the position polling. Paused starts the blinking time. Stopped
                    // resets the seek bar and clears a real title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the play time while paused.
                        startBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so row markers follow the playback state.
                RecyclerView.Adapter adaptor = recyclerView.getAdapter();
                if (adaptor != null) {
                    adaptor.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The service's reported position is shown at once, without waiting for the
                    // next poll; a missing extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev377547.app795739.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. Once the service has stopped, a new text clears
                // the title rather than replacing a real title that is still shown.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    // If the service is stopped, clear the title unless it already shows "no track".
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev377547.app795739.broadcast.ERROR".equals(action)) {
                // Error messages appear in the title area; a broadcast without a message changes
                // nothing.
                String error = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

}
