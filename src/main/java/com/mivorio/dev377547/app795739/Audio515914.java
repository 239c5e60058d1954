/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by sending start-service intents for play, pause, stop, previous and
 * next. Loading and expanding the playlist happen in Audio515914_PlaylistManager, which answers
 * with local broadcasts handled by PlaylistManagerReceiver. Playback state comes back through
 * AudioServiceReceiver and a self-rescheduling progress runnable. The activity and the service can
 * each hold their own Playlist object, so the service connection, the load and expand handlers and
 * syncServicePlaylist reconcile the two, and many UI updates first check isPlayingThisPlaylist.
 * Shuffle and repeat modes persist in SharedPreferences, and the service binding and all receivers
 * live between onStart and onStop.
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
import com.mivorio.dev377547.app795739.Playlist.PlaylistSource;
import com.mivorio.dev377547.app795739.Playlist.RepeatMode;
import com.mivorio.dev377547.app795739.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio515914 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means unset. onCreate replaces it with the result of AppInfo.getAppNameResId, and both
     * share paths pass it to AppInfo.getAppName to build the fallback share text, so despite its
     * name it carries that value rather than a color.
     */
    int defaultColor = -1;

    /**
     * Names the SharedPreferences file read and written by getPrefs for the shuffle and repeat
     * modes. It is separate from the activity-private file returned by getPreferences, which holds
     * the list position.
     */
    private static final String PREFS_NAME = "com.mivorio.dev377547.app795739.AudioActivity";
    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK are written by saveListState into the
     * getPreferences file. SHUFFLE_MODE and REPEAT_MODE hold enum constant names in the PREFS_NAME
     * file and are read back with valueOf.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so the status line, the
     * refresh spinner and the expandable flag survive the activity being recreated.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Bundle keys for the track info flow: the last live-stream URI that hasNewHtml skips, the
     * item whose info was still being fetched, and whether dialog 2 was on screen.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Bundle keys for the text shown in the track info dialog and its description scroll offset,
     * so onPrepareDialog can refill the dialog after recreation without fetching again.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Registered in onStart only when null and set back to null in onStop, so each start registers
     * exactly one receiver. The same pattern applies to ringtoneReceiver and audioReceiver.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Refreshed from PodcastPreferences every time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * toolbarColor is the music controls background set in onToolbarSwatchReady. themeColor tints
     * the transport buttons, title and times, and the active shuffle and repeat states.
     * accentColor tints their inactive states. applyToolbarTheme keeps themeColor and accentColor
     * up to date.
     */
    private int toolbarColor;
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ParentChecker settingsHelper = new MivorioActivity.ParentChecker();
    private static boolean sEnabled = true;

    /**
     * The text last put in the title view, stored even when the view is missing. Several paths
     * compare it with R.string.no_track to decide whether to overwrite it, and it is saved in the
     * instance bundle.
     */
    private String statusText;

    // Ringtone type and track waiting for a permission grant
    private int pendingPermissionType = -1;
    /**
     * -1 in both fields means nothing is pending. Type codes are 1 for ringtone, 2 for
     * notification and 3 for alarm. The same numbers serve as permission request codes, and every
     * path that finishes or abandons the flow resets both fields to -1.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Views cached by lazy findViewById lookups. onStop nulls seekBar and trackTitleView so the
     * next use looks them up again.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * The inflated content of dialog 2. The trackInfo strings below fill it in onPrepareDialog and
     * are kept in the bundle, so the dialog can be rebuilt after recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. When it is non-null on recreation, onCreate treats
     * a fetch as in progress, and showTrackInfo clears it once results arrive.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch. It is cancelled when dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile so a write from another thread is seen here. hasNewHtml compares a live-stream URI
     * against it, and onPrepareDialog uses that result to skip the HTTP metadata fetch.
     */
    volatile String lastBadHtml;

    // Receive broadcasts from the audio service
    private AudioServiceReceiver audioReceiver;

    /**
     * Set from the binder in serviceConnection and cleared in onDestroy. Most actions silently do
     * nothing while it is null.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, so onStart and playTrack do not bind twice while a connection is
     * still pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Tracks the cache service connection made through cacheConnectionListener.
     */
    private boolean cacheBound = false;

    /**
     * One Toast is reused, so a new message replaces the visible one instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * audioCacheService is filled in by cacheConnectionListener. The download, delete and cancel
     * paths call it directly when it is set, and otherwise most of them send an intent to
     * AudioCacheService.
     */
    private CacheBinding cacheConnection;
    private AudioCacheService audioCacheService;

    /**
     * Each flag gates one context menu entry and is checked again in onContextItemSelected. The
     * ringtone entry also needs telephony.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;

    /**
     * showShareOption gates the per-track share entry. showShareAction decides whether the toolbar
     * share item stays in the options menu.
     */
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    private TextView trackTitleView;

    /**
     * playlistExpandable says whether the playlist goes through the manager's load and expand
     * service rather than being built in place. autoPlayPending asks the next bind or refresh to
     * start track 0.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    // Blinking animation for the current time text
    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides currentTimeView according to blinkVisible and then flips the flag,
     * so ticks alternate. It is started on Paused, and hideTrackTitleBlink stops it and forces the
     * view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // It reschedules itself only while the service reports it is playing, so the loop ends
            // on its own after a pause or stop. A position of -1 is shown as 0:00.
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created while the activity is being constructed, so posted runnables run on that thread.
     * showTrackInfo and onPrepareDialog post dialog and toast work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;

    // Our custom playlist
    private Playlist playlist;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;

    /**
     * Read from the "AutoPlayTrack" intent extra on a fresh launch only. -1 means none. Whichever
     * of refreshAdapter and onServiceConnected runs first with both a playlist and a service
     * consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
     * onPrepareDialog fills the views only while it is true, and it is saved so that onCreate can
     * pick the playlist load age.
     */
    boolean showingTrackInfo = false;
    /**
     * Builds share text from an item. A title followed by whichever of album, artist and year are
     * non-empty goes in parentheses, for example title Song, artist Band and year 1999 give "Song
     * (Band, 1999)". A shareable link adds a space and the URI. Without a title only the URI is
     * used, and a null item gives an empty inner text. The result always passes through the
     * listening_to format string.
     */
    private String describeItem(AudioItem item) {
        StringBuilder sb = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Empty and null count the same for each part, so a field holding only "" never
                // produces a stray comma.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    sb.append(title).append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ").append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                } else {
                    sb.append(title);
                }
                // The link is added only in the titled branch. The untitled branch below already
                // uses the URI as the whole text.
                if (item.isShareableLink()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.uri);
                }
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    sb.append(item.uri);
                }
            }
        }
        // The built text is the format argument, so callers get the localized wrapper even when
        // the inner text is empty.
        return getString(R.string.listening_to, sb.toString());
    }

    /**
     * Lower-cases the literal, which gives "audio_event".
     */
    static private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Second step of setting a sound, run once write-settings access is settled. It records the
     * pending type and track first, so the dialog callbacks and onRequestPermissionsResult can act
     * on them later. The type also serves as the permission request code, and a granted permission
     * maps 1, 2 and 3 straight onto the RingtoneManager types.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        // Setting a sound needs write access to external storage
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // When the permission is missing, the work continues in onRequestPermissionsResult under
        // the same code. For example, a notification request uses code 2 and comes back as
        // TYPE_NOTIFICATION.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Prompt the user with an explanation
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener handles both buttons. Only OK requests the
                                // permission, and Cancel falls into default, which drops the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Yes, go ahead and make the request.
                                        ActivityCompat.requestPermissions(Audio515914.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Fall through.
                                    }
                                    default: {
                                        // Nothing much to do in this case
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface enclosingDialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                // No explanation is needed, so the request goes out at once with the type as its
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already granted
            switch (type) {
                // A type outside 1 to 3 sets nothing, and the pending fields are still cleared
                // below.
                case 1: setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the JSON playlist file with the given maximum age.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and
     * the second answer starts an expand.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.action.LOAD", null,
                this, Audio515914_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515914_playlist.json");
        loadIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Receives fetched info for an item. It drops the fetch state at once, then posts the dialog
     * work to handler, which first removes progress dialog 3, then fills the trackInfo fields, and
     * finally shows dialog 2 so onPrepareDialog copies the fields into views.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            final AudioItem track = item;
            final ShoutcastInfo shoutcastInfo = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Compared by reference with the value ShoutcastInfo.empty() returns. That
                    // value, like null, means no station data, and the title is then used alone.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String trackTitle = track.title;
                        String description = shoutcastInfo.getSongTitle();
                        // With station data the dialog title becomes the track title, two line
                        // separators, and the current song title. For example "Station" and "Song
                        // A" give "Station", a blank line, then "Song A".
                        if (description.length() == 0) {
                            trackInfoTitle = trackTitle;
                        } else {
                            trackInfoTitle = trackTitle + newLine + newLine + description;
                        }
                        // A non-zero online field picks the online status string. The listener,
                        // bitrate and status lines are then joined with line separators into one
                        // block.
                        String online = Audio515914.this.getString(
                                shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        StringBuilder sb = new StringBuilder();
                        sb.append(online).append(newLine);
                        sb.append(Audio515914.this.getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners)).append(newLine);
                        sb.append(Audio515914.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(newLine);
                        sb.append(Audio515914.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(newLine);
                        sb.append(Audio515914.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                        shoutcast = sb.toString();
                    } else {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = track.description;
                    // Resetting the scroll offset makes a new dialog open at the top. Only a
                    // restored bundle value gives a non-zero offset.
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode use the plain shuffle icon in the inactive accent color.
     * SHUFFLE keeps the current drawable and tints it with the active theme color.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, reshuffling each
     * when shuffle is turned on. It then refreshes the icon, persists the constant name with a
     * synchronous commit, and shows the message only when one is given. The options menu passes
     * null, so it shows no toast.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold a different Playlist object than the activity, so the service's
        // copy needs its own update.
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // When the service holds the very same object, it was already shuffled above.
                // Shuffling again would only reorder it a second time.
                if (playlist == null || !audioPlaylist.isSameInstance(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        // getShuffleMode reads the stored preference first, so persisting here is what makes the
        // new mode stick for later reads and future launches.
        updateShuffleIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the repeat icon in the accent color. ONE_TRACK switches to the
     * repeat-one icon, and ALL_TRACKS keeps the repeat icon, both in the theme color.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
       }
    }

    /**
     * Pushes the mode to the service through its setter, writes it straight into the activity's
     * playlist, then updates the icon, persists the constant name and shows the message if one is
     * given.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves both buttons, so it must switch on the button it is given. The
     * cancel listener covers dismissal by back or an outside tap, which fires neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the two buttons is visible. The pause button appears only when the caller
     * reports playing and the service is playing this activity's playlist, so another playlist's
     * playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingThisPlaylist());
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
     * True for a non-null URI that differs from lastBadHtml. A null URI gives false.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Needs the cache service to be bound, because the path comes from its getFilePath. An empty
     * or null name counts as missing without touching the disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and then retargeted with setText on every call.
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
     * First step of setting a sound, used when the app may not change system settings. It records
     * the pending request, asks for confirmation, and on OK opens the write-settings screen for
     * this package with request code 50. onActivityResult then resumes with
     * setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        String message = getString(R.string.write_settings_permission_request);
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface enclosingDialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String p = "package";
                                String m = "com.mivorio.dev377547.app795739";
                                // The data URI has the form "package:" followed by the package
                                // name, which limits the settings screen to this app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(p + ":" + m));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Need to fall through to the default
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface enclosingDialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Looks the view up on first use and skips silently when the layout has none.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets the active and inactive tint colors and applies them to the controls. An argument of -1
     * resolves the text color of the toolbar_theme attribute. If that attribute is missing, the
     * current themeColor field is kept.
     */
    private void applyToolbarTheme(int themeColor) {
        // If the themeColor is -1, try to resolve it to the color in the theme associated with
        // the "toolbar_theme" style
        if (themeColor == -1) {
            int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, attrId));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        // The inactive color starts equal to the active one and is replaced by a dimmer variant
        // only when the toolbar theme attribute resolves.
        accentColor = this.themeColor;

        int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, attrId), this.themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and the device has telephony when the type is a ringtone. The
     * first failure shows a long toast. When every check passes, SetRingtoneService does the work
     * with the item, the playlist folder and the type.
     */
    private void setRingtoneOrSound(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (selectedItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                if (selectedItem.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(type);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // everything seems to be okay, kick-off the service and let it do the work.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    String folder = playlist.folder;
                    intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_FOLDER", folder);
                    intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Registered on the local broadcast manager in onStart and removed in onStop. It tells the two
     * SetRingtoneService result actions apart by their action strings.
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

    /**
     * Same lazy lookup as setTotalTime. The blink timer and the seek listener both go through this
     * view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Starts the given index. The item is read from the adapter, so the index must be an adapter
     * position. The service receives the activity's playlist with startIndex 0 and play-when-ready
     * off, then a play intent carrying TRACK_INDEX. Nothing is sent when the item or the service
     * is missing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // Assumes onCreate already set recyclerView. Before the first refreshAdapter there is no
        // adapter and the method stops here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            audioService.setPlayWhenReady(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view forces a fresh lookup. It also makes
            // updateSeekBarState's first condition true, so the title switches to the service's
            // now-playing text.
            trackTitleView = null;

            // When the bind is not finished, binding with the play intent lets onServiceConnected
            // refresh the controls. An existing binding refreshes them directly.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    /**
     * The text is stored even when no title view exists, so it is still saved in the bundle and
     * restored later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION, which is -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Resolves the name used in error toasts. In this class only the three RingtoneManager types
     * reach it, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:     typeNameId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: typeNameId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:        typeNameId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    /**
     * Each entry uses a ContextMenuGroupId as its group and the row position as its item id, and
     * onContextItemSelected decodes both. The track info entry and the item title header appear
     * only when the item is non-null.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(ContextMenuGroupId.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneOption && hasTelephony()) {
            menu.add(ContextMenuGroupId.RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(ContextMenuGroupId.NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(ContextMenuGroupId.ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(ContextMenuGroupId.SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids for the entries built in onCreateItemContextMenu. The literal group ids 11 to 19
     * handled in onContextItemSelected are a separate range.
     */
    final static class ContextMenuGroupId {
        private static final int RINGTONE = 1;
        private static final int NOTIFICATION = 2;
        private static final int ALARM = 3;

        private static final int SHARE = 4;
        private static final int TRACK_INFO = 6;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515914_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Starts a fresh expansion from the resource arrays. An expander-built Playlist carrying the
     * saved modes and this class name is set as the manager's current playlist before the request
     * goes out, and PLAYLIST_EXPANDED later reads getCurrentPlaylist back. The local variable
     * shadows the field, so the activity's own playlist is not replaced here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio515914_PlaylistManager.class);

        // Put the expanding playlist in the current playlist holder
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio515914/playlist_17";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Audio515914_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515914_track_files);
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515914_track_titles);
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515914_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515914_track_types);
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515914_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist the way the loaded handler does.
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop hides
        // it.
        showRefreshMenu();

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

    /**
     * Delegates to the static checker shared by all instances.
     */
    @Override
    protected boolean isParentReachable() {
        return settingsHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles service broadcasts only while the service plays this activity's playlist, which also
     * requires a bound service. Every state change ends by redrawing the list so the rows show the
     * new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Bail out if we're not playing this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.STATE");
                intent.getIntExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf needs the STATE extra to hold an exact constant name.
                switch (PlaybackState.valueOf(stateString)) {
                    // Playing refreshes the seek bar, which also restarts the progress loop, shows
                    // pause and stops the blink.
                    case Playing: {
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        break;
                    }
                    // Paused shows play and starts the blinking time. progressUpdater stops
                    // rescheduling by itself once isPlaying is false.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    // Preparing takes the title from the service and resets the position to 0:00
                    // before the track starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped re-finds the seek bar because onStop may have cleared it, then
                    // resets position and buttons.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideTrackTitleBlink();
                        // A stopped player clears the title unless it already shows the no-track
                        // text, which keeps that placeholder in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev377547.app795739.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A broadcast without a message changes
                // nothing.
                String error = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            } else if ("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. While the service is stopped, real
                // text is blanked unless the title still shows the no-track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED".equals(action)) {
                // A position update needs the cached seek bar. After onStop clears it, updates are
                // dropped until updateSeekBarState finds the bar again.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev377547.app795739.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
        }
    }

    /**
     * Request code 50 returns from the write-settings screen. If access was granted and a request
     * is still pending, it resumes at the storage-permission step. If not, the pending request is
     * dropped. Every result is still passed on to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play always adopts this activity's playlist and starts its current index, or 0 without a
     * playlist. Previous and next go to the service only when it plays this playlist, otherwise
     * they just move the local cursor. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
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

                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // A null playlist falls back to track 0, although setPlaylist above has already
                // handed the service that null.
                playIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);

                playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // A true result also means audioService is non-null, so the action getters below are
            // reached only with a service.
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(previousIntent);

            } else if (playlist != null) {
                // Moves the cursor without starting playback, and the redraw shows the new current
                // row.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(nextIntent);

            } else if (playlist != null) {
                // The same local move forward, tagged as a manual advance as opposed to an
                // automatic one.
                AdvanceReason reason = AdvanceReason.MANUAL;
                playlist.advance(reason);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Reads the persisted mode rather than a playlist field, so the toggle follows what
            // was last saved.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A cycle of three states, each with its own confirmation toast.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id carries the row position, and -1 goes to super. The group id picks the action.
     * Every group handled here returns true, even when a missing playlist or service meant nothing
     * happened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = false;
        int groupId = item.getGroupId();
        switch (groupId) {
            // The three sound types share one pattern. When system settings are writable the flow
            // jumps to the storage-permission step, otherwise it starts at the write-settings
            // screen. Type codes are 1, 2 and 3.
            case ContextMenuGroupId.RINGTONE:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case ContextMenuGroupId.NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case ContextMenuGroupId.ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case ContextMenuGroupId.TRACK_INFO:
                if (playlist != null) {
                    AudioItem items = playlist.getItem(index);
                    if (items != null) {
                        // Only records the item. Showing dialog 3 runs onPrepareDialog, which
                        // starts the actual fetch.
                        pendingTrack = items;
                        showDialog(3);
                    }
                }
                break;
            // Builds plain-text share content with describeItem, falling back to the app name when
            // it is empty. A missing playlist or item shows the matching error toast instead of
            // starting a chooser.
            case ContextMenuGroupId.SHARE:
                if (showShareOption) {
                    int errorMessage = 0;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String text = describeItem(selectedItem);
                            if (text.length() == 0) {
                                String appLabel = AppInfo.getAppName(this, defaultColor);
                                text = getString(R.string.listening_to, appLabel);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            errorMessage = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessage = R.string.error_no_playlist;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download, then play. Downloadable non-live items get a PendingIntent that later
            // starts AudioService with this track, the playlist id, the manager prefix, the title,
            // and a second PendingIntent that reloads the playlist file.
            case 11: {
                // Download, then play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        String itemUri = selectedItem.uri;
                        String itemTitle = selectedItem.title;
                        // Each PendingIntent takes a fresh request code from IdGenerator.
                        // PendingIntents are matched without comparing extras, so reusing a code
                        // could hand back an earlier intent with another track's extras.
                        int requestCode = IdGenerator.next();
                        Intent playIntent = new Intent(
                                "com.mivorio.dev377547.app795739.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_ID", playlist.id);
                        }
                        String prefix = Audio515914_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev377547.app795739.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Audio515914_PlaylistManager.createLoadIntent(this, "Audio515914_playlist.json");
                        playIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flags 0 means an existing match with the same code is reused as is.
                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0);
                        if (playPendingIntent != null) {
                            // A bound cache service downloads directly. Without one, the same
                            // request goes as a DOWNLOAD intent carrying the autoplay flag and the
                            // play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(itemUri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", itemUri);
                                // Play when downloaded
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
            }
            // Same download path without a play-afterwards intent, with autoplay false in the
            // intent fallback.
            case 12: {
                // Download quietly
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadQuietly(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", selectedItem.uri);
                            // Do not play when downloaded
                            downloadIntent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service. There is no intent fallback here.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // Play and Stream both go through playTrack, which hands the activity's playlist to
            // the service.
            case 14:    // Play
            case 15:    // Stream
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and Stop act only when the service plays this playlist and the row is its
            // current track. A stale menu on another row does nothing.
            case 16: {  // Pause
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: {  // Stop
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // Start Over on the current track seeks the player to 0 and zeroes its stored cache
            // progress. On any other row it only zeroes the stored progress, which needs the cache
            // service. The list redraws only when one of these happened.
            case 18: {  // Start Over
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String uri = playlist.getItemKey(index);
                            audioCacheService.setItemProgress(uri, 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        String uri = playlist.getItemKey(index);
                        audioCacheService.setItemProgress(uri, 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: {  // Un-download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev377547.app795739.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", selectedItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio515914_activity_title);
        // Inflates the transport controls in place of the stub. The click listeners below depend
        // on those views existing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout, not an id assigned
            // by the stub.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Both buttons and the other controls get this activity as click listener, and onClick
        // tells them apart by view id.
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

        // RecyclerView initialization
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Assumes the layout contains the recycler. The adapter is attached later by
        // refreshAdapter.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Locals that record whether track info was showing or being fetched. They choose the
        // playlist load age below.
        boolean showingTrackInfo = false;
        boolean downloadingTrackInfo = false;

        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameResId(this);
        }
        // Restores dialog text, fetch state and refresh flags written by onSaveInstanceState. A
        // restored non-null pendingTrack counts as a fetch in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                downloadingTrackInfo = true;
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
            // Restores a spinner that was still waiting for its menu item. onCreateOptionsMenu
            // shows it once the refresh item exists.
            this.refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so recreation does not restart a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing asks for track 0 at launch. Only an explicit AutoPlayTrack extra can autoplay.
        autoPlayPending = false;

        // The manager is already busy, for example after recreation, so no second request goes out
        // and the result arrives as a broadcast. The expandable flag is recomputed only on a fresh
        // launch, because a restored bundle already holds it.
        if (Audio515914_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio515914_track_types, R.array.Audio515914_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio515914_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        } else {
            // Otherwise the resource arrays decide. Expandable playlists go through the manager,
            // and fixed ones are built here at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio515914_track_types, R.array.Audio515914_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age is 0 while track info was showing or being fetched, and 86,400,000 ms
                // (24 × 60 × 60 × 1000, one day) otherwise.
                long age = (showingTrackInfo || downloadingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(age);
            } else {
                // A fixed playlist is built straight from the four resource arrays with the saved
                // modes, then shown at once without a manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio515914/playlist_17";
                Playlist.PlaylistExpander builder2 = builder.fromResources(
                        this,
                        R.array.Audio515914_track_files,
                        R.array.Audio515914_track_titles,
                        R.array.Audio515914_track_descriptions,
                        R.array.Audio515914_track_types);
                builder2.source = PlaylistSource.AUTOMATIC;
                builder2.shuffleMode = getShuffleMode();
                builder2.repeatMode = getRepeatMode();
                builder2.ownerClassName = getClass().getName();
                playlist = builder2.build();
                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        View view = findViewById(R.id.contentAdLayout);
        AdManager.showAds(this, (LinearLayout) view);

        // The current rotation is kept in displayRotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to resolve colors from the toolbar theme attribute until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs are created once and cached by the activity. Dialog 2 holds track info and
     * dialog 3 shows progress while it is fetched. removeDialog(3) discards the cached progress
     * dialog so the next request builds a new one, and onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look into this
                // view for text and scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Indeterminate progress while info is fetched. Cancelling it stops the running task
            // and forgets the pending item.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, for example after a synchronous failure,
                        // cancelling only dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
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
     * The saved preference always wins. loadSavedRepeatMode supplies OFF when no value is stored,
     * so the playlist and service fallbacks run only if getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A fixed file name gives every instance of this activity the same stored modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * An unknown stored name would make valueOf throw, so only RepeatMode constant names may be
     * written under REPEAT_MODE.
     */
    private RepeatMode loadSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String mode = settings.getString(REPEAT_MODE, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String mode = settings.getString(SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first row saved by saveListState, or to row 0 if nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, with 0 when none is fully visible, plus the playlist's
     * player state and current index. It runs in onPause and before a manual refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Partly visible rows are skipped, so restoring never starts halfway through a row.
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
                firstVisibleItemIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisibleItemIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares playlist identity through isSamePlaylist rather than object identity, so a reloaded
     * copy of this playlist still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M the write-settings permission is granted at install, so the check is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Defaults to true when no TelephonyManager is available. Only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Only the fully mounted state counts. A read-only mount is rejected.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * When the menu item exists the spinner view is applied at once. Otherwise refreshInProgress
     * records it, and onCreateOptionsMenu calls this again once the item is found.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears the spinner and any recorded pending request.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    private boolean refreshInProgress;
    /**
     * Attaches an adapter on first use, passing this activity for its three constructor roles, or
     * points the existing adapter at the new playlist, then restores the scroll. With a bound
     * service it also consumes any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515914));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restoring after the adapter change makes the saved row index refer to the new data.
        restoreListPosition();

        // Autoplay waits until both a playlist and a service exist. If the service connects first,
        // onServiceConnected handles it.
        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack takes precedence over a pending request for track 0, and
            // it is used up even when the service condition blocks it.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Play when the service is stopped, or when it is paused on a different list; a
                // paused track from this same list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so there is nothing to reset.
                return;
            }
            autoPlayPending = false;
        }

    }

    // Hands the new playlist to the audio service, keeping the position of the track it is playing
    private void syncServicePlaylist(Playlist newList) {
        // With a service list to compare, the new list gets the service's current track position
        // and playback state before the service switches to it. A service with no list simply
        // receives the new one.
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.resetState();
                // Callers pass the playlist field itself, so when the service already holds that
                // object its index carries over and no lookup is needed.
                if (!currentList.isSameInstance(playlist)) {
                    // A different playlist stays with the service untouched, and the new list is
                    // not handed over.
                    if (!currentList.isSamePlaylist(newList)) {
                        return;
                    }
                    int startIndex = currentList.getCurrentIndex();
                    // The index is recomputed when the service list has no current index, or when
                    // its item there is not the service's current item. The item is then found in
                    // the new list, first by item and then by URI. For example, b.mp3 at index 3
                    // that moved to 5 after reload gives 5.
                    if (startIndex == -1 ||
                            !AudioItem.same(currentList.getItem(startIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            startIndex = newList.indexOf(currentItem);
                            if (startIndex == -1) {
                                startIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            startIndex = -1;
                        }
                    }
                    // An item that cannot be found leaves the new list's index as it was.
                    if (newList.isValidIndex(startIndex)) {
                        newList.setCurrentIndex(startIndex);
                    }
                }
                // Copies the service's playing, paused or stopped state into the list handed over.
                newList.playerState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 each time the service receives a playlist here, matching
            // every other setPlaylist call in this class.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist replaces the activity's own
     * after taking the saved modes, is synced to the service and redrawn. An unloaded one triggers
     * an expand, and an ERROR_EXPANDING status clears the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is computed before the field is replaced, against the old playlist. &&
                // binds tighter than ||, so it turns false when there is no service or the
                // service's non-null list differs. A service with no list counts as the same.
                boolean sameList = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameList = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through its static current playlist, not
                // through the intent.
                Playlist playlist = Audio515914_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio515914.this.playlist = playlist;
                    // The saved modes override whatever the loaded file carried.
                    Audio515914.this.playlist.repeatMode = repeatMode;
                    Audio515914.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio515914.this.playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted playlist is saved back to the file right after loading.
                    savePlaylist();
                    // sameList can be true only with a non-null service, so audioService is safe
                    // to use here.
                    if (sameList) {
                        // The service was already playing this playlist; give it the loaded one
                        audioService.setPlaylist(Audio515914.this.playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshes the controls for the new list. A paused track of this list
                    // restarts the blinking time.
                    updateSeekBarState();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so an expansion from resources starts instead. It shows
                // the spinner and ends in PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sameList rule as the loaded case. No save follows, because the expand
                // request already asked the manager to save.
                boolean sameList = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameList = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio515914_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio515914.this.playlist = playlist;
                    Audio515914.this.playlist.repeatMode = repeatMode;
                    Audio515914.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio515914.this.playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameList) {
                        // The service was already playing this playlist; give it the expanded one
                        audioService.setPlaylist(Audio515914.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is cleared whether or not the expanded playlist could be read.
                hideRefreshMenu();
            } else if ("com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect. PlaylistStatus.valueOf needs the extra to
                // hold a constant name.
                String str = intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS");
                if (str != null) {
                    switch (PlaylistStatus.valueOf(str)) {
                        case ERROR_EXPANDING: {
                            hideRefreshMenu();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Unwraps the service from the binder's serviceReference, then points it at its data file and
     * preloads the file named after this activity.
     */
    private ServiceConnection cacheConnectionListener = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioCacheService cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheService = cacheService;
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio515914_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the bound flag and the connection holder when the cache process goes away.
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Unwraps the AudioService from the binder's serviceReference and refreshes the controls. It
     * then reconciles playlists: a non-empty service list with the same identity replaces the
     * activity's list, and an empty or missing one receives the activity's list. Pending autoplay
     * runs last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBarState();
            // A paused track from this playlist shows the blinking time as soon as the screen
            // binds.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Sync this activity's playlist with the one held by the audio service.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service list counts as none, so the activity's list is handed over in
                // the else branch.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Adopting the service's object keeps the index and state it is playing,
                        // and lets later shuffle changes see the shared instance through
                        // isSameInstance.
                        playlist = audioServicePlaylist;

                        audioService.startIndex = 0;

                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // A service holding a different non-empty playlist falls through without any
                    // change.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    audioService.setPlayWhenReady(false);
                }
                // Unlike refreshAdapter, this plays the requested track without checking whether
                // the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the saved modes now that the service is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Acts only while the time view is cached. Otherwise the blink timer keeps running.
     */
    private void hideTrackTitleBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Syncs seek bar, times, title and buttons with the service. When the service is missing or
     * plays another playlist, everything is zeroed and disabled and the title shows no_track.
     * Otherwise the bar gets the track's duration and position, and the progress loop starts while
     * playing.
     */
    private void updateSeekBarState() {
        // Always looked up again, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // This early return also covers onStart before the bind completes, so the controls
            // stay disabled until onServiceConnected calls this again.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                hideTrackTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);

            // Without a current track the bar stays enabled but at 0, and no duration is set.
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when it was never shown, is the placeholder, or its
                // view was cleared, for example by playTrack. A title set by a broadcast is kept.
                if (
                        trackTitleView == null ||
                                statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 means no position is known yet, and the bar and time fall back to 0.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the once-a-second loop. progressUpdater keeps it going only while
                // playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A fresh listener is set on every call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                    // Only drags by the user seek. Programmatic setProgress calls from the updater
                    // and the receivers also trigger this callback and must not seek.
                    if (fromUser) {
                        if (audioService != null) {
                            // The shown time follows the drag even when the service plays another
                            // list, but seeking happens only for this playlist.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTime(TimeFormatter.format(i));
                        }
                    }
                }
            });
            // Button visibility follows the service's playing flag, filtered again by
            // isPlayingThisPlaylist.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The save intent carries only the file name, so the playlist is handed to the manager through
     * setCurrentPlaylist first.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.action.SAVE", null,
                this, Audio515914_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515914_playlist.json");
        Audio515914_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * A local in-process broadcast manager, set in onCreate and used by onStart and onStop for
     * every receiver.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onPause() {
        super.onPause();

        // Saving here keeps the list position for the next launch, since onPause runs before the
        // activity can be stopped or destroyed.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Refreshes a dialog each time it is shown. Dialog 2 shows each info section only when its
     * text is non-empty and hides heading, rule and text together otherwise. Dialog 3 starts the
     * fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The views are filled only while showingTrackInfo is set, so a stale dialog keeps
                // its previous text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        textView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, shoutcast and description each use the same heading,
                    // line and text triple, shown or hidden as a unit.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView itemView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (itemView != null) {
                            itemView.setText(trackInfoArtist);
                            itemView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (itemView != null) {
                            itemView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    itemView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (itemView != null) {
                            itemView.setText(trackInfoAlbum);
                            itemView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (itemView != null) {
                            itemView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    itemView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (itemView != null) {
                            itemView.setText(trackInfoYear);
                            itemView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (itemView != null) {
                            itemView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    itemView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (itemView != null) {
                            itemView.setText(trackInfoShoutcast);
                            itemView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (itemView != null) {
                            itemView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    itemView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (itemView != null) {
                            itemView.setText(trackInfoDescription);
                            itemView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out.
                            // Scrolling right away would be clamped to the old content height.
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
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (itemView != null) {
                            itemView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // A live stream gets HTTP metadata, or empty station info at once when its URI matches
            // lastBadHtml. An asset is opened from the APK under the playlist folder. Anything
            // else goes by URI to StreamInfoTask. A null pendingTrack posts an error toast.
            case 3:
                if (pendingTrack != null) {
                    AudioItem selectedItem = pendingTrack;
                    if (selectedItem.type.isLiveStream()) {
                        String newUri = selectedItem.uri;

                        // Do not hit the site again if the html has not changed.
                        if (hasNewHtml(newUri)) {
                            // pendingTrack stays set while the task runs, so a restart restores
                            // the fetch and its cancel handler can find it.
                            pendingTrack = selectedItem;
                            Audio515914MetadataCallback callback = new Audio515914MetadataCallback(this, selectedItem);
                            HttpMetadataTask task = new HttpMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(selectedItem.uri);
                        } else {
                            // Shows the dialog with only title and description, since empty info
                            // adds no station section.
                            showTrackInfo(selectedItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrack = selectedItem;
                        Audio515914InfoCallback callback = new Audio515914InfoCallback(this, selectedItem);
                        if (selectedItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String itemUri = selectedItem.uri;
                                // Adjust the path if one is defined
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty folder is prefixed, so folder "audio" and URI
                                // "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    itemUri = folder + "/" + itemUri;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, for example a compressed entry.
                                AssetFileDescriptor fd = getAssets().openFd(itemUri);
                                task.execute(fd);
                            } catch (IOException e) {
                                // On failure the fetch state is cleared and a fallback runnable is
                                // posted to show what the item itself provides.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audio515914TrackInfoFallback(this, selectedItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(selectedItem.uri);
                        }
                    }
                } else {
                    // Posting keeps the toast off the dialog preparation path.
                    if (handler != null) {
                        handler.post(new Audio515914ErrorToast(this));
                    }
                }
        }
    }

    /**
     * Only expandable playlists re-sync on return. An EXPANDED status starts a fresh expansion, a
     * SAVED status reloads the file with a one-day maximum age, and any other status leaves the
     * list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetAds();
            PlaylistStatus status = Audio515914_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Marks that the activity is being recreated with a retained instance. onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves dialog text, the pending fetch item, refresh flags and the title text. The scroll
     * offset is read from the live view and saved only while dialog 2 is showing. Otherwise
     * onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An absent key restores to null, which onCreate treats as no fetch in progress.
        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService once, registers the three local receivers, then refreshes the
     * controls. Before the bind completes that refresh shows the disabled, no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // Binding with BIND_AUTO_CREATE creates the service if needed. The START action
                // and player type 0 go in the intent used to bind.
                Intent startIntent = new Intent(
                        "com.mivorio.dev377547.app795739.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                startIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
                bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        // Each receiver listens to the actions of one sender: playback events, ringtone results,
        // and playlist manager results.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev377547.app795739.broadcast.ERROR");
            // The DEFAULT category added to each filter does not exclude broadcasts sent without
            // categories.
            String category = "android.intent.category.DEFAULT";
            filter.addCategory(category);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev377547.app795739.SetRingtoneService.ERROR");
            String category = "android.intent.category.DEFAULT";
            filter.addCategory(category);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev377547.app795739.Audio515914.PlaylistManager.broadcast.ERROR");
            String category = "android.intent.category.DEFAULT";
            filter.addCategory(category);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Ensures the controls reflect a service that may have changed while the screen was
        // hidden.
        updateSeekBarState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds and resets both bind flags so onStart binds again, unregisters all three
     * receivers, and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio515914_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Only a completed binding is unbound. A bind still pending keeps serviceBindRequested
        // set.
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
        // The next start looks these views up again.
        trackTitleView = null;
        seekBar = null;

        // The spinner does not survive a stop. A later PLAYLIST_EXPANDED handler would hide it
        // again anyway.
        hideRefreshMenu();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        View view = findViewById(R.id.contentAdLayout);
        AdManager.showAds(this, (LinearLayout) view);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels an in-flight info fetch and drops the service reference before the activity goes
     * away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Decides whether the refresh item stays in the options menu. onCreate sets it for expandable
     * playlists, and it is restored from the bundle.
     */
    boolean needRefreshAction;

    /**
     * Keeps or removes the share and refresh items, applies a spinner that was waiting for the
     * refresh item, and passes to the three-argument super overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;
        // The share item is forced into the toolbar with the share icon. Without the flag it is
        // removed from the menu.
        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for showRefreshMenu only when a refresh action applies.
        // Otherwise it is removed and the reference cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles menu choices. Returning true stops super from also handling the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;
        int id = item.getItemId();
        switch (id) {
            // Repeat choices need a playlist. Without one, flag stays false and super receives the
            // item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    flag = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    flag = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    flag = true;
                }
                break;
            // Shuffle choices set flag false, so super also sees them after the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                flag = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                flag = false;
                break;
            // The list position is saved first, so restoreListPosition puts the user back on the
            // same rows after the expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                flag = true;
                break;
            // Share text follows a priority. The service's now-playing text and shareable link
            // come first, then the activity playlist's current item, then the app name. The
            // do-while(false) block gives the first two branches a break to leave early.
            case R.id.share:
                String text = "";
                // A track in the service wins, even when it belongs to another playlist.
                do {
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isShareableLink()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                        break;
                    }
                    // Without a service track, a current index in the activity's list describes
                    // that item.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = describeItem(audioItem);
                        break;
                    }
                } while (false);
                // Empty text falls back to "listening to" plus the app name, so the share intent
                // always carries text.
                if (text.length() == 0) {
                    String appLabel = AppInfo.getAppName(this, defaultColor);
                    text = getString(R.string.listening_to, appLabel);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                flag = true;
                break;
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                flag = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                flag = true;
                break;
        }
        // super is skipped when this method already handled the item.
        return flag || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int index = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(index);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                int index = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK: index = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: index = R.id.repeat_mode_all; break;
                }
                item = subMenu.findItem(index);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types recorded by setRingtoneWithPermission, and the
     * track comes from pendingPermissionTrack. A denied request does nothing more, and the pending
     * fields are always cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, so a later grant cannot replay an old request.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * The toolbar swatch arrives. Its color paints the music controls background, and its theme
     * color re-tints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        // -1 means no toolbar color, and the background is left unchanged.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(this.toolbarColor);
            }
        }
        // A themeColor of -1 falls back to the toolbar theme attribute inside applyToolbarTheme.
        applyToolbarTheme(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout that onCreate inflates controls into.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles AudioCacheService records with the playlist in the background and returns whether
     * any record changed. onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reads the activity's fields from the background thread through this reference.
         */
        Audio515914 owner = Audio515914.this;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean syncResult = (Boolean) result;
            // The list is redrawn only for a finished, uncancelled run that reported a change.
            if (!isCancelled() && syncResult && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist == null || owner.audioCacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.audioCacheService;
                }
            } else {
                // cacheEnabled decides whether cached files count as valid. cacheQueued lets
                // queued items start a quiet download.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheQueued = CacheSettings.isAutoDownloadEnabled();
                int size;
                AudioItem currentItem;
                if (owner.audioService != null) {
                    boolean sameList = (owner.playlist.isSamePlaylist(owner.audioService.getPlaylist()));
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // sameList also gates every use of isCurrent below.
                    currentItem = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    size = owner.playlist.size();
                    // isCancelled is checked on every pass, so cancelling in onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.matches(currentItem);
                        if (owner.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            // An item marked cached loses its mark when caching is disabled or its
                            // file is gone.
                            if (cacheItem.cached) {
                                boolean cacheValid = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);
                                if (!cacheValid) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                // A DOWNLOADED item without the mark gets it when its file is
                                // valid. Otherwise it drops back to NONE. Either way the record
                                // changed.
                                boolean cacheValid = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);
                                if (cacheValid) {
                                    owner.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                }
                                changed = true;
                            }
                            // cacheState comes from the cacheItem fetched above, before this pass
                            // changed any status.
                            CacheState cacheState = cacheItem.state;
                            // Queued items download quietly only when auto-download is on, and
                            // never for live streams.
                            if (cacheQueued && cacheState == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.downloadQuietly(item.uri);
                                }
                            } else if (cacheState == CacheState.PLAYING ||
                                    cacheState == CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on anything but the service's
                                // current track of this list becomes STOPPED.
                                if (!sameList || !isCurrent) {
                                    owner.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                        }
                        // The current item of this list gets its live status even when the cache
                        // holds no record for it: STREAMING or PLAYING while playing, PAUSED while
                        // paused.
                        if (sameList && isCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {    // no audioservice
                    // Without a service only the file checks run. No status is set from playback.
                    size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (owner.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean cacheValid = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);
                                if (!cacheValid) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean cacheValid = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);
                                if (cacheValid) {
                                    owner.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }
    }
}
