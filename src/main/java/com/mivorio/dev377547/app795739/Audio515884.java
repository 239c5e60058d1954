/*
 * Activity that lists a bundled audio playlist and drives a bound AudioService through play,
 * pause, stop, previous and next intents. An expandable playlist is loaded, expanded and saved as
 * JSON by a PlaylistManager service that answers through local broadcasts; otherwise the playlist
 * is built from resource arrays. The service connection, PlaylistManagerReceiver and syncPlaylist
 * decide which Playlist object the service and the adapter share. AudioServiceReceiver and a
 * one-second poll keep the seek bar and times current. Track info goes from gettingTrackItem
 * through progress dialog 3, whose preparation starts a metadata task, to the fields shown in
 * dialog 2.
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
 * The activity is its own click, row-click and context-menu listener. PlaylistAdapter calls
 * onItemClick and onCreateItemContextMenu with the row's track index, and that index is used
 * directly as a playlist position.
 */
public class Audio515884 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so a single checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It may be replaced by the service's own instance on connect, or
     * by a loaded or expanded list from the manager. It is null until one of those paths, or the
     * resource build in onCreate, assigns it, so every use checks it for null.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private AudioServiceReceiver serviceReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy. Binding is
     * asynchronous, so it can be null during early lifecycle calls and clicks, and most code
     * checks it before use.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshItem;
    /**
     * Request to start track 0 once both the playlist and the service exist. onServiceConnected
     * and refreshPlaylistView each clear it after acting, so it fires at most once.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    /**
     * -1 means no request is pending. The code is the ringtone type (1 ringtone, 2 notification, 3
     * alarm) and is kept across the permission dialog and the write-settings round trip, because
     * those callbacks do not carry it.
     */
    private int pendingRequestCode = -1;
    /**
     * The track index that goes with pendingRequestCode. onRequestPermissionsResult reads it
     * because the permission result carries only the request code.
     */
    private int pendingTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle, saved and restored across recreation. refreshPlaybackUi
     * and the receiver compare it with the no_track string to decide whether the title may be
     * replaced or blanked.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean startProgressWhenReady; // Start the progress when the action is ready
    private boolean ringtoneEnabled = true;     // Allow setting tracks as ringtones
    private boolean notificationEnabled = true; // Allow setting tracks as notification sounds
    private boolean alarmEnabled = true;        // Allow setting tracks as alarm sounds
    private boolean shareEnabled = true;        // Allow sharing a track from the context menu
    private boolean shareMenuEnabled = true;    // Allow sharing what is playing from the options menu
    private boolean needRefreshAction;  // Show a refresh action in the menu
    private Toast toast = null;
    /**
     * Both colors start at the same value. When applyToolbarColors(-1) finds no toolbar_theme
     * attribute, activeColor keeps this start value and inactiveColor copies it.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * True between onServiceConnected and either onStop or a disconnect. onStop unbinds only when
     * it is set.
     */
    private boolean serviceBound = false;
    /**
     * Blocks a second bindService call from onStart while a bind is still in progress. onStop
     * resets it together with serviceBound, so the next onStart binds again.
     */
    private boolean bindPending = false;
    private boolean playlistExpandable; // Can load the playlist
    /**
     * Phase of the blink: when true the next tick shows the current time, when false it hides it,
     * and each tick flips it.
     */
    private boolean blinkOn = false;
    private View trackInfoView;
    /**
     * Created with the activity on the main thread, so runnables posted from the metadata
     * callbacks run on the thread that owns the dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on first creation. -1
     * means none. Whichever of onServiceConnected and refreshPlaylistView first has both a
     * playlist and a service consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() can return null once the
            // service is gone, which is why every later use checks audioService for null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before the playlist handoff, so the seek bar and title reflect
            // whatever the service was already playing when the activity reattaches.
            refreshPlaybackUi();
            // A service paused on this list starts the time display blinking, matching what
            // AudioServiceReceiver does when a Paused broadcast arrives.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // The playlist handoff needs both sides. If the playlist has not finished loading yet,
            // PlaylistManagerReceiver performs the sync when the load broadcast arrives.
            if (playlist != null && audioService != null) {
                // Check for an existing current playlist
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this screen's playlist.
                // Playback is not started: the queue is reset to the first entry and
                // play-when-ready is turned off.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // Use this UI-held one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                } else {
                    // When the service already holds one of this screen's playlists, the service's
                    // instance is adopted. The adapter then shows the service's current item and
                    // state instead of a fresh copy.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // If it's from one of our playlists, use the service's playlist
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(currentPlaylist);
                    }
                }

                // An explicit track from the launching intent wins over a generic auto-play. Both
                // flags are cleared so the request runs only once, even if the service reconnects
                // later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons are refreshed last because currentShuffleMode and currentRepeatMode fall back
            // to the playlist and service values assigned above.
            setPlaybackModes();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here. audioService keeps its reference, so code that checks
            // audioService for null but not serviceBound can still reach a disconnected service.
            serviceBound = false;
        }
    };
    // Toggles the current time display while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing toggles before setCurrentTime or refreshPlaybackUi has looked up the
            // current-time view and cached it in the field.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * -1 marks the app name resource as unresolved. onCreate resolves it once, and the share code
     * uses it for its fallback text.
     */
    int appNameResId = -1;
    /**
     * Polls the service once a second and reposts itself only while playback is running. A pause
     * or stop therefore ends the loop without an explicit cancel.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Without a service the loop ends here and does not repost.
            if (audioService == null)
                return;
            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has no position yet. The bar is still set to
                // -1, but the label shows "0:00" instead of a formatted negative time.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                // The bar's range was set from getDuration in refreshPlaybackUi, so the positions
                // set here fall on the same scale.
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };
    /**
     * volatile, so a value written by a metadata callback is seen by the next isDifferentFromLast
     * check. A live stream whose URI equals this value is shown with empty stream info instead of
     * being fetched again. It is saved and restored under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Vertical offset of the info dialog's ScrollView. It is captured in onSaveInstanceState,
     * restored in onCreate and applied by a posted scroll in onPrepareDialog. showTrackInfo resets
     * it to 0 for every new item.
     */
    int trackInfoScrollY;
    // Track info
    String trackInfoTitle;      // Main title
    String trackInfoAlbum;      // Album
    String trackInfoArtist;     // Artist
    String trackInfoYear;       // Year
    String trackInfoShoutcast;  // Shoutcast info for shoutcast stream
    String trackInfoDescription; // Description of the track
    TrackInfoTask trackInfoTask;    // The task loading the track info
    /**
     * True from the moment dialog 2 is requested until its OK button or a cancel. It is saved
     * across recreation, onPrepareDialog fills the views only while it is true, and onCreate uses
     * it to pick a file age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. onPrepareDialog reads it for dialog 3 and starts a fetch,
     * and it is parceled across recreation. It is cleared when a result arrives, on cancel, on an
     * asset error and in onDestroy.
     */
    AudioItem gettingTrackItem;

    /**
     * Builds the share text. With title, artist, album and year set, the result is "Title (Artist,
     * Album, Year)". With only a year it is "Title (Year)". A link URI is appended after a space
     * when the item has one. With no title the URI alone is used, and with neither the string is
     * empty, so the listening_to format receives "".
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example with only album "A" and year "1999": the no-artist branch builds " (A,
                // 1999)", so the text becomes the title followed by that suffix.
                if (hasArtist || hasAlbum || hasYear) {
                    String extra = " (";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum)
                            extra += ", " + album;
                        if (hasYear)
                            extra += ", " + year;
                    } else {
                        if (hasAlbum) {
                            extra += album;
                            if (hasYear)
                                extra += ", " + year;
                        } else if (hasYear)
                            extra += year;
                    }
                    extra += ")";
                    text += extra;
                }
                // The link is only appended inside the titled branch. An untitled item falls to
                // the URI-only branch below, so the URI never appears twice.
                if (item.isShareableLink()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // Just use the URI
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Set ringtone with permission check
     *
     * @param requestCode The code to request ringtone and notification permissions
     * @param trackIndex  The track to use
     */
    private void setWithPermission(int requestCode, int trackIndex) {
        // The values are stored first so the rationale dialog's listeners and
        // onRequestPermissionsResult can use them after this method has returned.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two permissions are involved. WRITE_SETTINGS is checked by the caller through
        // canWriteSettings. This method handles external storage, which is needed to write the
        // ringtone file.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Failed - do we need to explain?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // user has previously disallowed - need to explain
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is passed as the request code, so
                                // onRequestPermissionsResult's switch chooses the ringtone type
                                // from it and reads the index from pendingTrackIndex.
                                ActivityCompat.requestPermissions(Audio515884.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // In all other cases, when the dialog is closed clear the pending vars
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                // Simply try to request it
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already has permission
            switch (requestCode) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping used
                // by the context-menu group ids and onRequestPermissionsResult. Any other code
                // sets nothing.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending values are cleared after a direct set, so a later result callback has
            // nothing to replay.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Get the read playlist from the data file, if possible
     *
     * @param fileAge The maximum age of the file
     */
    private void loadPlaylist(long fileAge) {
        // PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts for this request.
        // NOT_LOADED leads to expandPlaylist, and LOADED hands the list to the screen and the
        // service.
        Intent playlistIntent = new Intent("com.mivorio.dev377547.app795739.Audio515884.PlaylistManager.action.LOAD", null,
                this, Audio515884_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515884_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS", fileAge);
        startService(playlistIntent);
    }


    /**
     * Fill the ShoutCast info for this track item
     *
     * @param item The track expecting info
     * @param info The ShoutCast info about it
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Passing null or the shared empty instance both mean there is no stream info: the title
        // stays plain and the Shoutcast section is blanked, which hides it in onPrepareDialog.
        if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String line = System.getProperty("line.separator");
            String infoName = info.getSongTitle();
            // A non-empty station name is placed under the track title after one blank line.
            if (infoName.length() > 0)
                trackInfoTitle = item.title + line + line + infoName;
            else
                trackInfoTitle = item.title;
            String infoText = "";
            // Any non-zero online value counts as online.
            infoText += getString(info.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    line;
            // Each line except the bitrate line ends with the platform separator, so the text has
            // exactly five lines (status, listeners, peak, max, bitrate) and no trailing break.
            infoText += getString(R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners) + line;
            infoText += getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + line;
            infoText += getString(R.string.metadata_max_listeners,
                    info.maxListeners) + line;
            infoText += getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = infoText;
        }
        // Live streams provide no artist, album or year, so these fields are cleared. Clearing
        // them keeps values from a previously viewed track out of the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Show the track info already loaded
     *
     * @param item The track expecting info
     * @param info The ShoutCast info about it
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // These are cleared before the post, so onDestroy and the cancel listener of dialog 3 no
        // longer see a running task once a result exists.
        trackInfoTask = null;
        gettingTrackItem = null;
        // The dialog work is posted to the handler rather than run inline, so the metadata
        // callback can call this method without touching dialogs from its own call stack.
        if (handler != null)
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown, so the two are never on screen together.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // A new track always opens scrolled to the top. Only a restored dialog reuses
                    // the saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(item.uri);
                }
            });
    }

    /**
     * The button is looked up on every call, so this does nothing before the music controls have
     * been inflated.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) return;

        int iconColor;
        // SHUFFLE keeps whatever drawable the button already has and only changes its tint.
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iconColor = inactiveColor;
                break;
            case SHUFFLE:
                iconColor = activeColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iconColor = inactiveColor;
                break;
        }
        // SRC_IN replaces every visible pixel of the drawable with the chosen color, so the icon
        // takes on the active or inactive color fully.
        shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Set the shuffle mode, save it and report it via toast
     *
     * @param mode    The shuffle mode
     * @param message The message to notify, if not null
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String message) {
        // Choosing SHUFFLE reshuffles this screen's list immediately, even if it was already
        // shuffled.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service holds the very same object, it was already shuffled above and is
                // not shuffled twice. A different object, or any service list when this screen has
                // none, gets its own shuffle.
                boolean isDifferent = playlist != null ?
                        !servicePlaylist.isSameInstance(playlist) : true;
                if (isDifferent)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so a savedShuffleMode call right after this
                // returns the new value.
                prefsEd.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Only ONE_TRACK uses the repeat-one icon. ALL_TRACKS shares the plain repeat icon with OFF
     * and differs from it only in color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) return;
        int iconColor;
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconColor = inactiveColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iconColor = activeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // This tint is overwritten by the SRC_IN filter applied after the switch, so
                // activeColor is what shows.
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                iconColor = activeColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconColor = inactiveColor;
                break;
        }
        imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Set the repeat mode, save it and report it via toast
     *
     * @param mode    The repeat mode
     * @param message The message to notify, if not null
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        // Unlike setShuffleMode, the service is told through its own setRepeatMode rather than by
        // writing into its playlist.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("REPEAT_MODE", mode.name());
                // As with shuffle, the synchronous commit lets the next currentRepeatMode call,
                // such as the next press of the repeat button, read the value just stored.
                prefsEd.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Show a confirmation dialog
     *
     * @param message The message to show
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. Back or a
        // tap outside goes to the cancel listener instead, so callers must reset their state in
        // both.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only while the service is playing this screen's playlist. If
     * another playlist is playing, the play button stays visible so this list can be started.
     */
    private void updateControls(boolean playing) {
        boolean hasPlaylist = playing;
        if (hasPlaylist)
            hasPlaylist = isPlayingPlaylist();
        // Both buttons are looked up lazily and cached in their fields, and exactly one of them is
        // visible after this call.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(hasPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(hasPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Check if this track is different from the last bad one
     *
     * @param htmlBuffer The uri to check
     * @return true if it is different, false if it is the last bad one or null.
     */
    private boolean isDifferentFromLast(String htmlBuffer) {
        // Example: after a failed fetch has stored URI X, checking X returns false and any other
        // non-null URI returns true. A null URI always returns false.
        if (htmlBuffer != null && !htmlBuffer.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Ask for the permission to write settings before setting a ringtone
     *
     * @param requestCode The code to request ringtone and notification permissions
     * @param trackIndex  The track to use
     */
    private void setWithPermissionRingtone(int requestCode, int trackIndex) {
        // Stored before the dialog, so onActivityResult can resume with setWithPermission after
        // the settings screen returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request code 50 is the one onActivityResult checks for when this screen
                        // returns.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app directly
                        // rather than the general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev377547.app795739"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // In all other cases, when the dialog is closed clear the pending vars
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Synchronize the service playlist with the new one from the manager
     *
     * @param newPlaylist The new playlist
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // With no service or no new list, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            // PlaylistManagerReceiver assigns playlist = newPlaylist before calling this, so the
            // identity check below then asks whether the service already holds the newly loaded
            // object itself.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Shared playlist state is reset before comparing, so the identity checks below
                // start from a clean state.
                Playlist.resetState();

                // When the service already holds the very same object as this screen, the index is
                // already correct and the remapping is skipped.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // Example: the service is playing another screen's list. This return leaves
                    // that list in place and the service is not given newPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Loaded playlist is different from the service and UI playlists
                        return;
                    }
                    // Keep the current item of the service's playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only if it still points at the item being
                    // played. Otherwise the item is searched for in the new list, first as an
                    // equal item and then by URI alone, so a track whose metadata changed is still
                    // found.
                    if (currentIndex == -1 ||
                            !AudioItem.same(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one past the end of the new list leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes the service's playback state, which saveListPosition later
                // stores under playerState.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // This line also runs when the service had no playlist at all, so the service always
            // ends up holding newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are dropped without creating a toast.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;
        // A single Toast is reused, so rapid mode toggles replace the message instead of queuing
        // several toasts.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast == null)
            return;
        toast.setText(message);
        toast.show();
    }

    /**
     * Specify the active color for music controls
     *
     * @param activeColor The primary color, or -1 to default to contrasting with the theme
     */
    private void applyToolbarColors(int activeColor) {
        if (activeColor == -1) {
            // Use the theme color, if any, as the controls color
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                activeColor = themeColor;
                this.activeColor = themeColor;
            }
        } else {
            // Otherwise, use this
            this.activeColor = activeColor;
        }
        // inactiveColor starts as the active color and is replaced by getInactiveColor only when
        // the theme defines toolbar_theme. The shuffle and repeat indicators use it.
        inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int themeColor = ThemeUtils.getThemeColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(themeColor, this.activeColor);
        }

        // Set the colors on the active button controls
        ImageView playView = (ImageView) findViewById(R.id.play);
        // Play, pause, title, times, previous and next take the active color. Shuffle and repeat
        // take inactiveColor until updateShuffleIcon or updateRepeatIcon recolor them.
        if (playView != null)
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        // Title and times text
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(this.activeColor);

        // These locals shadow the fields of the same name, so the views cached in the fields are
        // not changed here.
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(this.activeColor);

        // Previous and next
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Repeat
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(this.activeColor);
    }

    /**
     * Set the item at this position as the specified ringtone
     *
     * @param position The index for the item
     * @param type     The type of ringtone to set
     */
    private void setRingtone(final int position, final int type) {
        // Check if external storage is available
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // The checks run in order: storage, playlist, valid index, live stream, and then telephony
        // for the ringtone type only. The first failing check shows its own long toast.
        if (playlist != null) {
            AudioItem item = null;
            // An out-of-range position leaves item null, which reports could-not-get-item instead
            // of throwing.
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The work is handed to SetRingtoneService with the item, the playlist folder
                    // and the type. Its result broadcasts are registered for SetRingtoneReceiver
                    // in onStart.
                    Intent intent = new Intent(Audio515884.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the text for the total duration
     *
     * @param s The time in minutes:seconds format
     */
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Play the selected track index
     *
     * @param trackIndex The index for the track
     */
    private void playTrack(int trackIndex) {
        // The playlist index moves even if the adapter lookup below finds no item and nothing is
        // played.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // The item is read from the adapter rather than from the playlist. An index the adapter
        // cannot resolve (a null item) makes the whole call do nothing.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null)
            item = (AudioItem) playlistAdapter.getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);     // Mark the current one as playable
            audioService.startIndex = 0;            // Mark as first entry
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi overwrite the status with the
            // new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                // Need to bind first - the rest is done when the service is connected
                bindPending = true;
                // The same play intent is used to bind, so the service is both started and bound.
                // onServiceConnected then refreshes the UI in place of the refreshPlaybackUi call
                // in the else branch.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Set the text for the current position
     *
     * @param s The time in minutes:seconds format
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the "material" theme is present.
        return themeChecker.isReachable(this, "material");
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts. A read-only mount reports a different state and is treated as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Get the type label for the ringtone type
     *
     * @param type The type of ringtone
     * @return The label for that type
     */
    private String getTypeLabel(int type) {
        // Only the three RingtoneManager types are valid. Any other value throws, which would fail
        // the caller's Toast.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Set the status text heading for the track info
     *
     * @param s The text
     */
    private void setTrackTitle(String s) {
        // statusText is stored even when the view is missing, so it can be saved in
        // onSaveInstanceState and re-applied on recreation.
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Start the playlist expanding immediately
     */
    private void expandPlaylist() {
        // Uses the application context, while loadPlaylist and savePlaylist pass the activity
        // itself.
        Intent expandIntent = new Intent("com.mivorio.dev377547.app795739.Audio515884.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio515884_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.id = "Audio515884/playlist_14";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The shuffle and repeat modes are taken from saved preferences so the rebuilt list keeps
        // the user's choice.
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The empty expanded list is handed to the manager through its static slot before the
        // intent is sent, and the intent carries the resource array ids to fill it. The result
        // arrives as PLAYLIST_EXPANDED.
        Audio515884_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio515884_track_files);
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio515884_track_titles);
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio515884_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio515884_track_types);
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515884_playlist.json");
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
        // stops it.
        startRefreshProgress();
    }

    private void refreshPlaylistView() {
        // Before onCreate has found the list view there is nothing to fill.
        if (recycler == null)
            return;
        // Refresh the view
        if (recycler.getAdapter() == null) {
            // The first call creates the adapter with this activity as all three listeners and the
            // row layout. Later calls only swap its playlist, which keeps the adapter instance.
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio515884));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        // The list position is restored before the auto-play checks, because playTrack does not
        // scroll.
        restoreListPosition();

        // Otherwise, have it autoplay if it's expected, but only if it's possible to play
        if (playlist == null || audioService == null)
            return;

        // Auto-play runs only when the service is idle (stopped) or is paused on a different
        // playlist. That way reopening the screen does not restart a list that is already playing.
        // The requested track is consumed either way.
        if (autoPlayTrack >= 0) {
            // Play the requested track unless this playlist is already playing
            Playlist currentPlaylist = audioService.getPlaylist();
            // Example: with the service paused on another screen's list and autoPlayTrack 2,
            // playTrack(2) runs. Paused on this same list, nothing plays, yet autoPlayTrack still
            // becomes -1.
            boolean alreadyPlaying = playlist.isSamePlaylist(currentPlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (pendingAutoPlay) {
            // Otherwise, simply auto-play, if it's not playing.
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean alreadyPlaying = playlist.isSamePlaylist(currentPlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                playTrack(0);
            }
        } else {
            // With no request, pendingAutoPlay is left unchanged.
            return;
        }
        // Reached after either request branch, so pendingAutoPlay is cleared whether or not
        // playback actually started.
        pendingAutoPlay = false;
    }

    /**
     * Get the shared preferences for the audio player
     *
     * @return the shared preferences
     */
    private SharedPreferences getPrefs() {
        // The name is shared across audio screens, so shuffle and repeat choices apply to every
        // player screen that uses this file.
        return getSharedPreferences(
                "com.mivorio.dev377547.app795739.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Get the reliable latest repeat mode setting
     *
     * @return The current repeat mode setting
     */
    private Playlist.RepeatMode currentRepeatMode() {
        // The saved value wins. savedRepeatMode returns OFF as its default whenever preferences
        // exist, so the playlist and service fallbacks apply only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = savedRepeatMode();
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

    private Playlist.ShuffleMode currentShuffleMode() {
        // Same order as currentRepeatMode: the saved preference, which defaults to SEQUENTIAL,
        // then the playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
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
     * Get the user's saved repeat mode setting
     *
     * @return The saved repeat mode setting
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches an enum
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Get the user's saved shuffle mode setting
     *
     * @return The saved shuffle mode setting
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL, so this method returns null only when getPrefs
            // does.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scroll to the last position viewed, if it was saved
     */
    private void restoreListPosition() {
        // getPreferences is scoped to this activity class, unlike getPrefs, so the scroll position
        // is stored per screen.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Nothing saved yet means row 0, so a first visit starts at the top.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {
        // Called from onPause and before a manual refresh, so the position survives both leaving
        // the screen and an expansion that rebuilds the list.
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example while the list is empty. It is stored
            // as 0 so restoreListPosition scrolls to the top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Check whether the service is playing this list
     *
     * @return True if this list is being played
     */
    private boolean isPlayingPlaylist() {
        // Uses isSamePlaylist, which syncPlaylist treats separately from isSameInstance. Every
        // transport control, the seek listener and AudioServiceReceiver gate on this result.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // From API 23, have to check permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony. Only an explicit
        // PHONE_TYPE_NONE blocks ringtones.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With access granted, the parked request goes on into setWithPermission, which
                // next checks storage permission. If access is still missing, the request is
                // dropped.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setWithPermission(pendingRequestCode, pendingTrackIndex);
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
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The play button always puts this screen's playlist into the service and resumes
                // from the playlist's current index, or from 0 when there is no playlist.
                audioService.setPlaylist(playlist);     // Mark the current one as playable
                audioService.startIndex = 0;            // Mark as first entry
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Example: a list whose current index is 4 sends TRACK_INDEX 4. With no list, 0 is
                // sent and setPlaylist has been given null.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
                startService(intent);
                // The results of these two calls are discarded.
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent whenever a service exists, even if it is playing another
                // screen's list. Previous and next check isPlayingPlaylist first.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next act on the service only while it is playing this list. Otherwise they
            // just move the local selection and redraw the rows, without starting playback.
            if (isPlayingPlaylist()) {
                // Let the service do the work
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                // Let the service do the work
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // The mode is re-read from currentShuffleMode on each press, so the toggle follows
                // the saved preference and not the icon's color.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press steps the repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS, then back to
            // OFF.
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            // Toggle
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager has to exist before onStart registers the three receivers
        // with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio515884_activity_title);

        // The controls stub is inflated before the button lookups below, so buttons from
        // music_controls can be found and given this activity as their listener.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated controls' own id, which onToolbarSwatchReady relies on when
            // it looks up R.id.music_controls.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Music controls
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // This must run before restoring state. Nothing here checks recycler for null, so the
        // layout must contain R.id.recycler.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 marks the app name as unresolved, so it is looked up only once per instance.
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        boolean restoringTrackInfo;
        // State is restored before the load decision below, because showingTrackInfo and the
        // in-flight item choose the file age passed to loadPlaylist.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running when the activity was saved counts as restoring track
            // info, so the saved playlist file is read regardless of age.
            if (gettingTrackItem != null)
                restoringTrackInfo = true;

            // Metadata
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Applying the saved status here puts it on the title view before the service
            // reconnects and refreshPlaybackUi decides whether to replace it.
            if (statusText != null)
                setTrackTitle(statusText);

            // These three flags restore the refresh-menu state. When the manager is idle,
            // playlistExpandable is recomputed below and needRefreshAction may be set again.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Extras are read only on first creation, so a rotation does not trigger auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // If the manager is already loading, no second load is started and the broadcast will
        // deliver the playlist. When there is no saved state, the expandable flag is recomputed so
        // the refresh action matches the playlist's source.
        if (!Audio515884_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio515884_track_types,
                    R.array.Audio515884_track_files);
            // An expandable playlist is read from its JSON file. That file is accepted for up to
            // 86400000 ms (24 hours). When track info is being shown or restored, an age of 0 is
            // passed instead. Otherwise the playlist is built directly from the resource arrays.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
                        86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the same id, source, modes and owner that expandPlaylist uses, and shown at
                // once.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.id = "Audio515884/playlist_14";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Audio515884_track_files,
                        R.array.Audio515884_track_titles,
                        R.array.Audio515884_track_descriptions,
                        R.array.Audio515884_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio515884_track_types,
                        R.array.Audio515884_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is in the middle of an expansion, the spinner is restored, and
            // PLAYLIST_EXPANDED will stop it.
            if (Audio515884_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ad manager
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads go into contentAdLayout here, and again in onDelayedAdLoad.
        AdManager.showAds(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            // Save the current display rotation
            lastRotation = d.getRotation();
        }
        // -1 requests theme-derived colors until onToolbarSwatchReady supplies the real swatch.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 is created once and then reused by showDialog. trackInfoView keeps its
            // content view so that onPrepareDialog and onSaveInstanceState can reach the text
            // views and the ScrollView.
            case 2:
                // Show the metadata for this item in a custom view
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear the flag, so a later save does not
                                // bring the dialog back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Dialog 3 is only a spinner. The fetch starts in onPrepareDialog, which runs
                // every time the dialog is shown, including after a restore.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running fetch. The item is
                        // cleared so the fetch is not resumed after recreation.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Remove what is disabled
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept for the spinner. If a spinner was requested before the menu
        // existed, it is started now.
        if (needRefreshAction) {
            // The menu item is kept so startRefreshProgress and stopRefreshProgress can set or
            // clear its action view later.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showAds(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The running metadata task is cancelled so its callbacks cannot post dialogs to a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        // Nulling the service makes callbacks that arrive later skip their service work.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            handled = true;
            // The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
            // restore it when PLAYLIST_EXPANDED arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.share) {
            handled = true;
            String line = "";
            // The playing track takes priority, then the playlist's current item, and finally the
            // app name. The service title is skipped when it equals the no_track placeholder.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String lastTitle = audioService.getNowPlayingText();
                if (lastTitle != null && lastTitle.length() > 0 &&
                        !lastTitle.equals(getString(R.string.no_track))) {
                    line = getString(R.string.listening_to, lastTitle);
                }
                // Example: now-playing text T with a shareable current item gives the listening_to
                // text for T, a space, and then the item's URI. With no usable title, only the URI
                // is shared.
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isShareableLink()) {
                        if (line.length() > 0)
                            line += " ";
                        line += currentItem.uri;
                    }
                }
            } else {
                // Nothing playing - use what is on the playlist
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    line = getListeningText(playlist.getCurrentItem());
            }
            if (line.length() == 0) {
                line = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }

            // ACTION_SEND is started directly, without a chooser.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain"); // set mime type plain text
            shareIntent.putExtra(Intent.EXTRA_TEXT, line);
            startActivity(shareIntent);
        } else if (id == R.id.shuffle_mode_off) {
            // Shuffle changes from the menu leave handled false, so the superclass also receives
            // the event.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat changes from the menu are consumed only when a playlist exists. Otherwise the
            // menu event goes on to the superclass.
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (id == R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved on every pause, so it is kept even if the process is stopped
        // later.
        saveListPosition();
        // Cleared on every pause; set again only when a configuration change retains the instance.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The views are refilled from the stored fields each time the dialog is shown.
                // Empty sections are hidden together with their heading and rule.
                if (showingTrackInfo && trackInfoView != null) {
                    // Simply update from variables
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to track_has_no_title instead of hiding the
                        // row, so dialog 2 always has a title.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View rule = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (rule != null)
                            rule.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (rule != null)
                            rule.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    rule = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (rule != null)
                            rule.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (rule != null)
                            rule.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    rule = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (rule != null)
                            rule.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (rule != null)
                            rule.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rule = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (rule != null)
                            rule.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (rule != null)
                            rule.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    rule = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (rule != null)
                            rule.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied only when there is a description,
                            // because the ScrollView lookup sits in that branch.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            final ScrollView finalScrollView = scrollView;
                            if (scrollView != null) {
                                // The scroll is posted because the ScrollView has no laid-out
                                // height until after this pass. Scrolling immediately would be
                                // clamped to 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // trackInfoScrollY is read when the post runs, not when it
                                        // is queued.
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (rule != null)
                            rule.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Starting the lookup from dialog preparation means that re-showing dialog 3 after
                // recreation with a restored gettingTrackItem starts the fetch again.
                AudioItem item = gettingTrackItem;
                if (item != null) {
                    // Live streams query Shoutcast metadata. Files are read through
                    // AssetInfoTask for bundled assets and StreamInfoTask otherwise. Each
                    // path stores its task in trackInfoTask so cancel and onDestroy can stop it.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLast(item.uri)) {
                            // gettingTrackItem is set again so the fetch survives a configuration
                            // change through onSaveInstanceState.
                            gettingTrackItem = item;
                            HttpMetadataTask metadataTask = new HttpMetadataTask(new Audio515884MetadataCallback(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            // A URI matching lastBadHtml skips the network and shows dialog 2 with
                            // empty stream info. showTrackInfo also clears the task and the item.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackItem = item;
                        Audio515884InfoCallback listener = new Audio515884InfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetMetadataTask = new AssetInfoTask(listener);
                            trackInfoTask = assetMetadataTask;
                            String assetPath;
                            try {
                                assetPath = item.uri;
                                // Prefix the playlist folder, if any
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open asset
                                // "music/a.mp3". A null or empty folder uses the URI as it is.
                                if (playlistFolder != null && !"".equals(playlistFolder))
                                    assetPath = playlistFolder + "/" + assetPath;
                                // When the asset cannot be opened, IOException leads to the
                                // fallback runnable, which shows the title and description only.
                                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                                assetMetadataTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null)
                                    handler.post(new Audio515884TrackInfoFallback(this, item));
                                // Returning here skips the shared exit. The dialog is removed
                                // through the posted runnable.
                                return;
                            }
                        } else {
                            StreamInfoTask fileMetadataTask =
                                    new StreamInfoTask(listener);
                            trackInfoTask = fileMetadataTask;
                            fileMetadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, dialog 3 is removed and a toast is shown.
                    if (handler != null)
                        handler.post(new Audio515884ErrorToast(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks are set from currentShuffleMode and currentRepeatMode each time the menu
        // opens, so they follow changes made with the buttons.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem setItem;
        if (modeItem != null) {
            subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                setItem =
                        subMenu.findItem(
                                shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off :
                                        R.id.shuffle_mode_on);
                if (setItem != null)
                    setItem.setChecked(true);
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                setItem = subMenu.findItem(id);
                if (setItem != null)
                    setItem.setChecked(true);
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For requests for ringtone, notification and alarm sounds
        switch (requestCode) {
            // The request code chooses the ringtone type. The track index is taken from
            // pendingTrackIndex because the callback does not carry it. Empty result arrays mean
            // the request was cancelled.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // In all cases clear the pending vars
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on return. An EXPANDED status re-runs the expansion,
        // and a SAVED status reads the file with the 24-hour limit.
        if (playlistExpandable) {
            // Refresh ads
            AdManager.resetAds();
            // Other statuses start neither a load nor an expansion when the screen returns.
            PlaylistStatus status = Audio515884_PlaylistManager.readStatus(this);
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
        // Marks that the activity is being recreated for a configuration change rather than
        // finished.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The in-flight item is saved so onCreate treats the track info as being restored.
        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        // Saved under LastBad7Html, the same key onCreate reads, so a stream that failed stays
        // skipped after recreation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The live scroll offset is captured here because the dialog view is rebuilt after
                // recreation.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Metadata
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh-menu flags are saved so the refresh action and a pending spinner come back
        // after recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Establish a connection with the service
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The START intent binds with BIND_AUTO_CREATE, so the service is created if needed.
            // onServiceConnected finishes the setup.
            Intent intent = new Intent("com.mivorio.dev377547.app795739.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered in onStart and removed in onStop, so broadcasts reach only
        // a visible activity.
        if (serviceReceiver == null) {
            // AudioServiceReceiver handles these actions and ignores all of them while the service
            // is not playing this screen's list.
            IntentFilter filter = new IntentFilter("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev377547.app795739.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev377547.app795739.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // Handle playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev377547.app795739.Audio515884.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev377547.app795739.Audio515884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev377547.app795739.Audio515884.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev377547.app795739.Audio515884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev377547.app795739.Audio515884.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The UI is refreshed against any service already bound. A new bind refreshes again in
        // onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only if no save is already running, so two writes to the same JSON
        // file do not overlap.
        if (playlistExpandable &&
                !Audio515884_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Unbinding on stop pairs with binding on start. Both flags are reset so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clear these references
        trackTitleView = null;
        // References to views are dropped so the progress and receiver code find the views again
        // after restart.
        seekBar = null;
        // This also clears startProgressWhenReady, so the spinner does not restart on its own when
        // the menu is rebuilt.
        stopRefreshProgress();
    }

    /**
     * Apply the toolbar swatch colors to the music controls
     *
     * @param closestThemeColor The background color for the music controls, or -1 for none
     * @param highContrastColor The color for the controls
     */
    @Override
    protected void onToolbarSwatchReady(int closestThemeColor, int highContrastColor) {
        // -1 means no swatch. The background is left alone but the control colors are still
        // applied.
        if (closestThemeColor != -1) {
            toolbarColor = closestThemeColor;

            // Apply to music controls, if any
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(highContrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515884_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent detailIntent = null;
        // The item id is the track index, because onCreateItemContextMenu passes trackIndex as
        // each item's id. Group ids select the action: 1 to 3 are sound types, 4 is share, 6 is
        // track info.
        int trackIndex = item.getItemId();
        // onCreateItemContextMenu only adds items with a valid index, so an item id of -1 comes
        // from somewhere else and is left to the superclass.
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Without write-settings access the settings screen is opened first, and the
                    // storage check follows on return.
                    if (canWriteSettings())
                        setWithPermission(1, trackIndex);
                    else
                        setWithPermissionRingtone(1, trackIndex);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setWithPermission(2, trackIndex);
                    else
                        setWithPermissionRingtone(2, trackIndex);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setWithPermission(3, trackIndex);
                    else
                        setWithPermissionRingtone(3, trackIndex);
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Share the selected track and its link, if any
                    if (playlist != null) {
                        // No isValidIndex check is made here. The index comes from
                        // onCreateItemContextMenu, which checked it when the menu was built.
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            String line = getListeningText(currentItem);
                            String lastTitle = line.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                                    : line;
                            detailIntent = new Intent(Intent.ACTION_SEND);
                            detailIntent.setType("text/plain"); // set mime type plain text
                            detailIntent.putExtra(Intent.EXTRA_TEXT, lastTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (detailIntent != null)
                        startActivity(detailIntent);
                }
                break;
            case 6:
                // Get the info for this track
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // The item must be stored before showDialog(3). onPrepareDialog reads it
                        // to choose the fetch, and when it is null it only shows the error toast.
                        gettingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Play the clicked item
        if (trackIndex < 0)
            return;
        // playTrack does nothing if the adapter has no item at this index.
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for rows that have an item. Ringtone requires
                // telephony, matching the check in setRingtone.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                // A valid index with a null item gets a generic header and no track-info entry,
                // but still gets the sound and share entries.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    private void setPlaybackModes() {
        // The icons are drawn from the resolved modes, which come from the saved preferences
        // whenever they exist.
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking() {
        // Visibility is restored so the time is not left hidden if the timer stops while it is in
        // its off state.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the service's state only when the service is playing this list. Otherwise the controls
     * are reset to "no track". The seek bar is looked up again every time because onStop drops the
     * reference.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    // The maximum is set from getDuration before the progress, so the position
                    // lands on the right scale.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing meaningful is shown, so newer
                    // now-playing text from a broadcast is not overwritten.
                    if (trackTitleView == null ||
                            statusText == null ||
                            (statusText != null && statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00, just like an unknown position.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Continue the progress while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this list is the one playing.
                        // Programmatic setProgress calls from the polling loop are ignored.
                        if (fromUser && audioService != null) {
                            boolean inPlayer = isPlayingPlaylist();
                            if (inPlayer)
                                audioService.seekTo(progress);
                            // The time label follows the drag even when this list is not the one
                            // playing.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updateControls(audioService.isPlaying());
            } else {
                // Everything is reset whenever this list is not playing, even if the service is
                // busy with another screen's list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // No playlist item is playing any more
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev377547.app795739.Audio515884.PlaylistManager.action.SAVE", null,
                this, Audio515884_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515884_playlist.json");
        // The list is handed over through the manager's static slot before the intent is sent, the
        // same handoff expandPlaylist uses.
        Audio515884_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startRefreshProgress() {
        // Example: when called from onCreate before the menu exists, refreshItem is null, so only
        // startProgressWhenReady becomes true and onCreateOptionsMenu starts the spinner later.
        boolean sameAction = refreshItem != null;
        if (sameAction)
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
        // Otherwise, it will be done in onCreateOptionsMenu
        startProgressWhenReady = !sameAction;
    }

    private void stopRefreshProgress() {
        // Removing the action view brings back the plain refresh icon.
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Registered with the local broadcast manager between onStart and onStop. Local broadcasts are
     * delivered on the main thread, so the handlers can touch views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are ignored, so this screen does not
            // mirror a different player.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.STATE");
                intent.getIntExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or does not match a state name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                // Example: a Paused broadcast shows the play button and starts blinking. Playing
                // redraws the whole UI through refreshPlaybackUi, which posts the poll again, and
                // stops blinking.
                switch (state) {
                    case Preparing:
                        // Reset the progress
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updateControls(false);
                        stopBlinking();
                        // Stopping blanks a real title but leaves the no_track text in place.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so they reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update the bar only while the seek bar reference is held,
                // and onStop drops it.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev377547.app795739.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatusText = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track, which refreshPlaybackUi then treats as replaceable.
                if (newStatusText == null || newStatusText.length() == 0) {
                    newStatusText = getString(R.string.no_track);
                } else {
                    // Text that arrives after playback has stopped is blanked, so a late message
                    // does not bring back a stopped track's title.
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newStatusText = "";
                    }
                }
                setTrackTitle(newStatusText);
            } else if (!"com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev377547.app795739.broadcast.ERROR".equals(action)) {
                // Error broadcasts put their message in the title line. An error without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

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
     * Also registered only between onStart and onStop, so a load or expansion that finishes while
     * the screen is stopped goes unseen here. onRestart then rereads the manager's status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev377547.app795739.Audio515884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if it has none or the same one
                boolean syncCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // The decision is made before playlist is replaced, comparing against the old
                    // list: the service follows the new list only if it had none or held this
                    // screen's previous list.
                    syncCurrentPlaylist = currentPlaylist == null ||
                            currentPlaylist.isSamePlaylist(playlist);
                }
                // The current modes are captured first because the loaded file may carry different
                // ones. The user's choice wins.
                Playlist.RepeatMode existingRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio515884_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;
                    // syncPlaylist runs before the view refresh, so the new list already carries
                    // the service's current index and state when the rows are drawn.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    setPlaybackModes();
                    // Saving after a load refreshes the file's age, so the next load within 24
                    // hours reads it again.
                    savePlaylist();

                    if (syncCurrentPlaylist) {
                        // audioService is non-null here whenever the flag is true, because the
                        // flag is only computed while a service exists.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev377547.app795739.Audio515884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the file could not be loaded, the list is rebuilt by expansion, and the
                // result later arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev377547.app795739.Audio515884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    syncCurrentPlaylist = currentPlaylist == null ||
                            currentPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode existingRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = currentShuffleMode();
                Playlist expandedPlaylist =
                        Audio515884_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Same handoff as the loaded case, but here no save is sent and the UI is not
                    // refreshed against the service.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    setPlaybackModes();

                    if (syncCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager provided no list.
                stopRefreshProgress();
            } else if (!"com.mivorio.dev377547.app795739.Audio515884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev377547.app795739.Audio515884.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING has an effect. Other statuses are ignored, and valueOf
                    // throws if the status name matches none of them.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
