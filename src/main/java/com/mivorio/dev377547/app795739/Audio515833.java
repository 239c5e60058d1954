/*
 * Runs the playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and drives
 * a bound AudioService with start intents for play, pause, skip and seek. Data flows both ways:
 * the activity pushes its playlist into the service when they connect or when the playlist manager
 * broadcasts a loaded or expanded list, and the service sends playback state back through local
 * broadcasts, which are honoured only while the service holds the same playlist. Shuffle and
 * repeat modes live in shared preferences and take priority over the playlist's own values.
 * Binding and receiver registration happen in onStart and are undone in onStop, while track info
 * lookups run behind dialog 3 and end in dialog 2.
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
 * The list activity
 */
public class Audio515833 extends MivorioActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * One checker is shared by every instance of this activity. isParentReachable asks it with the
	 * key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * The inflated body of dialog 2. It is set in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState, so it stays null until that dialog has been created once.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description in dialog 2. It is saved across recreation, reset to 0
	 * whenever new info is shown, and applied later through a posted scrollTo.
	 */
	int trackInfoScrollY;

	/**
	 * The texts shown in dialog 2. showTrackInfo fills them, and it always sets album, artist and
	 * year to empty. All of them are saved and restored with the instance state, so the dialog can
	 * be refilled after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Volatile because the metadata callback writes it and the UI thread reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched. It is saved as a Parcelable and cleared when the
	 * lookup ends, is cancelled, or the activity is destroyed.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task, if any. It is kept so that cancelling dialog 3 or onDestroy can
	 * stop it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * -1 means not looked up yet. onCreate fills it with the label resource id that the share
	 * fallback text uses.
	 */
	int appInfoId = -1;

	/**
	 * The color last given by onToolbarSwatchReady, applied as the background of the music
	 * controls.
	 */
	private int toolbarColor;

	/**  If true the playlist supports automatic expansion */
	private boolean playlistExpandable;

	/**  Set to true if we should start playing the first track when the service connects */
	private boolean playFirstOnConnect;

    /**  Start playing this track when the service connects */
	private int autoPlayTrack = -1;

	/**
	 * Set when a configuration change begins and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * True while the refresh spinner should show. startRefresh leaves it true when the menu item
	 * does not exist yet, and onCreateOptionsMenu then starts the spinner. It is saved across
	 * recreation.
	 */
	private boolean showRefresh;
	/**
	 * Whether the options menu keeps its refresh item. It is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * The context-menu action waiting on a permission (1 ringtone, 2 notification, 3 alarm), or -1
	 * when none is waiting. Together with pendingItemIndex it carries the request across the
	 * settings screen and the permission prompts.
	 */
	private int pendingRequestCode = -1;
    /**
     * The playlist position for pendingRequestCode, or -1. Both values are set and cleared
     * together.
     */
    private int pendingItemIndex = -1;

	/**
	 * Must exist in the layout, because onCreate uses it without a null check.
	 */
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * Read from preferences in onStart. The start intents built here always send player type 0.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * True while dialog 2 should be visible. The dialog's OK and cancel handlers clear it, and it
	 * is saved so the dialog is refilled after recreation.
	 */
	boolean showingTrackInfo;
	private Toast toast = null;

	/**
	 * The tint for the play, pause, skip and time controls. It keeps its start value until
	 * applyTheme replaces it with the toolbar theme's text color or the parent's text color.
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * A dimmer tint for the shuffle and repeat indicators while their mode is off. applyTheme
	 * derives it from activeColor.
	 */
	private int inactiveColor = 0xdfffffff;
	/**
	 * The text last passed to setTitle. It is kept even when no title view exists, is compared
	 * with the no_track string in several places, and is saved across recreation.
	 */
	private String statusText;

	/**
	 * Set only from onServiceConnected and cleared in onDestroy, so every use checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound is set once the connection arrives. serviceBinding marks a bind request already
	 * made, so that onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Used to register the three receivers in onStart and remove them in onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Ringtone
	private boolean ringtoneEnabled = true;
	/**
	 * These switches gate both the context-menu entries and their handlers. All start true, and
	 * nothing in this class changes them.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private SetRingtoneReceiver setRingtoneReceiver;

	// Shared Playlist
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The display rotation captured in onCreate.
	 */
	private int rotation = -1;

	// Connection to the audio service
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs on the main thread once bindService succeeds. It merges the activity's playlist
		// with the service's, runs any requested auto-play, and refreshes the controls.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the audio service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			// The service is reached through the reference held by the binder. The result may be
			// null, and every use below checks for that.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Refreshes the seek bar, times and title from the service, or resets them to the "no
			// track" state when the service plays another list.
			updateProgress();

			// If it is currently paused on the current track, then show blinker
			if (audioService != null && isServicePlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			// If we have a current playlist, then pass it to the service
			if (playlist != null) {

				if (audioService != null) {

					// Three cases follow. An empty service takes our list. The same list makes us
					// adopt the service's instance. A different non-empty list is left playing
					// untouched.
					Playlist servicePlaylist = audioService.getPlaylist();

					// Use the service's playlist if it is the same one, otherwise hand ours over
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						// The handed-over list is loaded without starting playback. Only the
						// auto-play branches below start a track.
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);
					} else if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's instance means both sides share one Playlist
						// object, so the adapter is pointed at it as well.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}

					// Plays a specific track if autoPlayTrack is set (no matter what else)
					if (autoPlayTrack >= 0) {
						// playTrack moves the playlist index, hands the list to the service and
						// sends the play intent. -1 afterwards marks the request as used.
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playFirstOnConnect = false;
					}
					// Otherwise plays the first track if requested
					else if (playFirstOnConnect) {
						playTrack(0);
						playFirstOnConnect = false;
					}
				}
			}

			// This runs even when no service instance came back, using the stored or fallback
			// modes.
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	// Title blinker

	private boolean titleBlinkOn = false;
	/**
	 * Each tick flips the current-time view between visible and invisible, so a paused track's
	 * time blinks. Ticks before the view has been looked up do nothing.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Created together with the activity on the main thread, so the runnables that the track-info
	 * code posts here run on the UI thread.
	 */
	private final Handler handler = new Handler();

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get copies of the shared broadcast managers
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title text
        setToolbarTitle(R.string.Audio515833_activity_title);

        // Inflate music controls if present
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout rather than one
			// assigned by the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
		// their visibility. Every control is optional in the layout.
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

        // Set up the list view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that changes to its items do not change its own size, so it can
        // skip laying itself out again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		// Only the label resource id is stored. The string is resolved when a share actually needs
		// it.
		if (appInfoId == -1) {
			appInfoId = AppInfo.getAppNameResId(this);
		}
        
        // Restore track info if it was being shown
        boolean trackInfoPending;
		if (savedInstanceState != null) {
            // A pending metadata request also counts as track info pending, so the playlist load
            // below does not use a one-day cache.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match the ones written in onSaveInstanceState exactly, or the values
            // come back as null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the offset is written only while dialog 2 was on screen.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }

			// Icon flags
			showRefresh = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Extras are read only on a fresh start. After recreation the auto-play request counts as
		// already used.
		if (intent != null && savedInstanceState == null) {
			// -1 means no track was requested. A non-negative index is played when the service
			// connects or the list refreshes, whichever first finds both a playlist and a service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnConnect = false;

		// If the playlist manager is already loading or expanding, no second request is started.
		// Its broadcast will deliver the result instead.
		if (!Audio515833_PlaylistManager.isLoadingOrExpanding(this)) {
			// Decided from the track types and files arrays. The result chooses between the
			// playlist manager path and an in-place build.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio515833_track_types,
				R.array.Audio515833_track_files
			);

			if (playlistExpandable) {
                // Expandable lists get the refresh menu item. The load below answers by broadcast
                // to PlaylistManagerReceiver, which onStart registers.
                needRefreshAction = true;
				// 86400000 ms is 24 hours and is passed as the maximum age of the saved playlist.
				// 0 is passed when a track-info dialog is showing or its metadata is still pending
				// after recreation.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A playlist that cannot expand is built straight from the resource arrays, with
				// the stored shuffle and repeat modes.
				Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
				// expandPlaylist builds its list with the same id and owner class name, so both
				// paths describe the same playlist.
				e.id = "Audio515833/playlist_3";
				Playlist.PlaylistExpander tracks = e.fromResources(this,
					R.array.Audio515833_track_files,
					R.array.Audio515833_track_titles,
					R.array.Audio515833_track_descriptions,
					R.array.Audio515833_track_types
				);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				// refreshList creates the adapter on this first call. No service is bound yet at
				// this point, so its auto-play part is skipped and onServiceConnected handles the
				// request.
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// On recreation, the expandable flags come from the saved state. They are only
			// recomputed on a fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio515833_track_types,
					R.array.Audio515833_track_files
				);
			}
			// The refresh spinner is shown again for an expansion that outlived the previous
			// instance.
			if (Audio515833_PlaylistManager.isExpanding(this)) {
                // No menu exists yet, so this only sets showRefresh. The spinner appears when
                // onCreateOptionsMenu runs.
                startRefresh();
            }
		}

		// Set the volume to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display ads if allowed
		AdManager.showAds(
			this, 
			(LinearLayout)findViewById(R.id.contentAdLayout)
		);

		// getRotation reports the screen's rotation relative to its natural orientation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Apply the theme
		applyTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		// A later ad load may now succeed, so the ad container is offered to AdManager again.
		super.onDelayedAdLoad();
		// Try again to display ads
		AdManager.showAds(
			this, 
			(LinearLayout)findViewById(R.id.contentAdLayout)
		);
	}

	@Override
	protected void onToolbarSwatchReady(int parentToolbarColor, int parentTextColor) {
		// -1 means the parent gave no color, so the current background is kept.
		if (parentToolbarColor != -1) {
			// The controls background is changed only for a real parent color. The theme is
			// reapplied either way.
			toolbarColor = parentToolbarColor;
			LinearLayout llayout = (LinearLayout)findViewById(R.id.music_controls);
			if (llayout != null) {
				llayout.setBackgroundColor(toolbarColor);
			}
		}
		// A parent text color, when one is given, replaces the color derived from the theme.
		applyTheme(parentTextColor);
	}

	/**
	 * Computes activeColor and inactiveColor, then tints every control. Shuffle and repeat start
	 * with the inactive tint, and setShuffleIndicator and setRepeatIndicator later switch them to
	 * active for modes that are on. A theme attribute that does not resolve (id 0) leaves
	 * activeColor unchanged.
	 */
	private void applyTheme(int parentTextColor) {
		// Set colors for theme
		if (parentTextColor == -1) {
			int t = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (t != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, t));
			}
		} else {
			activeColor = parentTextColor;
		}
		// inactiveColor starts equal to activeColor and is dimmed only when a toolbar theme
		// exists.
		inactiveColor = activeColor;
		int t = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (t != 0) {
            // getInactiveColor is given the toolbar color and the active color, so the dimmed tint
            // follows the same theme.
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, t), activeColor);
		}

		ImageView playim = (ImageView) findViewById(R.id.play);
		if (playim != null) {
			playim.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseim = (ImageView) findViewById(R.id.pause);
		if (pauseim != null) {
			pauseim.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(activeColor);
		}
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(activeColor);
		}
		ImageView previm = (ImageView) findViewById(R.id.prev);
		if (previm != null) {
			previm.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextim = (ImageView) findViewById(R.id.next);
		if (nextim != null) {
			nextim.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleim = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleim != null) {
			shuffleim.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatim = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatim != null) {
			repeatim.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(activeColor);
		}
	}

	/**
	 * Writes everything onCreate reads back. The dialog texts go in even when no dialog is
	 * showing, so a pending lookup can still be completed after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			// An item with a running lookup is kept, and after recreation it marks track info as
			// pending.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only captured while the info dialog is on screen. Otherwise the
        // value from the last restore is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
		// The key names differ from the field names, so keep them in step with the reads in
		// onCreate.
		outState.putBoolean("StartProgressWhenActionReady", showRefresh);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * All restoring happens in onCreate. This override only calls the superclass.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView() {
		// audio_main must contain R.id.recycler. The other views are optional and are null-checked
		// where used.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Set the player type by the saved Android preference
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			// Set before bindService, so a second onStart before the connection arrives does not
			// bind again.
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev377547.app795739.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running, and the binding keeps it
			// alive until onStop unbinds.
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
        
        // Set up the intent receiver if not already
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev377547.app795739.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
        }

        // Set up the intent receiver for the ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
				"com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev377547.app795739.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
        }

        // Set up the intent receiver for the shared playlist
		if (playlistManagerReceiver == null) {
			// These actions cover every outcome of the manager's load, save and expand requests
			// made by this activity.
			IntentFilter playlistFilter = new IntentFilter(
				"com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		// Update the UI
		updateProgress();
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
	public void onPause() {
		super.onPause();
		// Stores the first fully visible row and the playlist's player state and current index.
		// restoreScroll reads the row index back.
		saveScroll();
		configChanging = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs only when returning from the stopped state. The stored status decides whether to
		// expand again or reload, and any other status leaves the list as it is.
		if (playlistExpandable) {
			AdManager.resetAds();
			PlaylistStatus status = Audio515833_PlaylistManager.readStatus(this);
			// An already expanded playlist is expanded again, and the method returns without
			// loading the saved file.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, the same one-day maximum age used in
				// onCreate.
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Saving is skipped while the manager is already saving or expanding, so two writes
			// never overlap.
			if (!Audio515833_PlaylistManager.isSavingOrExpanding(this)) {
                // Persists positions and states, so the next loadPlaylist within the one-day age
                // finds them.
                savePlaylist();
			}
		}

		if (serviceBound) {
			// Unbinding and resetting both flags lets the next onStart bind again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			// Unregistered on every stop, so no broadcast reaches a stopped activity.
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

		// Reset view references
		titleView = null;
		// Cached views are dropped here. setTitle, updateProgress and resetProgress look them up
		// again when needed.
		seekBar = null;
		
		// Clears showRefresh as well as the action view, so a recreated menu does not restart the
		// spinner.
		stopRefresh();
	}

	@Override
	public void onDestroy() {
		// A running metadata task is cancelled so its callback does not show a dialog on a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		// Dropped after onStop has unbound, so the destroyed activity holds no service reference.
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		Intent intent;
		// The play button always hands our playlist to the service first, so it starts our current
		// track even when the service was playing another list. TRACK_INDEX falls back to 0 when
		// there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				// Pause and stop go to the service whatever playlist it is playing.
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays our list, the skip goes to the service. Otherwise only the
			// local current index moves and the list is redrawn, without starting playback.
			if (isServicePlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isServicePlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves to the next mode in the order OFF, ONE_TRACK, ALL_TRACKS and back to
			// OFF, with a toast naming the new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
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
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code that requestWriteSettingsPermission passes to the system
		// write-settings screen. When permission came back, the saved ringtone request is resumed.
		// Otherwise it is dropped.
		if (requestCode == 50) {
            // The result code is not used. The current permission is checked instead, because the
            // settings screen reports no explicit answer.
            if (canWriteSettings()) {
				// Both values must still be set. They are reset to -1 whenever the user declines
				// or cancels a prompt.
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
					// The same code path as a context-menu tap that already had permission, so
					// storage permission is checked next.
					checkStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
				}
            } else {
				pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
		}
        // The superclass is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions are ignored.
		if (index < 0) {
			return;
		}
		// The analytics calls below only compute values, which are discarded here.
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionEnabled) {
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
		// The refresh item only exists for expandable playlists. Without it refreshItem stays null
		// and start or stop refresh only update the flag.
		if (needRefreshAction) {
			// Keeping the item lets startRefresh attach the spinner action view to it later.
			refreshItem = menu.findItem(R.id.refresh);
			if (showRefresh) {
				startRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass receives the inflater and the menu already filled here.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// Shows only a toast and does not scroll the list.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is stored first, so refreshList can restore it when
			// PLAYLIST_EXPANDED arrives.
			saveScroll();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// The repeat menu entries only apply when a playlist exists. Otherwise the item falls
			// through to the superclass.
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
		case R.id.shuffle_mode_off:
			// handled stays false here, so the item is also passed to the superclass.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.share:
			// The share text comes from the service when it has a track, otherwise from the
			// playlist's current item, and finally from the app name. For example, now-playing
			// text "Song" with a shareable URI u gives the listening_to string for "Song", then a
			// space and u.
			String share = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				// The no_track placeholder is never shared as if it were a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					share = getString(R.string.listening_to, title);
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.isShareableLink()) {
					if (share.length() > 0) {
						share += " ";
					}
					share += item1.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// buildTrackLabel already returns the full listening_to text, so this branch
				// always yields non-empty text.
				share = buildTrackLabel(playlist.getCurrentItem());
			}
			if (share.length() == 0) {
				// Used when neither the service nor the playlist gave share text. The app name
				// fills the listening_to string.
				share = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, share);
			startActivity(intent);
			handled = true;
			break;
		default:
			break;
		}

		// Items not handled here still reach the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the submenu entries are checked to match the current shuffle
		// and repeat modes.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				item = shuffleMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// OFF, and any mode not listed below, checks the off entry.
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = shuffleMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio515833_activity_title);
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
	protected boolean isParentReachable() {
		// Whether the parent activity can be navigated to, as answered by the shared checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The class names of possible parent activities, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * An empty override, so leaving with the Home button does nothing here and the superclass is
	 * not called.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named file, which every instance of the activity
		// shares. The list scroll uses getPreferences instead.
		return getSharedPreferences("com.mivorio.dev377547.app795739.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference takes priority. Playlist, service and then SEQUENTIAL are only
	 * consulted when it is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = storedShuffleMode();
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

	/**
	 * Uses the same order as getShuffleMode: stored preference, then playlist, then service, then
	 * OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = storedRepeatMode();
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
	 * Reads the shuffle mode stored under "PLAYLIST_MODE" by setShuffleMode.
	 */
	private Playlist.ShuffleMode storedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffle = prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()
			);
			// The stored value defaults to SEQUENTIAL, so the result is only null when no
			// preferences object exists. A stored name that is not a constant makes valueOf throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode storedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// The default is OFF. Any stored string must be an exact RepeatMode constant
			// name.
			repeatMode = Playlist.RepeatMode.valueOf(repeat);
		}
		return repeatMode;
	}

	/**
	 * Reads listIndex written by saveScroll and scrolls there, using 0 when nothing was saved.
	 * playerState and currentTrack are written alongside it but are not read here.
	 */
	private void restoreScroll() {
		// Get the restored state if available
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScroll() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible. That
			// is stored as 0, the top of the list.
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
						// The player state is stored by enum name.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are in place before the activity
					// can be stopped.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Whether the audio service is using this activity's playlist.
	 */
	private boolean isServicePlaylist() {
		// Service and playlist are "the same" only by Playlist.isSamePlaylist. A null on either side
		// counts as not shared.
		if (audioService == null || playlist == null) {
			return false;
		}
		// Used throughout to decide whether service broadcasts and controls apply to this screen.
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Check whether the external storage is mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The group id carries the action and the item id carries the position, and
	 * onContextItemSelected decodes both. For example, long-pressing row 5 with a titled item on a
	 * phone adds items with group and id (6,5), (1,5), (2,5), (3,5) and (4,5).
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					// Only the track-info entry needs a real item. The other entries are added for
					// any valid position.
					menu.setHeaderTitle(item.title);
					// Group 6 opens the track info lookup.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry is hidden on devices without telephony.
				if (ringtoneEnabled && hasTelephony()) {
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem i) {
		// Context items use the playlist position as item id and the action as group id. -1 is
		// passed to the superclass.
		int position = i.getItemId();
		// The title header entries carry no position, so they are left to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(i);
		}
		Intent intent = null;
		AudioItem item;
		switch (i.getGroupId()) {
		case 6:
			if (playlist != null) {
				item = playlist.getItem(position);
				if (item != null) {
					// The item is kept in pendingItem because dialog 3 starts the metadata fetch
					// from onPrepareDialog.
					pendingItem = item;
					// Dialog 3 is the progress dialog, and preparing it starts the lookup.
					showDialog(3);
				}
			}
			break;

		// For ringtone, notification and alarm, the group id also serves as the request code
		// through the permission flow.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					checkStoragePermissionAndSet(1, position);
				} else {
					// Records the request and asks the user to allow writing system settings.
					// onActivityResult resumes it.
					requestWriteSettingsPermission(1, position);
				}
			}
			break;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					checkStoragePermissionAndSet(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					checkStoragePermissionAndSet(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;

		case 4:
			if (shareEnabled) {
				if (playlist != null) {
					item = playlist.getItem(position);
					if (item != null) {
						// The label follows the same rules as the options-menu share of the
						// current item.
						String share = buildTrackLabel(item);
						// buildTrackLabel always wraps the text in the listening_to string, so it
						// is never empty and this fallback does not apply.
						if (share.length() == 0) {
							share = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, share);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				// The share chooser opens only when an item was found, and the toasts cover the
				// other cases.
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;


		default:
			return super.onContextItemSelected(i);
        }
		
		// Every group handled above reports the item as consumed, even when its feature switch was
		// off.
		return true;
	}

	/**
	 * Creates the two dialogs used through the managed-dialog calls: 2 is the track info box and 3
	 * is the progress shown while fetching. Created dialogs are kept and prepared again before
	 * each show until removeDialog drops them.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Inflated without a parent because the dialog supplies the container. The view is
			// kept for onPrepareDialog and onSaveInstanceState.
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
				null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Clearing the flag stops onPrepareDialog from refilling the dialog and
						// keeps it from being restored after rotation.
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

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			// The lookup reports no progress, so the spinner runs until the result arrives.
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling only tears down the dialog when a task is running. A cancel
					// before the task starts leaves pendingItem set.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Called before every showDialog, including the automatic reshow after recreation, so the
		// fields below must already hold the right text.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
            // The dialog is filled only while showingTrackInfo is set. Empty fields hide their
            // heading, separator and text.
            if (showingTrackInfo && trackInfoView != null) {
                // A null or empty title shows track_has_no_title instead.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each optional field follows one pattern: heading, line and text are shown
                // together when the value is non-empty and hidden together otherwise. Views
                // missing from the layout are skipped.
                View headingItem = trackInfoView.findViewById(R.id.artist_heading);
                View lineItem = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingItem != null) {
                        headingItem.setVisibility(View.VISIBLE);
                    }
                    if (lineItem != null) {
                        lineItem.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingItem != null) {
                        headingItem.setVisibility(View.GONE);
                    }
                    if (lineItem != null) {
                        lineItem.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingItem = trackInfoView.findViewById(R.id.album_heading);
                lineItem = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingItem != null) {
                        headingItem.setVisibility(View.VISIBLE);
                    }
                    if (lineItem != null) {
                        lineItem.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingItem != null) {
                        headingItem.setVisibility(View.GONE);
                    }
                    if (lineItem != null) {
                        lineItem.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year, shoutcast and description repeat the artist pattern with their own view
                // ids.
                headingItem = trackInfoView.findViewById(R.id.year_heading);
                lineItem = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingItem != null) {
                        headingItem.setVisibility(View.VISIBLE);
                    }
                    if (lineItem != null) {
                        lineItem.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingItem != null) {
                        headingItem.setVisibility(View.GONE);
                    }
                    if (lineItem != null) {
                        lineItem.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingItem = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineItem = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingItem != null) {
                        headingItem.setVisibility(View.VISIBLE);
                    }
                    if (lineItem != null) {
                        lineItem.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingItem != null) {
                        headingItem.setVisibility(View.GONE);
                    }
                    if (lineItem != null) {
                        lineItem.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingItem = trackInfoView.findViewById(R.id.description_heading);
                lineItem = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingItem != null) {
                        headingItem.setVisibility(View.VISIBLE);
                    }
                    if (lineItem != null) {
                        lineItem.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the description
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so that it runs after layout, once the
                            // description text has been measured.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Uses the value restored from the instance state, or 0 for
                                    // newly shown info.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingItem != null) {
                        headingItem.setVisibility(View.GONE);
                    }
                    if (lineItem != null) {
                        lineItem.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is a progress dialog. Preparing it starts the fetch that fills dialog 2.
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are looked up over HTTP, and other items either from an asset or
                // through a stream task.
                if (item.type.isLiveStream()) {
                    // A live stream whose URI matches lastBadHtml last failed, so the HTTP fetch
                    // is skipped and only the item's own title and description are shown. A null
                    // URI also skips the fetch.
                    if (isNewBadHtml(item.uri)) {
						// Set again so that a rotation during the HTTP lookup keeps the item.
						pendingItem = item;
                        Audio515833MetadataCallback callback = new Audio515833MetadataCallback(this, item);
                        HttpMetadataTask task = new HttpMetadataTask(callback);
                        trackInfoTask = task;
                        // The URI is the only input, and the result arrives through
                        // Audio515833MetadataCallback.
                        task.execute(new String[] {item.uri});
                    } else {
                        // Shows the item's own title and description with no server data.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
					// Kept so that a rotation during the lookup keeps the item.
					pendingItem = item;
					Audio515833InfoCallback callback = new Audio515833InfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
						try {
							String path = item.uri;
							String baseDir = playlist != null ? playlist.folder : null;
							// Assets live under the playlist folder when one is set. For example,
							// folder "music" and uri "a.mp3" open "music/a.mp3".
							if (baseDir != null && !"".equals(baseDir)) {
								path = baseDir + "/" + path;
							}
							// openFd throws IOException when the path is not an asset or cannot be
							// opened as a descriptor, for example when the file is stored
							// compressed in the package.
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							// On success the task's callback closes the dialog, so this path
							// returns early.
							return;
						} catch (IOException e) {
							e.printStackTrace();
						}
						// When the asset cannot be opened, the progress dialog is replaced through
						// a posted runnable by an info dialog with the item's title and description.
						trackInfoTask = null;
						// The lookup is abandoned, so nothing is left for cancel or onDestroy to
						// stop.
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio515833TrackInfoFallback(this, item));
						}
                    } else {
                        // Non-asset items are read from their URI by a separate task that uses the
                        // same callback.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // Without a pending item, such as after recreation lost it, the progress dialog is
                // removed and the failure is reported in a toast.
                if (handler != null) {
					// Posted rather than run at once, because this runs while the dialog is being
					// prepared.
					handler.post(new Audio515833ErrorToast(this));
                }
            }
        }
	}

	/**
	 * Turns a lookup result into dialog 2. It clears the lookup state, then on the main thread
	 * closes dialog 3, fills the track info fields and shows dialog 2. A null info is treated like
	 * ShoutcastInfo.empty().
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The task and pending item are cleared at once. The UI work is posted to the main thread.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog also drops the managed instance, so the next lookup creates a
					// fresh progress dialog.
					removeDialog(3);
					String shoutcast;
					String title;
					// ShoutcastInfo.empty() marks "no server data", so only the item title is
					// shown.
					if ((info == null) || (info == ShoutcastInfo.empty())) {
						title = item.title;
						shoutcast = "";
					} else {
						// The platform line separator joins every line of the text.
						String result = System.getProperty("line.separator");
						// The song title goes two line breaks below the item title, for example
						// "Station\n\nSong". An empty song title leaves just the item title.
						title = info.getSongTitle().length() > 0 ? (item.title + result + result + info.getSongTitle()) : item.title;
						// Builds five lines from the server data: online or offline status,
						// current and unique listeners, peak, maximum and bitrate. A non-zero
						// online value counts as online.
						shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ result + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ result + getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ result + getString(R.string.metadata_max_listeners, info.maxListeners)
							+ result + getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Each showing replaces every field, so no text from an earlier track remains.
					trackInfoTitle = title;
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog fills dialog 2 from the fields just set.
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/** The lookup has ended: drop the running task. */
	void updateShowTrackInfoRunnable() {
		trackInfoTask = null;
	}

	/** The info dialog opens on new content, so its description starts at the top. */
	void updateLink() {
		trackInfoScrollY = 0;
	}

	/** The lookup has ended: drop the pending item. */
	void removeRefreshTrackInfoRunnable() {
		pendingItem = null;
	}

	/**
	 * Asks the playlist manager service to read the JSON file, with maxAge passed as
	 * MAX_AGE_MILLISECS. The receiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * that follows.
	 */
	private void loadPlaylist(long maxAge) {
		// Load the playlist (which will update the shared one)
		Intent loadIntent = new Intent("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.action.LOAD", null, this,
			Audio515833_PlaylistManager.class);
		// The same file name is used by savePlaylist and expandPlaylist.
		loadIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515833_playlist.json");
		loadIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}


	/**
	 * Check whether the user has approved the WRITE_SETTINGS permission
	 * @return true if permission has been granted
	 */
	private boolean canWriteSettings() {
        // Before Android M, WRITE_SETTINGS is granted at install time, so no runtime check is
        // needed.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this));
	}
	
	/**
	 * Used to hide the ringtone menu entry and to refuse ringtone requests on devices without a
	 * phone.
	 */
	private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony. Only a reported
		// PHONE_TYPE_NONE hides the ringtone option.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * The pending values are set before the prompt, so onActivityResult can continue the request
	 * after the settings screen.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int position) {
		// Save the request code so we know what type to select when permission granted
		pendingRequestCode = requestCode;
		pendingItemIndex = position;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The system screen where the user grants this app permission to change
						// system settings.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open directly on this app's
						// entry.
						intent.setData(Uri.parse("package:com.mivorio.dev377547.app795739"));
						// 50 ties the result back to the check in onActivityResult.
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Declining forgets the request, so a later return from settings does
						// nothing.
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}});
	}
	
    /**
     * Builds the listening_to text for an item. The item's album field follows the artist, for
     * example artist A, album B and year 1999 give "Song (A, B, 1999)", and an artist alone gives
     * "Song (A)". With no title and a null or empty URI, an empty label is formatted.
     */
    private String buildTrackLabel(AudioItem item) {
        String itemLabel = "";
        if (item != null) {
            String album = item.title;
            // A title is required for the full label, otherwise the URI is used. For example,
            // "Song" with artist "A" and year "1999" becomes "Song (A, 1999)". A shareable link
            // appends " " and the URI.
            if ((album != null) && (album.length() > 0)) {
                String artist = item.artist;
                String albumArtist = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbumArtis = (albumArtist != null) && (albumArtist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbumArtis || hasYear) {
                    album += " (";
                    if (hasArtist) {
                        album += artist;
                        if (hasAlbumArtis) {
                            album += ", " + albumArtist;
                        }
                        if (hasYear) {
                            album += ", " + year;
                        }
                    } else if (hasAlbumArtis) {
                        album += albumArtist;
                        if (hasYear) {
                            album += ", " + year;
                        }
                    } else if (hasYear) {
                        album += year;
                    }
                    album += ")";
                }
                // A shareable link adds a space and the URI after the title part.
                itemLabel = item.isShareableLink() ? ((album.length() > 0 ? album + " " : album) + item.uri) : album;
            } else {
                album = item.uri;
                if ((album != null) && (album.length() > 0)) {
                    itemLabel = item.uri;
                }
            }
        }
        // The label is always wrapped, so the result is never empty even when the label is.
        return getString(R.string.listening_to, itemLabel);
    }

    /**
     * A null argument returns false, which counts as "already known bad".
     */
    private boolean isNewBadHtml(String html) {
        if (html != null) {
            // True when the URI differs from the last one recorded in lastBadHtml, including when
            // nothing has been recorded yet.
            return !html.equals(lastBadHtml);
        }
        return false;
    }

	/**
	 * Hand the playlist to the audio service, carrying over the service's current track.
	 */
	private void setCurrentPlaylistOnService(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetState();
				// If the service already holds our current playlist, only its player state and the
				// handover below apply. A different, unrelated service playlist is left untouched.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only if it still points at the item being
					// played. Otherwise the item is searched for in the new list, first by
					// identity and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					// For example, if service index 3 no longer holds the service's current item
					// and that item is found at 7 in the new list, 7 becomes the new list's
					// current index.
					if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one past the end of the new list, leaves the new
					// playlist's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied over so the new list shows the same play or pause
				// state as the service.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist, in which case the new list is handed
			// over with no state carried across.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Refreshes both indicator icons from the effective modes.
	 */
	private void updateIndicators() {
		setShuffleIndicator(getShuffleMode());
		setRepeatIndicator(getRepeatMode());
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev377547.app795739.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager broadcasts. A loaded or expanded list replaces ours and is synced
	 * to the service, a missing saved list starts an expansion, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playing = true;
				// "playing" stays true when the service has no playlist or already holds ours. In
				// that case the new playlist is handed to the service again below.
				if (audioService == null || !(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					playing = false;
				}
				// The modes are read before the swap, while getShuffleMode and getRepeatMode can
				// still fall back on the old playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager's current playlist replaces ours. The stored repeat and shuffle
				// modes are reapplied so a reload does not reset the user's choice.
				Playlist currPlaylist = Audio515833_PlaylistManager.getCurrentPlaylist();
				if (currPlaylist != null) {
					playlist = currPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistOnService(playlist);
					// refreshList also performs any pending auto-play now that a list exists.
					refreshList();
					updateIndicators();
					// A freshly loaded playlist is saved straight back, so positions and states
					// merged from the service are persisted.
					savePlaylist();
					if (playing) {
						// audioService is non-null here, because playing stays true only when the
						// service exists.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Brings the seek bar and title in line with the list the service now holds.
					updateProgress();
					if (audioService != null && isServicePlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, the list is expanded from the track
				// resources instead.
				expandPlaylist();
			} else if ("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same steps as PLAYLIST_LOADED except the save, because expandPlaylist
				// already asks the manager to save after expanding.
				boolean playing = true;
				if (audioService == null || !(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					playing = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currPlaylist = Audio515833_PlaylistManager.getCurrentPlaylist();
				if (currPlaylist != null) {
					playlist = currPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistOnService(playlist);
					refreshList();
					updateIndicators();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when no current playlist came back.
				stopRefresh();
			} else if ("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Save is now done
			} else if ("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS");
				if (extra != null) {
					// valueOf requires the extra to name a PlaylistStatus constant exactly,
					// otherwise it throws IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
					case ERROR_EXPANDING:
						// Only an expansion error changes the display here, and other statuses are
						// ignored.
						stopRefresh();
						break;

					default:
						break;
					}
				}

			}
		}
	}

	/**
	 * Receives the service's local broadcasts and mirrors state, position, now-playing text and
	 * errors onto the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			final String action = intent.getAction();
			// All service broadcasts are ignored while the service plays a different playlist.
			// This keeps another list's state off these controls.
			if (!isServicePlaylist()) {
				return;
			}

			if ("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED".equals(action)) {
				// valueOf needs the extra to name a PlaybackState constant exactly. A missing
				// extra makes it throw.
				String stateString = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.STATE");
				intent.getIntExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);

				// State can change for current track or for playing track
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Playing:
					updateProgress(); // this ends up updating play/pause button and current time text view
					updatePlayPauseButtons(true);
					stopBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					// A paused track blinks its time until playback resumes or stops.
					startBlink();
					break;

				case Preparing:
					if (audioService != null) {
						// The title is set from the service while preparing, before any
						// now-playing broadcast arrives.
						setTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
					// When playback stops, the title is cleared unless it already shows the "no
					// track" text.
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
					    setTitle("");
                    }
					break;

				default:
					break;
				}
				// The list is redrawn after every state change, so rows can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek bar
				if (seekBar != null) {
					// The seek position is used both as SeekBar progress and as the formatted
					// time, so both are in the same unit as getDuration.
					int position = intent.getIntExtra("com.mivorio.dev377547.app795739.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// Update the text display
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					// An empty or missing text falls back to the no_track string.
					nowPlayingText = getString(R.string.no_track);
				} else {
					// A stopped service still sends now-playing text. It is blanked unless the
					// title already shows "no track".
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							nowPlayingText = "";
						}
					}
				}
				setTitle(nowPlayingText);
			} else if ("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev377547.app795739.broadcast.ERROR".equals(action)) {
			    String errorMessage = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.ERROR_MESSAGE");
			    if (errorMessage != null) {
                    // Error text replaces the title, and updateProgress keeps it until the title
                    // reads "no track" again.
                    setTitle(errorMessage);
                }
			}
		}
	}

	/**
	 * Re-inflate the playlist content.
	 */
	private void refreshList() {
        // The adapter is created once. Later calls only swap the playlist, then restore the saved
        // scroll position.
        if (recyclerView == null) {
            // Before onCreate has found the recycler, there is nothing to fill.
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515833));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
        }
        // Runs on both paths, so an expansion or reload keeps the user's place in the list.
        restoreScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean o = playlist.isSamePlaylist(audioService.getPlaylist());
				// A stopped service, or one paused on a different playlist, is started. A service
				// already playing, or paused on this list, is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !o)) {
					playTrack(autoPlayTrack);
				}
				// The request is used up even when the service was busy, so it is not retried
				// later.
				autoPlayTrack = -1;
			}
			// Handle restart playing the first track
			else if (playFirstOnConnect) {
				boolean o = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !o)) {
					playTrack(0);
				}
			} else {
				// With nothing to auto-play, playFirstOnConnect is left as it is for the service
				// connection to handle.
				return;
			}
			playFirstOnConnect = false;
		}
	}

	/**
	 * Show the refresh progress, or remember to show it once the menu item exists.
	 */
	private void startRefresh() {
		// Safe to call before the menu exists, because the request is kept in showRefresh.
		boolean pending;
		// Before the options menu exists, showRefresh records the request. onCreateOptionsMenu
		// then starts the spinner once refreshItem is set.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
			pending = false;
		} else {
			pending = true;
		}
		showRefresh = pending;
	}

	/**
	 * Also works before the menu exists. Clearing showRefresh stops onCreateOptionsMenu from
	 * restarting the spinner.
	 */
	private void stopRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		showRefresh = false;
	}

	private void expandPlaylist() {
		// The application context is used because the manager service outlives this activity.
		Intent expandIntent = new Intent("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.action.EXPAND", null,
			getApplicationContext(),
			Audio515833_PlaylistManager.class
		);
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
		e.id = "Audio515833/playlist_3";
		e.source = Playlist.PlaylistSource.AUTOMATIC;
		e.shuffleMode = getShuffleMode();
		e.repeatMode = getRepeatMode();
		e.ownerClassName = getClass().getName();
		// The manager's current playlist is reset to an empty one with the stored modes before
		// expanding. The expanded result arrives as PLAYLIST_EXPANDED.
		Audio515833_PlaylistManager.setCurrentPlaylist(e.build());
		// The manager expands from the same four resource arrays that onCreate uses for a playlist
		// that cannot expand.
		expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515833_track_files);
		expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515833_track_titles);
		expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515833_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515833_track_types);
		expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515833_playlist.json");
		// The expanded list is saved to the same JSON file that loadPlaylist reads.
		expandIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefresh();
	}

	/**
	 * Play the track at the specified position, binding to the audio service if needed.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			// The index is not range-checked here, and a null adapter item stops the method below.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter at the same index. Without an adapter, or with a null
		// item, nothing is started even though the playlist index has already moved.
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// Every play hands our list over first, replacing whatever the service was playing.
			audioService.startIndex = 0;
			// The service is given our playlist and prepared before the play intent, so
			// TRACK_INDEX refers to this list.
			audioService.setPlayWhenReady(false);

			// Start the audio service
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The track index refers to the list just handed to the service.
			startIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", index);
			startService(startIntent);
			// titleView is dropped so the next setTitle looks it up again.
			titleView = null;
			// Connect to the audio service
			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgress();
			}
		}
	}

	private void savePlaylist() {

		// Save the latest playlist to make sure positions and states are stored
		Intent saveIntent = new Intent("com.mivorio.dev377547.app795739.Audio515833.PlaylistManager.action.SAVE", null,
			Audio515833.this,
			Audio515833_PlaylistManager.class
		);
		// The file name matches loadPlaylist and expandPlaylist, so a later load reads what is
		// saved here.
		saveIntent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515833_playlist.json");
		// The manager service saves whatever is its current playlist, so ours is set there first.
		Audio515833_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	private static String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Update the seek bar and the current playing time display.
	 */
	private void updateProgress() {
		// Looked up on every call, because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service that uses our playlist, the controls are reset to an idle "no
			// track" state and the seek bar is disabled.
			if (audioService == null || !isServicePlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTitle(getString(R.string.no_track));
				stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					// The bar's range equals the duration, so progress values are in the same unit
					// as getDuration.
					seekBar.setMax(audioService.getDuration());
					// The title is only replaced when nothing was shown yet or it reads "no
					// track". This keeps error text set by a broadcast.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// A position of -1 means unknown and is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					setTotalTime((total != -1) ? TimeFormatter.format(total) : "0:00");
					if (audioService.isPlaying()) {
						// Progress then refreshes once a second through progressUpdater, which
						// re-posts itself only while playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only changes made by the user seek the service, and only when it plays our
				// playlist. Programmatic progress updates are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlaylist()) {
								audioService.seekTo(progress);
							}
							// The time text follows the user's drag even when the service plays
							// another list.
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}
				});
				// Passing the service's state leaves updatePlayPauseButtons to apply the
				// same-playlist check.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Called on Stopped to show position 0 and 0:00 without touching the total time.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void setTitle(String title) {
		// Because this method takes a String, calls with a String argument resolve here rather
		// than to Activity.setTitle(CharSequence). They update the track title view, not the
		// window title.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String timeString) {
		// The view is looked up lazily and cached for later calls.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			// The blink shows only while currentTimeView is cached, since each tick checks it.
			blinkTimer.start();
		}
	}
	
	private void stopBlink() {
		// Stopping also forces the time view visible, so a blink never leaves it hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of play and pause is visible once both buttons are found. Pause shows only for
	 * confirmed playback of our list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button only shows when the service is playing this activity's playlist. Any
		// other playback shows the play button.
		isPlaying = isPlaying && isServicePlaylist();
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

	private void setTotalTime(String totalTimeString) {
		// The view is looked up lazily and cached like the current time view.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeString);
		}
	}
	
	/**
	 * Reads the service's position about once a second while playback continues, and does nothing
	 * once the service reference is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				// Reads the service's current position in the same unit as the bar's range.
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					// Here position is -1, so the bar is given -1 while the time reads 0:00.
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					// The updater stops re-posting as soon as playback stops. updateProgress
					// starts it again.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS share the plain icon and differ
	 * only by tint.
	 */
	private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				// The SRC_IN tint set last is the one that stays on the view.
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * SEQUENTIAL, and any unlisted mode, restores the shuffle icon with the inactive tint.
	 */
	private void setShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				// SHUFFLE keeps the current drawable and only changes its tint.
				shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Applies the mode to our playlist and the service's, updates the icon, stores the choice
	 * under "PLAYLIST_MODE" and shows an optional toast. The menu entries pass null, so they show
	 * no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Set on playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Switching to shuffle reorders the list at once. Switching back only changes the
				// mode field.
				playlist.shuffle();
			}
		}
		// Set on service
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is shuffled only when it is not ours, because ours was just
				// shuffled above.
				if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		// Update display
		setShuffleIndicator(mode);

		// Store preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode sees the new value straight away.
				editor.commit();
			}
		}

		// Optionally show toast message
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Unlike shuffle, the repeat mode reaches the service through its setRepeatMode instead of
	 * being written onto its playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Set on service
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		// Set on playlist
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// Update display
		setRepeatIndicator(mode);

		// Store preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name, which storedRepeatMode reads back with valueOf.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Optionally show toast message
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// A single Toast is reused so rapid taps replace the message instead of queueing more
			// toasts.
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
	 * Both buttons share one listener, which tells them apart by its which argument. Dismissing
	 * with back or a touch outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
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
	 * Checks storage, playlist, item, live stream and telephony in that order, and shows a toast
	 * for the first one that fails. Only then does it start SetRingtoneService.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		// External storage must be mounted, because SetRingtoneService is handed the item and
		// folder to write out.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
                    // Live streams have no file to copy, so they cannot become a ringtone,
                    // notification or alarm sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones can only be set on devices with a phone
                    if ((ringtoneType == 1) && (!hasTelephony())) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

					// The service receives the item, the playlist folder for finding its file, and
					// the RingtoneManager type (1, 2 or 4).
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// typeName needs a valid RingtoneManager type here, because any other value throws.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				typeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the toasts.
	 */
	private String typeName(int ringtoneType) {
		int nameResId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameResId);
	}
	
	/**
	 * Request permission to write to external storage (prompt if unable)
	 * @param requestCode code from onRequestPermissionsResult
	 * @param itemIndex item's position in playlist
	 */
	private void checkStoragePermissionAndSet(int requestCode, int itemIndex) {
		// The request is remembered before any prompt, so the dialog callbacks and
		// onRequestPermissionsResult can find the item again.
		pendingRequestCode = requestCode;
		// Set even on the granted path, where they are cleared again below.
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale is shown only when the system suggests it, usually after an earlier
			// denial.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
							DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is read when the button is pressed, so it
								// must still hold the code set above.
								ActivityCompat.requestPermissions(
									Audio515833.this,
									new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode
								);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				);
			} else {
				// Request permission
				ActivityCompat.requestPermissions(Audio515833.this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Already permission, carry on
			switch (requestCode) {
			// The storage permission is already granted, so the item is handed over straight away.
			case 1:
				setRingtoneFromItem(itemIndex, 1);
				break;
			case 2:
				setRingtoneFromItem(itemIndex, 2);
				break;
			case 3:
				// Request code 3 means alarm, so it maps to RingtoneManager.TYPE_ALARM (4). Codes
				// 1 and 2 already equal TYPE_RINGTONE and TYPE_NOTIFICATION. typeName throws for
				// any other value, so keep this mapping in step with it.
				setRingtoneFromItem(itemIndex, 4);
				break;
			default:
				break;
			}
			// On the granted path the work is done synchronously, so the pending request is
			// cleared at once.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
		int[] grantResults) {
		// The request codes here are the context-menu group ids 1, 2 and 3, passed through
		// requestPermissions. Any other code goes to the superclass.
		switch (requestCode) { 
		case 1:
			// An empty results array, which can happen when the request is interrupted, counts as
			// not granted.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, 1);
			}
			break;
			
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, 2);
			}
			break;
			
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Code 3 maps to type 4 (TYPE_ALARM), the same as the already-granted path in
				// checkStoragePermissionAndSet.
				setRingtoneFromItem(pendingItemIndex, 4);
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared whether or not permission was granted, so a denial never
		// gets retried later.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Called before the activity is destroyed for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress. onPause clears the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

}
