/*
 * Shows a playlist of audio tracks and drives a bound AudioService through start intents, keeping
 * the play controls, seek bar and list rows in step with the service's local broadcasts. onCreate
 * either builds the playlist straight from resource arrays or asks Audio515905_PlaylistManager to
 * load or expand it. The manager answers through PlaylistManagerReceiver, which installs the
 * playlist, matches it against the service's playlist and refreshes the list. onStart binds the
 * service and registers the receivers; onStop unbinds and unregisters them, so UI updates arrive
 * only while the activity is started. Shuffle and repeat modes are stored in shared preferences
 * and read back ahead of the playlist's own values.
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

/**
 * The activity is its own click, row-click and row context-menu listener: refreshList passes this
 * three times to the PlaylistAdapter it creates, so onItemClick, onCreateItemContextMenu and
 * onClick all arrive here.
 */
public class Audio515905
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Taken in onCreate and used by onStart and onStop to register and unregister the three local
     * receivers, so it must be set before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515905_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent on each call.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return Audio515905.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request codes 1 to 3 serve two purposes. They are the group-to-type keys in
     * applyWithPermission, and they are also passed as the permission request code, so
     * onRequestPermissionsResult can map the answer back to the ringtone type.
     */
    private static final int RESULT_CODE_RINGTONE = 1;
    private static final int RESULT_CODE_NOTIFICATION = 2;
    private static final int RESULT_CODE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone request.
     */
    private static final int RESULT_REQUEST_WRITE_SETTINGS = 50;

    private int swatchColor;

    /**
     * -1 means unset; onCreate replaces it with AppInfo.getAppNameResId, and the share paths pass
     * the value to AppInfo.getAppName as the fallback text.
     */
    int themeColor = -1;
    /**
     * Text shown in the track-info dialog. showTrackInfo fills these fields, onPrepareDialog reads
     * them, and onSaveInstanceState/onCreate carry them across recreation. infoScrollY is the
     * description's scroll offset, restored after layout.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    int infoScrollY;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Created lazily and reused by showToast, so a new message replaces the text of the toast
     * already on screen rather than queueing another.
     */
    private Toast toast = null;

    /**
     * Default colors for control icons and text until applyToolbarColor replaces them with
     * theme-derived values. textColor tints active elements and accentTint tints the inactive
     * shuffle and repeat states.
     */
    private int textColor = 0xdfffffff;
    private int accentTint = 0xdfffffff;

    /**
     * The playlist shown in the list. It may be a different object from the service's playlist
     * even when both describe the same list. isSamePlaylist compares them, and several paths adopt
     * one object into the other.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBinding marks a bind that has been requested but not yet connected. Together with
     * serviceBound it keeps onStart from binding twice; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference whose get() may yield null, which is why every later
            // use below checks audioService before calling it.
            Audio515905.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio515905.this.serviceBound = true;

            // Redraw the controls first, so the seek bar and title reflect whatever the service
            // was already doing before any playlist handover below.
            refreshPlaybackUi();
            // A service already paused on this playlist makes the elapsed time blink, as the
            // Paused broadcast would, because that broadcast may have fired while the activity was
            // not listening.
            if (Audio515905.this.audioService != null && isPlayingPlaylist() &&
                    Audio515905.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio515905.this.blinkRunner != null) {
                    Audio515905.this.blinkRunner.start();
                }
            }
            if (Audio515905.this.playlist != null && Audio515905.this.audioService != null) {
                Playlist p = Audio515905.this.audioService.getPlaylist();
                // An empty or missing service playlist receives ours, without starting playback.
                // When the service already holds the same playlist, its object is adopted instead,
                // so the current index and state shown in the list are the service's own, and the
                // adapter is switched to that object.
                if (p == null || p.size() == 0) {
                    Audio515905.this.audioService.setPlaylist(Audio515905.this.playlist);
                    Audio515905.this.audioService.startIndex = 0;
                    Audio515905.this.audioService.setPlayWhenReady(false);
                } else if (Audio515905.this.playlist.isSamePlaylist(p)) {
                    Audio515905.this.playlist = p;
                    Audio515905.this.audioService.startIndex = 0;
                    Audio515905.this.audioService.setPlayWhenReady(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // A track requested through the launching intent's AutoPlayTrack extra wins over
                // pendingRefresh, which would start track 0. Both are consumed here, so a later
                // reconnect does not replay them.
                if (Audio515905.this.autoPlayTrack >= 0) {
                    playTrack(Audio515905.this.autoPlayTrack);
                    Audio515905.this.autoPlayTrack = -1;
                    Audio515905.this.pendingRefresh = false;
                } else if (Audio515905.this.pendingRefresh) {
                    playTrack(0);
                    Audio515905.this.pendingRefresh = false;
                }
            }
            // The indicators are redrawn from getShuffleMode/getRepeatMode, which read preferences
            // first, so they may differ from the service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            Audio515905.this.serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheBinding pendingLoader;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the cache service is told its current data file and asked to preload
            // this activity's cache file, in that order.
            Audio515905.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio515905.this.cacheBound = true;
            Audio515905.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio515905.this.audioCacheService.preload("Audio515905_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping pendingLoader on disconnect means no loader outlives the connection it was
            // waiting for.
            Audio515905.this.cacheBound = false;
            Audio515905.this.pendingLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    }

    /**
     * Reconciles AudioCacheService's per-URL entries with the files on disk and with what the
     * service is playing, on a background thread. doInBackground returns whether any entry was
     * changed, and onPostExecute redraws the list only in that case. It reads host's fields
     * directly, so host must be assigned before execute().
     */
    final class CacheSyncTask extends AsyncTask {
        Audio515905 host;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean itemsChanged = false;

            if (host.playlist != null && host.audioCacheService != null) {
                // When caching is disabled, clearIsChecked is false and every fileExists test
                // below is false. Every entry flagged as cached is then unflagged, and every
                // DOWNLOADED entry is reset to NONE.
                boolean clearIsChecked = CacheSettings.isCacheEnabled();
                boolean downloadIsChecked = CacheSettings.isAutoDownloadEnabled();

                if (host.audioService != null) {
                    // streamState is true only while the service holds this same playlist.
                    // Otherwise audioItem is AudioItem.empty(), and no playlist row matches it as
                    // the playing item.
                    boolean streamState = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem audioItem = streamState ? host.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = host.playlist.size();

                    // The loop re-checks isCancelled() on each item, so cancel(true) from onStop
                    // stops the scan between items.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        boolean audioItemStreaming = item.matches(audioItem);

                        if (host.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = host.audioCacheService.getItem(url);
                            CacheItem.CacheState cacheItemState;

                            // A cached entry whose file name is empty or whose file is gone loses
                            // its cached flag. For example, if the file was deleted outside the
                            // app, the row stops showing as cached on the next sync.
                            if (cacheItem.cached) {
                                boolean fileExists = clearIsChecked && (host.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                if (!fileExists) {
                                    host.audioCacheService.setItemFlag(url, false);
                                    itemsChanged = true;
                                }
                            } else {
                                // An entry marked DOWNLOADED but not yet flagged is settled one
                                // way or the other: flagged as cached if its file exists,
                                // otherwise reset to NONE. Either way the list needs a redraw.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = clearIsChecked && (host.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        host.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    itemsChanged = true;
                                }
                            }

                            cacheItemState = cacheItem.state;
                            // With auto-download enabled, queued entries are fetched quietly, but
                            // only downloadable items that are not live streams; a live stream has
                            // no finite file to store.
                            if (downloadIsChecked && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    host.audioCacheService.downloadQuietly(item.uri);
                                }
                            } else {
                                // An entry left in PLAYING or STREAMING is set to STOPPED when the
                                // service is not playing this playlist or this row is not its
                                // current item, so only one row shows as active.
                                if (cacheItemState == CacheItem.CacheState.PLAYING ||
                                        cacheItemState == CacheItem.CacheState.STREAMING) {
                                    if (!streamState || !audioItemStreaming) {
                                        host.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }
                        }

                        // This runs whether or not the URL already had a cache entry. It writes
                        // the current item's state from the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and nothing when stopped.
                        if (streamState && audioItemStreaming) {
                            if (host.audioService.isPlaying()) {
                                if (host.audioService.isStreaming()) {
                                    host.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    itemsChanged = true;
                                } else {
                                    host.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    itemsChanged = true;
                                }
                            } else if (host.audioService.isPaused()) {
                                host.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // With no bound AudioService, only the file-existence checks run; no playback
                    // states are touched.
                    int playlistSize = host.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if (host.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = host.audioCacheService.getItem(url);

                            if (cacheItem.cached) {
                                boolean fileExists = clearIsChecked &&
                                        (host.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                if (fileExists) {
                                    // A cached entry whose file is still present needs no change,
                                    // so the scan moves on without marking the list dirty.
                                    continue;
                                }

                                host.audioCacheService.setItemFlag(url, false);
                                itemsChanged = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean fileExists = clearIsChecked &&
                                        (host.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                if (fileExists) {
                                    host.audioCacheService.setItemFlag(url, true);
                                } else {
                                    host.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.audioCacheService;
            }

            return itemsChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so the cast here is safe. A cancelled task
            // never refreshes the adapter, even if it found changes.
            Boolean trackChanged = (Boolean) result;
            if (!isCancelled() && trackChanged) {
                if (host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Each tick flips currentTimeView between visible and invisible, making the elapsed time flash
     * while playback is paused. It is started on the Paused state and stopped by stopTitleBlink,
     * which also leaves the view visible.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
                textBlinkState = !textBlinkState;
            }
        }
    });

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;

    /**
     * Polls the service once a second while it is playing and re-posts itself only while
     * isPlaying() stays true, so pausing or stopping ends the chain at the next tick. A position
     * of -1 means no position: the bar receives -1 and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00" );
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private void setCurrentTime(String currentTime)
    {
        // The view is looked up lazily and cached. onStop does not clear this one, unlike
        // titleView and seekBar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void stopTitleBlink()
    {
        // Stopping the blinker alone could leave the label hidden mid-blink, so visibility is
        // forced back on here.
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is kept even when the view is not found yet. Later code compares it with the
        // no_track string, and onSaveInstanceState preserves it.
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private static String getEventName()
    {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isPlayingPlaylist()
    {
        // True only when both sides exist and the service's playlist matches ours by
        // isSamePlaylist. Play/pause buttons, broadcasts and prev/next all use this to ignore
        // playback that belongs to another playlist.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
        // disables the ringtone entry and the ringtone type.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to their display names for error toasts; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameRes);
    }

    // Builds "title (artist, album, year)" plus the url for playable items, wrapped in the listening_to text.
    private String describeItem(AudioItem item) {
        // Only non-empty fields are added, separated by ", ". For example, title "A" with artist
        // "B", no album and year "2000" gives "A (B, 2000)", and a title alone stays "A". Without
        // a title, the URL is used. A null item, or one with neither title nor URL, is formatted
        // with an empty string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // For shareable links the URI is appended after a space. With an empty title the
                // URI stands alone without a leading space.
                text = item.isShareableLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Switches for the context-menu entries and the share action; onCreateItemContextMenu and
     * onContextItemSelected both check them, so turning one off hides the entry and also ignores a
     * stale selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position, which onContextItemSelected reads back as the
        // playlist index. The group id selects the action, so these group numbers must match that
        // switch. Out-of-range positions get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony. Notification and alarm
            // sounds are offered regardless.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index set in onCreateItemContextMenu; -1 marks an entry
        // that did not come from that menu and is handed to the superclass.
        int selectedIndex = item.getItemId();
        if (selectedIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);

            // Cases 1 to 3 share one flow. Without WRITE_SETTINGS (API 23+), the user is first
            // sent to the system settings screen, and onActivityResult resumes into
            // applyWithPermission. With it, the storage-permission step runs at once.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(RESULT_CODE_RINGTONE, selectedIndex);
                    } else {
                        requestWriteSettings(RESULT_CODE_RINGTONE, selectedIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(RESULT_CODE_NOTIFICATION, selectedIndex);
                    } else {
                        requestWriteSettings(RESULT_CODE_NOTIFICATION, selectedIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(RESULT_CODE_ALARM, selectedIndex);
                    } else {
                        requestWriteSettings(RESULT_CODE_ALARM, selectedIndex);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    // A share needs both a playlist and a row at that index; each missing piece
                    // shows its own toast, and shareIntent stays null, so no chooser is started.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            String listeningTo = describeItem(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Only records the track and shows the progress dialog. onPrepareDialog for
            // DIALOG_PROGRESS reads pendingTrack and starts the matching lookup task.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            // Download-then-play. A PLAY intent for this track, this playlist's id and the manager
            // prefix is wrapped in a PendingIntent and handed to the cache service, so playback is
            // triggered after the download. Live streams and non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(selectedIndex);
                    if (item1 != null && item1.isDownloadable()) {
                        if (!item1.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // separate. The platform matches PendingIntents on request code and
                            // intent but not extras, so reusing a code could return an older
                            // intent with another track index.
                            int uniqueId = IdGenerator.next();

                            Playlist p = playlist;
                            String audioTitle = item1.title;

                            Intent playbackIntent = new Intent("com.mivorio.dev377547.app795739.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playbackIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", selectedIndex);
                            playbackIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                playbackIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_ID", p.id);
                            }
                            playbackIntent.putExtra(
                                    "com.mivorio.dev377547.app795739.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio515905_PlaylistManager.getActionPrefix());
                            if (audioTitle != null && audioTitle.isEmpty() != true) {
                                playbackIntent.putExtra("com.mivorio.dev377547.app795739.extra.TITLE", audioTitle);
                            }
                            // A service PendingIntent that loads the same
                            // Audio515905_playlist.json file is attached to the play intent, with
                            // its own fresh request code.
                            Intent loadIntent = Audio515905_PlaylistManager.createLoadIntent(this, "Audio515905_playlist.json");
                            playbackIntent.putExtra(
                                    "com.mivorio.dev377547.app795739.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));

                            PendingIntent pendingIntent;
                            pendingIntent = PendingIntent.getService(this, uniqueId,
                                    playbackIntent, 0);

                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                                break;
                            }

                            // The bound cache service is called directly; without a binding, an
                            // equivalent DOWNLOAD command with the same URI, autoplay flag and
                            // PendingIntent is sent through startService.
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            // Same download path as case 11, but quiet and without autoplay, and no PendingIntent
            // is built.
            case 12:

                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(selectedIndex);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadQuietly(item1.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", item1.uri);
                            cacheIntent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no startService fallback
                // here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(selectedIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause (16) and stop (17) act only when the chosen row is the service's current track
            // in this same playlist. Any other row is ignored, so a menu on a non-playing row
            // cannot stop playback.
            case 16:
                if (audioService != null && playlist != null &&
                        ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)))) {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))) {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Restart from the beginning. On the service's current track this seeks the service to
            // 0 and clears the stored progress. On any other row it only clears the stored
            // progress, which needs the cache service. The list is redrawn only if something
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean restart = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(selectedIndex));
                    boolean updated = false;

                    if (restart) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(selectedIndex), 0);
                        }
                        updated = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(selectedIndex), 0);
                            updated = true;
                        }
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or through a DELETE command
            // intent when not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {

                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
        }
        // Every handled group reports the selection as consumed, including ones that did nothing
        // because a precondition failed.
        return true;
    }

    /**
     * Moves the playlist's current index first, so the list highlights the row even when no
     * service is available. The item comes from the adapter, so an index the adapter cannot
     * resolve sends nothing. The service receives our playlist and a PLAY command with the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayWhenReady(false);

                Intent playbackIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playbackIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", index);
                startService(playbackIntent);
                // Clearing titleView makes the next refreshPlaybackUi take the title from the
                // service, since it replaces the title whenever titleView is null.
                titleView = null;
                // If the service is not bound yet, bind with the same intent; onServiceConnected
                // will call refreshPlaybackUi. Otherwise refresh now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playbackIntent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a playlist other than ours are dropped, so another screen's
            // playback never changes these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.STATE");
                intent.getIntExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // valueOf throws on a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Paused: {
                        // Paused: show the play button and start flashing the elapsed time.
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                    break;

                    case Playing: {
                        // Playing: refreshPlaybackUi re-reads duration and position and starts the
                        // one-second progressUpdater chain again.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        stopTitleBlink();
                    }
                    break;

                    case Preparing: {
                        // Preparing: show the new track's text and the pause button, and reset the
                        // bar and time to zero before the position is known.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;

                    case Stopped: {
                        // Stopped may arrive after onStop has dropped the cached seek bar, so it
                        // is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        // On stop the title is blanked unless it already shows the no_track text,
                        // which is left as is.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) != true) {
                            setTrackTitle("");
                        }
                    }
                    break;
                }

                // Each state change redraws every row, because row appearance depends on the
                // service's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev377547.app795739.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. A non-empty text that arrives while
                // the service is stopped is blanked, unless the title already reads no_track,
                // matching the Stopped handling above.
                String trackText = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.NOW_PLAYING_TEXT");
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && statusText.equals(getString(R.string.no_track)) != true) {
                    trackText = "";
                }
                setTrackTitle(trackText);
            } else if ("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev377547.app795739.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Current phase of the elapsed-time blink, toggled by blinkRunner.
     */
    private boolean textBlinkState = false;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Created with the activity on its looper. showTrackInfo posts through it, so dialog work runs
     * on the UI thread whichever thread reports the lookup result.
     */
    private final Handler handler = new Handler();

    /**
     * SHUFFLE tints the icon with full textColor and SEQUENTIAL with the dimmer accentTint.
     * SEQUENTIAL also resets the icon drawable; SHUFFLE keeps whatever drawable is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int tint;
            switch (shuffleMode) {
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = accentTint;
                    break;

                case SHUFFLE:
                    tint = textColor;
                    break;
            }
            imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the dimmed tint and ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS first
     * applies a colorPrimary filter, but the final setColorFilter below replaces it, so ALL_TRACKS
     * ends up tinted with textColor like ONE_TRACK.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tint;
            switch (repeatMode) {
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = accentTint;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = textColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = textColor;
                    break;
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean isNowPlaying) {
        // The buttons show "playing" only when the service plays this playlist. A true argument
        // while another playlist plays still shows the play button.
        final boolean isPlaying = isNowPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions come from rows no longer bound to an item and are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * autoPlayTrack is the launching intent's AutoPlayTrack extra, -1 when absent; it is consumed
     * by refreshList or onServiceConnected, whichever runs with both a playlist and a service.
     * pendingRefresh asks those same paths to start track 0 instead.
     */
    private int autoPlayTrack = -1;
    private boolean pendingRefresh;
    private boolean retainingConfig;

    private void restoreScrollPosition() {
        // getPreferences is this activity's private file, separate from getPrefs; listIndex
        // defaults to 0, the top of the list.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Besides the scroll position, the player state name and current index are
                        // stored when a playlist exists. commit() writes synchronously before
                        // onPause returns.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its listeners; later calls only swap
        // in the current playlist, so scroll and listeners are preserved.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio515905));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist. Playback already running, or paused on this list, is never interrupted.
            // The request is consumed either way, so it fires at most once.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without pendingRefresh there is nothing to start; the early return skips the
                // reset below, which is harmless because the flag is already false.
                if (!pendingRefresh) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then persists it
     * under REPEAT_MODE so getRepeatMode returns it next time. A null or empty toast text, as
     * passed from the options menu, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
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

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Choosing SHUFFLE reorders the local playlist immediately; switching back to
            // SEQUENTIAL only changes the flag.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;

            // The service's playlist is shuffled only if it is a different object from ours. When
            // both are the same instance, shuffling again would reorder it a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? (p.isSameInstance(playlist) != true) : true)) {
                p.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE; loadShuffleMode reads the same key, so both names
                // must stay in step.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, distinct from getPreferences() used for the scroll position,
        // holding the shuffle and repeat modes.
        return getSharedPreferences(
                "com.mivorio.dev377547.app795739.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to SEQUENTIAL when nothing is stored. A stored string that no longer names
            // a constant makes valueOf throw, so renaming ShuffleMode constants affects saved
            // settings.
            String mode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(mode);
        }
        return null;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same pattern as loadShuffleMode: defaults to OFF, and valueOf throws on an unknown
            // stored name.
            String mode = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(mode);
        }
        return null;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The playlist's, service's or built-in default mode is used only when preferences are
        // unavailable. A stored value always overrides the playlist's own mode.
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

    private Playlist.RepeatMode getRepeatMode()
    {
        // Mirrors getShuffleMode, falling back to playlist, then service, then OFF only when
        // preferences are unavailable.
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
     * Carry a ringtone request across the rationale dialog, the permission prompt and the settings
     * round trip. -1 in either means nothing is pending, and every exit path resets both.
     */
    private int pendingPermType = -1;
    private int pendingPermItem = -1;

    /**
     * The pending pair is stored before anything else, because the rationale dialog and the
     * permission callback run later and only have these fields. permType doubles as the permission
     * request code.
     */
    private void applyWithPermission(int permType, int permItem) {
        pendingPermType = permType;
        pendingPermItem = permItem;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // Any button other than positive, not only Cancel, falls into the
                                // negative branch and drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio515905.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermType);
                                        break;

                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermType = -1;
                                        pendingPermItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermType = -1;
                                pendingPermItem = -1;
                            }
                        });
            } else {
                // The result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permType);
            }
        } else {
            // Permission has already been granted. Apply the setting.
            switch (permType) {
                // Permission already held: apply at once and clear the pending pair. An unknown
                // permType does nothing but still clears it.
                case RESULT_CODE_RINGTONE:
                    setRingtone(permItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RESULT_CODE_NOTIFICATION:
                    setRingtone(permItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RESULT_CODE_ALARM:
                    setRingtone(permItem, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermType = -1;
            pendingPermItem = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code selects the ringtone type, and the item comes from pendingPermItem
        // saved earlier. A denied or empty result does nothing.
        switch (requestCode) {
            case RESULT_CODE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermItem, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case RESULT_CODE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermItem, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case RESULT_CODE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermItem, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
            }
            break;
        }

        // The pending pair is cleared after every result, including codes handled by the
        // superclass, so a stale request cannot be replayed later.
        pendingPermType = -1;
        pendingPermItem = -1;
    }

    private void setRingtone(int ringtoneItem, int ringtoneType) {
        // Checks run in order: external storage mounted, a valid index, not a live stream, and
        // telephony present for the ringtone type. Each failure shows its own toast naming the
        // sound type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(ringtoneItem)) {
                audioItem = playlist.getItem(ringtoneItem);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!isPhoneAvailable() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the type; its RINGTONE_SET and ERROR broadcasts go to
                        // SetRingtoneReceiver while the activity is started.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                        setRingtoneIntent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 apps with the manifest permission can write system settings, and
        // Settings.System.canWrite does not exist there.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Records the request, then asks the user to allow system-settings access. Only the positive
     * button opens the system screen, and onActivityResult resumes from the stored pair.
     */
    private void requestWriteSettings(int permType, int permItem) {
        pendingPermType = permType;
        pendingPermItem = permItem;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package, so the system screen
                                // opens on this app's own toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev377547.app795739"));
                                startActivityForResult(intent,
                                        RESULT_REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermType = -1;
                                pendingPermItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermType = -1;
                        pendingPermItem = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which value;
        // dismissing the dialog by other means goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case RESULT_REQUEST_WRITE_SETTINGS: {
                // Returning from the settings screen re-checks the permission rather than trusting
                // resultCode. If it is granted and a request is pending, the flow continues into
                // the storage-permission step; otherwise the pending request is dropped.
                if (canWriteSettings()) {
                    if (pendingPermType != -1 && pendingPermItem != -1) {
                        applyWithPermission(pendingPermType, pendingPermItem);
                    }
                } else {
                    pendingPermType = -1;
                    pendingPermItem = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Asks the playlist manager to load the saved playlist file and passes the maximum age in
     * milliseconds. onCreate passes 0 while restoring the info dialog and 86400000, which is 24
     * hours, otherwise. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev377547.app795739.Audio515905.PlaylistManager.action.LOAD",
                null, this, Audio515905_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515905_playlist.json");
        loadIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * infoView is the inflated track-info layout that onPrepareDialog fills. showingTrackInfo
     * marks the dialog as open. pendingTrack is the item whose info is being fetched, and
     * currentTask is that lookup, cancelled by the progress dialog or onDestroy.
     */
    private View infoView;
    boolean showingTrackInfo;
    AudioItem pendingTrack;
    TrackInfoTask currentTask;
    /**
     * Compared against a live stream's URI before a metadata request; saved and restored under the
     * "LastBad7Html" key. It is volatile because it may be read from threads other than the UI
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * Managed dialog ids handled by onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_PROGRESS   = 3;

    private boolean differsFromLastHtml(final String url) {
        // True only for a non-null URL different from lastBadHtml, so a null URL never triggers a
        // metadata request. While lastBadHtml is null, any non-null URL differs.
        if (url != null) {
            String html = url;
            if (html.equals(lastBadHtml) != true) {
                return true;
            }
        }
        return false;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The lookup is finished once this is called, so the task and pending track are dropped at
        // once; the dialog itself is built in the posted runnable.
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(DIALOG_PROGRESS) recreates it.
                    Audio515905.this.removeDialog(DIALOG_PROGRESS);

                    String shoutcastText = "";

                    // A null info, or one identical by reference to ShoutcastInfo.empty(), means
                    // no stream metadata: the title alone is shown and the listener section stays
                    // empty, so onPrepareDialog hides it.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String cr = System.getProperty("line.separator");

                        // A known song title is placed under the item title after a blank line,
                        // using the platform line separator.
                        if (info.getSongTitle().length() > 0) {
                            Audio515905.this.infoTitle = item.title + cr + cr + info.getSongTitle();
                        } else {
                            Audio515905.this.infoTitle = item.title;
                        }
                        shoutcastText = getString(
                                info.online != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + cr + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + cr
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + cr + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + cr + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio515905.this.infoTitle = item.title;
                    }

                    Audio515905.this.infoShoutcast = shoutcastText;
                    // Artist, album and year are blanked, so their dialog sections are hidden, and
                    // the description starts scrolled to the top.
                    Audio515905.this.infoArtist = "";
                    Audio515905.this.infoAlbum = "";
                    Audio515905.this.infoYear = "";
                    Audio515905.this.infoDescription = item.description;
                    Audio515905.this.infoScrollY = 0;

                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the views only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /** The lookup has ended: drop the running task. */
    void dismissProgressDialog() {
        currentTask = null;
    }

    /** The info dialog opens on new content, so its description starts at the top. */
    void dismissOptionsMenu() {
        infoScrollY = 0;
    }

    /** The lookup has ended: drop the pending track. */
    void dismissChildDialogs() {
        pendingTrack = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog, so content that
        // changes is set in onPrepareDialog rather than here.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in infoView so onPrepareDialog and onSaveInstanceState
                // can reach its fields and scroll position.
                infoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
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

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out of the progress dialog cancels the running lookup and clears
                        // the pending track, so a late result has nothing to show. Nothing happens
                        // if no task is running.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            Audio515905.this.removeDialog(DIALOG_PROGRESS);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every display of a managed dialog, so the info fields are copied in fresh
        // each time and the progress dialog starts a new lookup each time.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section has a heading, a divider line and a text. All three are shown only when
            // the field is non-empty and hidden otherwise, and each view may be missing from the
            // layout, hence the null checks.
            if (showingTrackInfo && infoView != null) {
                TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text rather than a
                    // blank.
                    if (infoTitle != null && infoTitle.length() > 0) {
                        titleText.setText(infoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);

                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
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

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoView.findViewById(R.id.album_text);

                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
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

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoView.findViewById(R.id.year_text);

                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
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

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);

                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);

                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scrolling is posted because the new text has not been laid out yet. An
                        // immediate scrollTo would be clamped to the old content height.
                        final ScrollView sv = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, infoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // The lookup is chosen by item kind. A live stream whose URI is not lastBadHtml gets
            // an HTTP metadata request; otherwise it shows at once with empty metadata. Assets get
            // AssetInfoTask, and other files StreamInfoTask. No pending track posts an error
            // toast.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastHtml(item.uri)) {
                        pendingTrack = item;
                        HttpMetadataTask metadataTask = new HttpMetadataTask(new Audio515905MetadataCallback(this, item));
                        currentTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrack = item;
                    InfoCallback listener = new Audio515905InfoCallback(this, item);
                    // Asset paths are relative to the playlist folder: folder "music" and uri
                    // "a.mp3" open "music/a.mp3", and an empty or null folder leaves the uri
                    // unchanged.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        currentTask = assetInfoTask;
                        try {
                            String url = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                url = assetFolder + "/" + url;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(url);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task is never started. State is
                            // cleared and a posted fallback runnable shows the dialog without file
                            // details.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio515905TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio515905ErrorToast(this));
                }
            }
        }
    }

    // Adopts the service's playing position into the given playlist and hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Both the service and the new playlist must exist. The service's playlist is left alone
        // when it is a different playlist. When it is another object for the same playlist, the
        // index it is playing is carried into newPlaylist before the service receives newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetState();

                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if its entry is still the item the service
                    // is playing. For example, index 3 holding a different item triggers a search
                    // of newPlaylist, first by item and then by URI; an index of -1 does too.
                    int restoreIndex = servicePlaylist.getCurrentIndex();
                    if (restoreIndex == -1 ||
                            !AudioItem.same(servicePlaylist.getItem(restoreIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            restoreIndex = newPlaylist.indexOf(item);
                            if (restoreIndex == -1) {
                                restoreIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            restoreIndex = -1;
                        }
                    }

                    // A failed search leaves -1, which isValidIndex rejects, so the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(restoreIndex)) {
                        newPlaylist.setCurrentIndex(restoreIndex);
                    }
                }

                // The playback state is copied too, so rows can show playing or paused for the
                // adopted index.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Computed before the playlist field is replaced: true when the service has no
            // playlist or holds the same playlist as ours, meaning the newly loaded object should
            // replace it in the service.
            boolean wasPlaying = false;
            if (audioService != null &&
                    ((audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSamePlaylist(playlist))) {
                wasPlaying = true;
            }
            if ("com.mivorio.dev377547.app795739.Audio515905.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode = Audio515905.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio515905.this.getShuffleMode();
                // The manager keeps the loaded playlist in a static, read here. Modes from
                // preferences are applied over the loaded values, so the user's last choice wins.
                Playlist p = Audio515905_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Audio515905.this.playlist = p;
                    Audio515905.this.playlist.repeatMode = repeatMode;
                    Audio515905.this.playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(Audio515905.this.playlist);

                    refreshList();
                    updateModeIndicators();
                    // The loaded playlist is saved back through the manager and re-handed to the
                    // service. Then the controls are redrawn, and blinking restarts if the service
                    // is paused on this playlist.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(Audio515905.this.playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio515905.this.blinkRunner != null) {
                            Audio515905.this.blinkRunner.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev377547.app795739.Audio515905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev377547.app795739.Audio515905.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode = Audio515905.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio515905.this.getShuffleMode();
                Playlist p = Audio515905_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Audio515905.this.playlist = p;
                    Audio515905.this.playlist.repeatMode = repeatMode;
                    Audio515905.this.playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(Audio515905.this.playlist);

                    // Same installation as the loaded case, but without savePlaylist; the expand
                    // request was sent with SAVE_AFTER_EXPANDING set.
                    refreshList();
                    updateModeIndicators();

                    if (wasPlaying) {
                        audioService.setPlaylist(Audio515905.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshIndicator();
            } else if ("com.mivorio.dev377547.app795739.Audio515905.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev377547.app795739.Audio515905.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the refresh spinner; other statuses are ignored. The
                // STATUS extra must name a PlaylistStatus constant or valueOf throws.
                String status = intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    // A text color of -1 means the color is taken from the toolbar theme.
    private void applyToolbarColor(int textColor) {
        // A toolbar theme that does not resolve leaves this.textColor at its previous value.
        // accentTint starts equal to textColor and, when a toolbar theme resolves, becomes the
        // inactive blend of that theme's color and the text color.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        accentTint = this.textColor;

        final int toolbarTheme;

        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final int swatchColor = ThemeUtils.getThemeColor(this, toolbarTheme);
            accentTint = ThemeUtils.getInactiveColor(swatchColor, this.textColor);
        }

        // Play, pause, previous, next, title and times use the full text color, while shuffle and
        // repeat start with accentTint until their indicators are redrawn.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView pt = (TextView) findViewById(R.id.track_title);
        if (pt != null) {
            pt.setTextColor(this.textColor);
        }
        pt = (TextView) findViewById(R.id.time_current);
        if (pt != null) {
            pt.setTextColor(this.textColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        pt = (TextView) findViewById(R.id.time_total);
        if (pt != null) {
            pt.setTextColor(this.textColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means no swatch was produced, so the controls background is left as it is,
        // but the text color is still applied.
        if (color != -1) {
            this.swatchColor = color;

            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked shuffle and repeat entries follow
        // getShuffleMode/getRepeatMode, including changes made with the on-screen indicators.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                menuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // OFF, and any mode not listed below, checks the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuItem = submenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();

        // Each case sets handled when it consumed the item. The two shuffle cases change the mode
        // but leave handled false, so the item then also goes to super.onOptionsItemSelected.
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so onCreate or refreshList can restore it
                // after the rebuilt playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; without one the item falls through to the
                // superclass.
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

            case R.id.share:
                String listeningTo = "";
                // The share text is built in order of preference: the service's now-playing text
                // plus a shareable link for the current item, then describeItem on the playlist's
                // current row, then a generic text built from the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            trackTitle.equals(getString(R.string.no_track)) != true) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableLink()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(
                            R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Marked handled even without a service, so the menu item is never passed on.
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            // Play hands our playlist to the service and starts at the playlist's current index,
            // or 0 when there is none. Without a service the click does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playbackIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playbackIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playbackIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
                startService(playbackIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else {
                if (viewId == R.id.stop) {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                } else {
                    // While the service plays this playlist, prev/next go to the service.
                    // Otherwise only the local current index moves and the list is redrawn, so the
                    // next Play starts from the new row.
                    if (viewId == R.id.prev) {
                        if (isPlayingPlaylist()) {
                            Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                                    this, audioService.getClass());
                            startService(prevIntent);
                        } else {
                            if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    } else if (viewId == R.id.next) {
                        if (isPlayingPlaylist()) {
                            Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                    this, audioService.getClass());
                            startService(nextIntent);
                        } else {
                            if (playlist != null) {
                                playlist.advance(Playlist.AdvanceReason.MANUAL);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    } else {
                        if (viewId == R.id.indicator_shuffle) {
                            // Tapping toggles between SEQUENTIAL and SHUFFLE and confirms with a
                            // toast.
                            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                        getString(R.string.audio_shuffle_is_on));
                            } else {
                                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                        getString(R.string.audio_shuffle_is_off));
                            }
                        } else if (viewId == R.id.indicator_repeat) {
                            Playlist.RepeatMode repeatMode = getRepeatMode();
                            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                            // with a toast for each step.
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
                                    setRepeatMode(Playlist.RepeatMode.OFF,
                                            getString(R.string.repeat_is_off));
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call, because onStop drops the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Full controls appear only when the service is playing this playlist; otherwise the
            // seek bar is disabled, every time reads 0:00, the title reads no_track, and rows are
            // redrawn.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    // The bar's maximum is the track duration, so positions map straight to
                    // progress.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced from the service only when it is missing or reads
                    // no_track, which keeps an error message set by the ERROR broadcast on screen.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)) == true) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String current, currentTime;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        current = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setCurrentTime(current);

                    currentPosition = audioService.getDuration();
                    currentTime = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";
                    setTotalTime(currentTime);

                    // The one-second polling starts only while playing; it stops itself when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while the service plays this playlist; the
                // time label still follows the thumb otherwise.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // The intent carries only the file name, so the playlist to save is placed in the
        // manager's static before the service is started. The manager reports back with a
        // PLAYLIST_SAVED broadcast.
        Intent saveIntent = new Intent("com.mivorio.dev377547.app795739.Audio515905.PlaylistManager.action.SAVE",
                null, this, Audio515905_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515905_playlist.json");
        Audio515905_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void expandPlaylist()
    {
        Intent expandIntent = new Intent(
                "com.mivorio.dev377547.app795739.Audio515905.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio515905_PlaylistManager.class);

        // A shell playlist carrying the id, modes and owner class is set as the manager's current
        // playlist. The intent then passes resource ids for the track files, titles, descriptions
        // and types, and the manager fills the shell from them.
        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.id = "Audio515905/playlist_15";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();

        Audio515905_PlaylistManager.setCurrentPlaylist(pb.build());

        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio515905_track_files);
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio515905_track_titles);
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio515905_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio515905_track_types);
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515905_playlist.json");
        expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it; if
        // the menu does not exist yet, progressWanted defers it.
        showRefreshIndicator();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio515905_activity_title);

        ImageButton imageButton;

        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub, and the stub is hidden if inflation
        // returns null.
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(-1);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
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
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used without a null check here and in later
        // handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppInfo.getAppNameResId(this);

        boolean forInitialLaunch = false;
        // Restoring with the info dialog open, or with a lookup in progress, sets
        // forInitialLaunch, which later loads the playlist with a maximum age of 0 instead of 24
        // hours.
        if (savedInstanceState != null) {
            forInitialLaunch = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = forInitialLaunch;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                forInitialLaunch = true;
            }
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved status text is re-applied at once, so the title does not flash empty
            // before the service reports.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Launch extras are read only on a first creation, so a recreated activity does not
        // auto-play the same track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingRefresh = false;

        // If the manager is idle, an expandable playlist is loaded from its saved file, and a
        // plain one is built synchronously from the resource arrays and shown at once. If the
        // manager is busy, its broadcast will deliver the playlist; this only recomputes
        // needRefresh on a fresh start and shows the spinner while expanding.
        if (!Audio515905_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio515905_track_types,
                    R.array.Audio515905_track_files);

            if (this.playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || forInitialLaunch ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio515905/playlist_15";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio515905_track_files,
                        R.array.Audio515905_track_titles,
                        R.array.Audio515905_track_descriptions,
                        R.array.Audio515905_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio515905_track_types,
                        R.array.Audio515905_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio515905_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // Passing -1 takes the initial control colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch color.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running track-info lookup is cancelled so it cannot report into a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    private boolean playlistExpandable;

    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    private boolean progressWanted;

    private void showRefreshIndicator()
    {
        // Before the options menu exists there is no item to animate, so progressWanted records
        // the request and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            progressWanted = false;
        } else {
            progressWanted = true;
        }
    }

    private void hideRefreshIndicator()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWanted = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is always shown as an action with the share icon; when
        // disabled it is removed from the menu.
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

        // The refresh item exists only for expandable playlists; otherwise it is removed and the
        // reference is cleared, so the refresh-indicator methods do nothing to the menu.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending lookup track is saved, so onCreate can flag the restore and onPrepareDialog
        // can restart the lookup.
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll offset is read from the live view, so the description
        // reopens where the user left it.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being recreated for a configuration change, and reset in
        // onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private int rotation = -1;

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh on restart, following the manager's last status:
        // EXPANDED re-expands from resources, and SAVED reloads the file if it is under 24 hours
        // old.
        if (playlistExpandable) {
            AdManager.resetAds();
            PlaylistStatus status = Audio515905_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action. serviceBinding blocks a second bind while the first is
        // pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev377547.app795739.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if onStop has cleared it, so repeated
        // onStart calls do not register a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev377547.app795739.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev377547.app795739.Audio515905.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.Audio515905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.Audio515905.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.Audio515905.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev377547.app795739.Audio515905.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The controls are redrawn at once; if the service is not bound yet they show the idle
        // state until onServiceConnected redraws them.
        refreshPlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position, player state and current index are written on every pause.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (Audio515905_PlaylistManager.isSavingOrExpanding(this) != true) {
                savePlaylist();
            }
        }

        // The cache sync task is cancelled before unbinding, since it reads the services through
        // host.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title and seek-bar views are dropped, and the helpers look them up again
        // after the activity restarts.
        titleView = null;
        seekBar = null;

        hideRefreshIndicator();
    }

    @Override
    protected void setContentView() {
        // Supplies the main layout to the base activity.
        setContentView(R.layout.audio_main);
    }

}
