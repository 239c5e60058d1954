/*
 * Shows a playlist of audio tracks, drives a bound playback service from on-screen controls, and
 * offers per-track actions such as setting a ringtone, sharing, caching and showing track details.
 * onCreate either builds the playlist from resource arrays or asks a playlist manager service to
 * load or expand it. The result comes back as a local broadcast to PlaylistManagerReceiver, which
 * hands the list to the player service. onStart binds the player service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so the playlist, service
 * reference and cached views are only live between those calls. Ringtone actions keep a pending
 * request code and track index in fields across permission dialogs and system callbacks. Track
 * details go through a progress dialog whose preparation starts a background lookup, whose
 * callback then opens the info dialog.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
 * Acts as click listener for the control bar and as the adapter's row click and context-menu
 * listener, so one instance routes every user action on the screen and in the list.
 */
public class Audio515851
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether this activity can reach the
	 * parent identified by "material".
	 */
	private static MivorioActivity.ParentChecker compat = new MivorioActivity.ParentChecker();

	/**
	 * Request codes 1 to 3 serve two purposes: they go to the permission APIs and come back in
	 * onRequestPermissionsResult, and ensureStoragePermission also uses them to choose the
	 * ringtone type.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;
	/**
	 * Marks that no ringtone request is waiting; it is always reset together with
	 * permissionItemIndex = -1.
	 */
	private static final int NO_PERMISSION_REQUEST = -1;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; these are a separate id space
	 * from the permission request codes, so sharing the value 2 with NOTIFICATION_REQUEST_CODE
	 * causes no clash.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * 24 h in milliseconds (24 × 60 × 60 × 1000 = 86400000), passed to the playlist manager as the
	 * load age limit.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;
	/**
	 * Vertical scroll offset of the info dialog's description, saved across recreation and
	 * restored by onPrepareDialog.
	 */
	int infoScrollY;
	/**
	 * The track* strings are what the info dialog shows; showTrackInfo or the lookup callbacks
	 * fill them, onSaveInstanceState stores them and onPrepareDialog shows a section only when its
	 * string is non-empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * -1 means not yet set; onCreate replaces it with AppInfo.getAppNameResId, and the share paths
	 * pass it to AppInfo.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Item whose details are being looked up; it is saved in the instance state so a recreated
	 * progress dialog can restart the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task; kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Address of a stream whose status page last failed; isNewHtml compares against it, and
	 * volatile makes a write from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The pending ringtone request: which kind and which track index; it survives the permission
	 * dialogs and is read back in onRequestPermissionsResult and onActivityResult.
	 */
	private int permissionRequestCode = NO_PERMISSION_REQUEST;
	private int permissionItemIndex = -1;
	private int tintColor;
	private String statusText;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast so a new message replaces the shown text instead of queueing
	 * another toast.
	 */
	private Toast toast = null;
	/**
	 * Control bar tint colors; applyToolbarTheme sets both before they are used for any indicator.
	 */
	private int activeColor = -0x20000001;
	private int inactiveColor = -0x20000001;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	/**
	 * True when the playlist is built by the playlist manager service rather than directly from
	 * resources; it controls saving in onStop and reloading in onRestart and is kept across
	 * recreation.
	 */
	private boolean playlistExpandable;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Created with the activity, so runnables posted to it run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotationValue = -1;
	/**
	 * Set when the player service connects and cleared in onDestroy; every use checks it for null
	 * because the binder's reference may already be gone.
	 */
	private AudioService audioService;
	private View infoView;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder gives a reference to the service itself, so the activity calls service
			// methods directly rather than through messages.
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Sync the control bar first, so it shows the service's current track before the
			// playlist is handed over below.
			refreshPlayerUi();
			// A service paused on this playlist gets the blinking time display at once, as a
			// Paused broadcast would have shown.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, adopts this one but must not start
				// playing by itself.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Share the service's playlist instance
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A track index from the launching intent wins over the generic refresh, and both
				// flags are cleared so a reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					needsRefresh = false;
				} else if (needsRefresh) {
					playTrackAt(0);
					needsRefresh = false;
				}
			}
			// Indicators are redrawn from preferences (or the playlist or service when no
			// preference can be read), since the service may have changed modes while unbound.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; onStart checks it, together with serviceBinding, before
			// binding again.
			serviceBound = false;
		}
	};
	private boolean titleBlinkOn = false;
	/**
	 * Each tick toggles the current-time text between visible and invisible; stopTitleBlink stops
	 * it and makes the text visible again.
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
	 * Show track info modal dialog with the given stream info
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The lookup has finished, so the task and item are released before the dialog switches.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			// Posting through the handler runs the dialog work on the UI thread whatever thread
			// calls this method.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog discards the cached progress dialog instead of hiding it, so
					// the next lookup gets a new one with a fresh cancel listener.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String title;
					// No metadata is signalled either by null or by the shared empty() instance,
					// compared by identity; both leave the stream section blank.
					if (info == null || info == ShoutcastInfo.empty()) {
						title = item.title;
						trackShoutcast = "";
					} else {
						// With title "Radio" and song "Jazz" the dialog title becomes "Radio", a
						// blank line, then "Jazz"; an empty song title leaves just "Radio".
						final String sep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							title = item.title + sep + sep + info.getSongTitle();
						} else {
							title = item.title;
						}
						// Builds five lines: online or offline status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate.
						trackShoutcast =
								getString(info.online != 0 ?
										R.string.metadata_status_online:
										R.string.metadata_status_offline) +
										sep +
										getString(R.string.metadata_current_listeners,
												info.currentListeners,
												info.uniqueListeners) + sep +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
										getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
										getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackTitle = title;
					// Streams carry no artist, album or year, so those sections are emptied and
					// onPrepareDialog hides them.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					infoScrollY = 0;
					// The flag must be set before showDialog, because onPrepareDialog fills the
					// views only while it is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
	/** The lookup has ended: drop the running task. */
	void clearTrackInfo() {
		pendingTask = null;
	}
	/** The info dialog opens on new content, so its description starts at the top. */
	void refreshTrackInfo() {
		infoScrollY = 0;
	}
	/** The lookup has ended: drop the pending item. */
	void prepareTrackInfoDialog() {
		pendingItem = null;
	}
	boolean showingTrackInfo;
	/**
	 * Track index to start when the service connects or the list is refreshed; -1 means none, and
	 * it is read only from a fresh launch intent.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Builds the share sentence "listening to …" for an item. Title "Intro", artist "Band", year
	 * "2001" and no album give "Intro (Band, 2001)"; a shareable link appends a space and the uri.
	 * Without a title the uri alone is used, and with neither the sentence wraps an empty string.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			if (title != null && title.length() > 0) {
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					// The parenthesis lists album, then artist, then year, comma-separated,
					// skipping whichever are empty, and is added only when at least one is
					// present.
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
				if (item.isShareableLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	/**
	 * Stores the request first, because both the rationale dialog and the system permission result
	 * resume from these fields. Once storage permission is granted the ringtone is set at once;
	 * otherwise the request continues in onRequestPermissionsResult.
	 */
	private void ensureStoragePermission(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// The platform says an explanation is due, usually after an earlier denial, so a
			// confirm dialog comes before the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show rationale and request permission.
				final DialogInterface.OnClickListener handler =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// The stored code is used rather than the parameter, so the result
						// callback matches whatever request is pending when OK is pressed.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio515851.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE: // fall through to ignore request
						default:
							// Declining drops the pending request so a later result callback has
							// no stale index to act on.
							permissionRequestCode = NO_PERMISSION_REQUEST;
							permissionItemIndex = -1;
							break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = NO_PERMISSION_REQUEST;
						permissionItemIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						handler, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// The request code selects the ringtone type; an unknown code sets nothing but still
			// clears the pending request below.
			switch (requestCode) {
			case RINGTONE_REQUEST_CODE:
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_REQUEST_CODE:
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_REQUEST_CODE:
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
			}
			permissionRequestCode = NO_PERMISSION_REQUEST;
			permissionItemIndex = -1;
		}
	}
	/**
	 * Asks the playlist manager service to load the saved playlist file, subject to the given age
	 * limit; it answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long ageMillisecs) {
		final Intent intent = new Intent(
				"com.mivorio.dev377547.app795739.Audio515851.PlaylistManager.action.LOAD", null,
				Audio515851.this,
				Audio515851_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515851_playlist.json");
		intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
		startService(intent);
	}
	/**
	 * Applies a shuffle mode to this activity's playlist and to the service's, redraws the
	 * indicator, stores the mode under "PLAYLIST_MODE" and shows msg when it is non-empty (the
	 * options menu passes null, so no toast).
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service holds this same object it was already shuffled above; shuffling
				// it again would reorder it a second time.
				if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				// commit writes synchronously, so getShuffleMode called straight after reads the
				// new value.
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	/**
	 * Only SHUFFLE uses the active tint and keeps the current drawable; every other mode restores
	 * the plain shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	/**
	 * OFF uses the plain repeat icon with the inactive tint, ALL_TRACKS the same icon with the
	 * active tint, and ONE_TRACK the repeat-one icon with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				final int iconColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				indicator.setColorFilter(iconColor);
				indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	/**
	 * Same pattern as setShuffleMode: service, playlist, indicator, then the "REPEAT_MODE"
	 * preference and an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	private void showConfirmDialog(final String msg,
			final DialogInterface.OnClickListener handler,
			final DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both the positive and negative buttons, and which button was
		// pressed is distinguished by the which argument.
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(msg)
		.setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler) // OK and Cancel
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	/**
	 * Looked up lazily and cached; onCreate fills them so click listeners can be attached.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller asks to use the
	 * playing state and the service is on this playlist; passing false always shows play.
	 */
	private void updatePlayPauseButtons(boolean useIsPlaying) {
		final boolean showPauseButton =
			useIsPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * False without a bound cache service or with an empty path; otherwise the cache service maps
	 * the name to a path and the file must exist on disk.
	 */
	private boolean hasCachedFile(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}
	/**
	 * True for any non-null address that differs from the last failed one, so a failed stream is
	 * not fetched again; a null key counts as not new.
	 */
	private boolean isNewHtml(final String key) {
		return key != null && !key.equals(lastBadHtml);
	}
	private void showToast(final String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	/**
	 * Stores the pending request, then asks the user before opening the system screen that lets
	 * this package write settings; the answer returns to onActivityResult under
	 * WRITE_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		final DialogInterface.OnClickListener handler =
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package uri makes the settings screen open directly on this app's entry.
					intent.setData(Uri.parse("package:com.mivorio.dev377547.app795739"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE: // fall through to ignore request
				default:
					permissionRequestCode = NO_PERMISSION_REQUEST;
					permissionItemIndex = -1;
					break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener =
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = NO_PERMISSION_REQUEST;
				permissionItemIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				handler, cancelListener);
	}
	/**
	 * Hands the new playlist to the audio service, keeping the current track position
	 * when the service was playing an equivalent playlist.
	 */
	private void applyLoadedPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetState();
				// If the service already holds this activity's current playlist object, no index
				// is carried over; only the playback state is copied below.
				if (!servicePlaylist.isSameInstance(playlist)) {
					// A service playing a different playlist is left alone: returning here skips
					// setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the position: the service's own index is trusted only when its item is
					// the one playing. Otherwise the playing item is looked up in the new list,
					// first by equality and then by uri, so a reloaded copy still points at the
					// same track.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						final AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that could not be found (-1) or is out of range leaves the new
					// playlist's own position unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the service state lets the list show the playing or paused row correctly
				// straight after the swap.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	/**
	 * Background cache sync task; onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, i.e. during a
	 * configuration change.
	 */
	private boolean retainingInstance;
	/**
	 * The list shown by the adapter; after a service connection it may be the same object the
	 * service plays from.
	 */
	private Playlist playlist;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop; null means not registered.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private CacheCallback infoTask;
	/**
	 * The refresh menu item, kept only when refreshNeeded so showRefreshItem can swap in a
	 * progress view.
	 */
	private MenuItem refreshMenuItem;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * When true, the next service connection or list refresh starts track 0 if the service is
	 * idle.
	 */
	private boolean needsRefresh;
	/**
	 * Remembers that a refresh spinner was asked for before the options menu existed, so
	 * onCreateOptionsMenu can show it.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh menu item is offered; set for playlists the manager service builds.
	 */
	private boolean refreshNeeded;
	/**
	 * View references found lazily by the setters and dropped in onStop so stale views are looked
	 * up again after restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	/**
	 * A hint of -1 derives the active color from the toolbar theme; any other value is used as is.
	 * The inactive color starts equal to the active one and is then derived from the theme when it
	 * has a toolbar style. Transport buttons and time texts get the active color and the shuffle
	 * and repeat indicators the inactive one, until the update*Indicator methods redraw them.
	 */
	private void applyToolbarTheme(int colorHint) {
		if (colorHint == -1) {
			int styleRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (styleRes != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, styleRes));
			}
		} else {
			activeColor = colorHint;
		}
		inactiveColor = activeColor;
		int styleRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (styleRes != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, styleRes), activeColor);
		}
		final ImageView playImg = (ImageView) findViewById(R.id.play);
		if (playImg != null) {
			playImg.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImg = (ImageView) findViewById(R.id.pause);
		if (pauseImg != null) {
			pauseImg.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prevImg = (ImageView) findViewById(R.id.prev);
		if (prevImg != null) {
			prevImg.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImg = (ImageView) findViewById(R.id.next);
		if (nextImg != null) {
			nextImg.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleImg = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImg != null) {
			shuffleImg.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImg != null) {
			repeatImg.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeTxt = (TextView) findViewById(R.id.time_total);
		if (totalTimeTxt != null) {
			totalTimeTxt.setTextColor(activeColor);
		}
	}
	/**
	 * On connection the cache service gets its current file name and preloads this activity's
	 * cache file; on disconnect the cached callback is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preload("Audio515851_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			infoTask = null;
		}
	};
	/**
	 * Validation runs in order: external storage mounted, a playlist, a valid index and a non-null
	 * item. Live streams are refused for any type, and a plain ringtone is refused on a device
	 * without telephony. The work itself is done by SetRingtoneService, which reports back through
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (isStorageMounted()) {
			final AudioItem item;
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			} else {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item == null) {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
					return;
				}
			}
			// getTypeLabel throws for types other than the three RingtoneManager constants, so
			// only those may reach this method.
			if (item.type.isLiveStream()) {
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
								getTypeLabel(ringtoneType)),
						Toast.LENGTH_LONG)
						.show();
			} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG)
						.show();
			} else {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
		}
	}
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	/**
	 * serviceBinding means a bind was requested and serviceBound that the connection arrived;
	 * onStart checks both so a slow connection is not bound twice.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	/**
	 * Moves the playlist cursor, then reads the item through the adapter: with no adapter or no
	 * service nothing plays. The service gets the playlist with auto-start off, and the explicit
	 * play intent carries the index, so the track starts from that intent alone.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null ?
				(AudioItem) adapter.getItem(index) :
				null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayWhenReady(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio515851.this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", index);
			// Starting the service as well as binding keeps playback independent of this
			// activity's binding, which onStop removes.
			startService(intent);
			// Clearing the cached view makes refreshPlayerUi treat the title as unset and take the
			// service's now-playing text.
			trackTitleView = null; // force refresh
			// With no binding yet the same intent is used to bind, and the connection callback
			// refreshes the UI; otherwise the refresh happens now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}
	/**
	 * statusText keeps the last title even when the view is missing; other methods compare it to
	 * the "no track" string and it is saved across recreation.
	 */
	private void setTitleText(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}
	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Returns the name of this activity for analytics.
	 *
	 * @return this activity's name
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio515851_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * The parent class names come from a string array resource rather than code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable() {
		return compat.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	private String getTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}
	/**
	 * Builds the playlist object from the expander's id, source, current modes and owner class,
	 * publishes it as the manager's current playlist, then asks the manager to fill it from the
	 * four resource arrays and save it afterwards. The answer arrives as PLAYLIST_EXPANDED, and
	 * the refresh spinner shows until then.
	 */
	private void expandPlaylist() {
		// Start the service
		final Intent intent = new Intent(
				"com.mivorio.dev377547.app795739.Audio515851.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio515851_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio515851/playlist_8";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		final Playlist expandedList = expander.build();
		Audio515851_PlaylistManager.setCurrentPlaylist(expandedList);
		intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515851_track_files);
		intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515851_track_titles);
		intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515851_track_descriptions);
		intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515851_track_types);
		intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515851_playlist.json");
		intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}
	/**
	 * Updates the playlist adapter according to a change in the data. This method should be called
	 * in the UI thread.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later refreshes only hand it the new playlist so scroll
		// state and view holders are kept.
		if (recyclerView.getAdapter() == null) {
			// Create a new adapter and add it to the list view
			final PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio515851);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist, so it never interrupts playback or a pause on this list. For example a
			// service paused on this same list skips playback, yet the request is still cleared.
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSame)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				needsRefresh = false;
			} else if (needsRefresh) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSame)) {
					playTrackAt(0);
				}
				needsRefresh = false;
			}
		}
	}
	/**
	 * Shuffle and repeat modes live in this named file, while list position and player state use
	 * the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev377547.app795739.AudioActivity",
				Context.MODE_PRIVATE);
	}
	/**
	 * loadRepeatMode falls back to "OFF" for a missing key, so the playlist, service and OFF
	 * defaults apply only when no preferences can be read. A stored name that is not a RepeatMode
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		// If not found, use repeat mode of playlist or service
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
	 * Same fallback order as getRepeatMode, ending with SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		// If not found, use shuffle mode of playlist or service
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
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode =
					Playlist.ShuffleMode.valueOf(
							prefs.getString("PLAYLIST_MODE",
									Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}
	/**
	 * Scrolls to the saved first row, or row 0 when nothing was saved.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	/**
	 * Records the first fully visible row, with 0 when none is fully visible (NO_POSITION), plus
	 * the playlist's player state and current index; runs on pause and before a refresh.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}
	/**
	 * Compares with isSamePlaylist, so an equivalent copy of the list counts as this playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null &&
				playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev377547.app795739.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/**
	 * From API 23 (M) writing system settings is a runtime grant the user toggles in Settings; on
	 * earlier versions the install-time permission suffices, so true is returned.
	 */
	private boolean canWriteSettings() {
		final boolean canWrite;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}
	/**
	 * PHONE_TYPE_NONE, as on a tablet without a radio, means no calls and so no ringtone.
	 */
	private boolean hasPhoneService() {
		final boolean hasPhone;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			hasPhone = true; // if no telephony manager, assume it's ok
		}
		return hasPhone;
	}
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * With the menu item present a progress view replaces its icon at once; before the menu exists
	 * the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}
	/**
	 * Clears both the progress view and the remembered request.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}
	/**
	 * Rebuilds the control bar from the service. Without a service on this playlist everything
	 * resets to 0:00 and "no track", blinking stops and the rows redraw. Otherwise the seek bar
	 * gets the duration, position -1 shows 0:00, duration -1 shows 0:00, and a playing service
	 * restarts the one-second seekUpdater loop.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopTitleBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none has been shown yet or it still says "no
					// track", so a newer title from a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					int currentPos = audioService.getCurrentPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the previous one on every refresh; only user drags seek,
				// and only while the service plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	/**
	 * The manager service reads the playlist from its static current-playlist slot, so that slot
	 * must be set before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev377547.app795739.Audio515851.PlaylistManager.action.SAVE", null,
				Audio515851.this,
				Audio515851_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME", "Audio515851_playlist.json");
		Audio515851_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Reposts itself every 1000 ms while the service plays; the loop ends once playback stops, or
	 * when onStop nulls seekBar or onDestroy nulls audioService.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}
			int currentPos = audioService.getCurrentPosition();
			if (currentPos != -1) {
				seekBar.setProgress(currentPos);
				setCurrentTimeText(TimeFormatter.format(currentPos));
			} else {
				seekBar.setProgress(currentPos);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekUpdater, 1000);
			}
		}
	};
	/**
	 * Blinking is stopped only when the time view is known, and the view is made visible so it
	 * never stays hidden mid-blink.
	 */
	private void stopTitleBlink() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	public final void onItemClick(int index) {
		// Negative indices, such as RecyclerView.NO_POSITION from a row being removed, are
		// ignored.
		if (index < 0) { return; }
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Each entry carries the action as its group id and the track index as its item id: 1
	 * ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info. onContextItemSelected
	 * switches on the group and reads the index back. Nothing is added for an invalid index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// If ringtones are enabled, show the option in the context menu
			if (showRingtoneOption && hasPhoneService()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			// If notification sounds are enabled, show the option in the context menu
			if (showNotificationOption) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			// If alarms are enabled, show the option in the context menu
			if (showAlarmOption) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			// If share option is enabled, show share option in the context menu
			if (showShareOption) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check for result of user changing Write Settings permission
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				// If we have a pending request, ensure then make it.
				if (permissionRequestCode != NO_PERMISSION_REQUEST && permissionItemIndex != -1) {
					// Check if storage permission is granted and then make request.
					ensureStoragePermission(permissionRequestCode, permissionItemIndex);
				}
			} else {
				// Permission to write system settings was not granted. Clear the requests.
				permissionRequestCode = NO_PERMISSION_REQUEST;
				permissionItemIndex = -1;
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
		final int id = view.getId();
		// Play hands this playlist to the service and starts at the playlist's current index (0
		// without a playlist) with player type 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null,
						Audio515851.this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null,
						Audio515851.this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						Audio515851.this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Previous and next go through the service when it plays this list; otherwise only the
			// local cursor moves and the rows redraw, with nothing played.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null,
						Audio515851.this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null,
						Audio515851.this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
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
		// The item id carries the track index from onCreateItemContextMenu. -1 means no track and is
		// passed to the superclass.
		final int index = item.getItemId();
		if (index != -1) {
			Intent intent = null;
			switch (item.getGroupId()) {
			// Setting a sound is a chain: write-settings permission, then storage permission, then
			// setRingtone. Each step may stop at a dialog and resume from a callback using the
			// stored code and index.
			case 1: // RINGTONE
				if (showRingtoneOption) {
					// If write settings permission, check if storage permission
					// granted, then set the ringtone.
					if (canWriteSettings()) {
						ensureStoragePermission(RINGTONE_REQUEST_CODE, index);
					} else {
						requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
					}
				}
				break;
			case 2: // NOTIFICATION_SOUND:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						ensureStoragePermission(NOTIFICATION_REQUEST_CODE, index);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, index);
					}
				}
				break;
			case 3: // ALARM_SOUND:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						ensureStoragePermission(ALARM_REQUEST_CODE, index);
					} else {
						requestWriteSettingsPermission(ALARM_REQUEST_CODE, index);
					}
				}
				break;
			// Shares the describeItem sentence as plain text through ACTION_SEND; if no item was
			// found, the toast says whether the playlist or the item was missing.
			case 4: // SHARE:
				if (showShareOption) {
					boolean itemFound = false;
					String shareText = "";
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							itemFound = true;
							shareText = describeItem(audioItem);
							if (shareText.length() == 0) {
								final String appTitle = AppInfo.getAppName(this, accentColor);
								shareText = getString(R.string.listening_to, appTitle);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
					}
					if (itemFound) {
						startActivity(intent);
					} else {
						// Message only if error sharing
						int id = playlist != null
								? R.string.error_could_not_get_selected_item
								: R.string.error_no_playlist;
						Toast.makeText(this, id, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Only records the item and shows the progress dialog; onPrepareDialog starts the
			// actual lookup.
			case 6: // TRACK_INFO:
				if (playlist != null) {
					final AudioItem selItem = playlist.getItem(index);
					if (selItem != null) {
						pendingItem = selItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			// Downloads a non-live item and then plays it. Both PendingIntents take fresh request
			// codes from IdGenerator.next(), so they do not match and replace earlier
			// PendingIntents for the same component. The play intent carries the index, player
			// type, playlist id, manager prefix, optional title and a nested load-playlist intent.
			case 11: // DOWNLOAD:
				if (playlist != null) {
					final AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null && downloadItem.isDownloadable()) {
						if (!downloadItem.type.isLiveStream()) {
							final int requestId = IdGenerator.next();
							final Playlist currentPlaylist = playlist;
							final String title = downloadItem.title;
							final Intent startIntent = new Intent(
									"com.mivorio.dev377547.app795739.audio.action.PLAY", null,
									Audio515851.this,
									AudioService.class);
							startIntent.putExtra("com.mivorio.dev377547.app795739.extra.TRACK_INDEX", index);
							startIntent.putExtra(
									"com.mivorio.dev377547.app795739.extra.PLAYER_TYPE",
									0);
							if (currentPlaylist != null) {
								startIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							startIntent.putExtra("com.mivorio.dev377547.app795739.extra.PLAYLIST_MANAGER_PREFIX",
									Audio515851_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								startIntent.putExtra("com.mivorio.dev377547.app795739.extra.TITLE", title);
							}
							final Intent loadIntent =
									Audio515851_PlaylistManager.createLoadIntent(this,
											"Audio515851_playlist.json");
							startIntent.putExtra(
									"com.mivorio.dev377547.app795739.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(),
											loadIntent, 0));
							final PendingIntent startService = PendingIntent.getService(
									this, requestId, startIntent, 0);
							if (startService != null) {
								// With a bound cache service the download is requested directly;
								// otherwise the cache service is started with the same uri and the
								// play PendingIntent as extras.
								if (cacheService != null) {
									cacheService.download(downloadItem.uri, false, true, startService);
								} else {
									// We had to start the service. Service is not bound.
									intent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", downloadItem.uri);
									intent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY_INTENT", startService);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Caches a non-live item without playing it, directly or by starting the cache service
			// with AUTOPLAY false.
			case 12: // DOWNLOAD_AND_CACHE:
				if (playlist != null) {
					final AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null && downloadItem.isDownloadable()) {
						if (!downloadItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadQuietly(downloadItem.uri);
							} else {
								// We had to start the service. Service is not bound.
								intent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", downloadItem.uri);
								intent.putExtra("com.mivorio.dev377547.app795739.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; without one nothing happens.
			case 13: // CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					final AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						cacheService.cancelDownload(item2.uri);
					}
				}
				break;
			case 14: // PLAY:
			case 15: // PLAY_CACHED:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds; the service's startIndex and auto-start are reset first.
			case 16: // PAUSE:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					intent = new Intent(
							audioService.getPauseAction(), null,
							Audio515851.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case 17: // STOP:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					intent = new Intent(audioService.getStopAction(), null,
							Audio515851.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			// Resets the track's saved progress to 0; for the row the service is on this also
			// seeks to the start, and the rows redraw only when something changed.
			case 18: // CLEAR:
				if (audioService != null && playlist != null) {
					boolean itemChanged = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemKey(index), 0);
						}
						itemChanged = true;
					} else {
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemKey(index), 0);
							itemChanged = true;
						}
					}
					if (itemChanged) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy, directly or by starting the cache service with a DELETE
			// intent.
			case 19: // DELETE_CACHED:
				if (playlist != null) {
					final AudioItem cachedItem = playlist.getItem(index);
					if (cachedItem != null) {
						if (cacheService == null) {
							// We had to start the service. Service is not bound.
							intent = new Intent("com.mivorio.dev377547.app795739.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", cachedItem.uri);
							startService(intent);
						} else {
							cacheService.deleteItem(cachedItem.uri);
						}
					}
				}
				break;
			// Unknown groups go to the superclass; every handled group returns true even when its
			// guard let nothing happen.
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Order matters: views and listeners first, then saved state, then the playlist, whose refresh
	 * needs recyclerView and layoutManager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Load Views
		setToolbarTitle(R.string.Audio515851_activity_title);
		// Player Control Bar
		ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
		if (playerStub != null) {
			playerStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id defined inside the inflated layout, so findViewById for the
			// controls still works.
			playerStub.setInflatedId(View.NO_ID);
			View stubPlayerView = playerStub.inflate();
			if (stubPlayerView == null) {
				playerStub.setVisibility(View.GONE);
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
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null) {
			shuffleBtn.setOnClickListener(this);
		}
		final ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatBtn != null) {
			repeatBtn.setOnClickListener(this);
		}
		// Track List Recycler View
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// improve performance by indicating the list is fixed size.
		recyclerView.setHasFixedSize(true);
		// set layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(this);
		}
		// Restores the dialog, title and menu state written by onSaveInstanceState, using the same
		// keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			final AudioItem restPendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			pendingItem = restPendingItem;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		// The auto-play track is read only for a fresh launch, so recreation after rotation does
		// not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			final boolean autoPlayFromNotification =
					intent.getBooleanExtra("fromNotification", false);
		}
		needsRefresh = false;
		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no second request is sent.
		if (!Audio515851_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio515851_track_types, R.array.Audio515851_track_files);
			// Expandable playlists are loaded from the saved file; age limit 0 is passed while
			// track info is showing or pending, 24 h otherwise.
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(
						(showingTrackInfo || pendingItem != null) ?
						0L :
						MAX_PLAYLIST_AGE_MILLIS);
			} else {
				// Otherwise the playlist is built at once from the four resource arrays and shown
				// without the manager service.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio515851/playlist_8";
				final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio515851_track_files, R.array.Audio515851_track_titles,
						R.array.Audio515851_track_descriptions, R.array.Audio515851_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// On recreation playlistExpandable was already restored from the saved state, so it is
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio515851_track_types, R.array.Audio515851_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio515851_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotationValue = display.getRotation();
		}
		applyToolbarTheme(-1);
	}
	/**
	 * Creates the two managed dialogs; their content is filled later in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO_PROGRESS:
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling interrupts the running lookup and removes the dialog so the next
					// request builds a new one; with no task running nothing is done.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			dialog = progress;
			break;
		case DIALOG_TRACK_INFO:
			// inflate the view structure of the dialog
			infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(infoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK or back clears the flag, so a saved state does not reopen the dialog and
					// onPrepareDialog stops filling it.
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
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final int menuResId = R.menu.audio_list_options_menu;
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(menuResId, menu);
		// The share entry is forced into the action bar with its icon, or removed entirely.
		if (showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);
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
		// If refreshing, keep refresh menu item.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshItem();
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
	@Override
	public void onDestroy() {
		// The lookup task is cancelled with interruption and the item and service references are
		// released.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	/** Called when an options item is clicked. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent = null;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
		// The list position is saved before the playlist is rebuilt so the view can return to it.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			handled = true;
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
						Audio515851.this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// Share text prefers the service's now-playing text as "listening to …", dropped when
		// empty or "no track", plus any shareable link; without a current service track it uses
		// describeItem on the playlist's current item, and failing both the app name.
		case R.id.share:
			// Read title from audio service
			String title = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, title);
				} else {
					title = "";
				}
				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareableLink()) {
					final String url = currentItem.uri;
					if (title.length() > 0) {
						title += " ";
					}
					title += url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				final AudioItem audioItem = playlist.getCurrentItem();
				title = describeItem(audioItem);
			}
			if (title.length() == 0) {
				final String appTitle = AppInfo.getAppName(this, accentColor);
				title = getString(R.string.listening_to, appTitle);
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);
			handled = true;
			break;
		// The shuffle entries leave handled false, so the superclass also receives the item.
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		// Repeat entries act only when a playlist exists.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	@Override
	public void onPause() {
		super.onPause();
		// Saves list position and player state whenever the screen leaves the foreground.
		saveListState();
		retainingInstance = false;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section (artist, album, year, stream status, description) shows its heading,
			// divider and text only when the string is non-empty; a missing title shows "track has
			// no title".
			if (showingTrackInfo && infoView != null) {
				final TextView titleText =
						(TextView) infoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ?
							trackTitle :
							getString(R.string.track_has_no_title));
				}
				final View artistDiv = infoView.findViewById(R.id.artist_heading);
				final View artistLine = infoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistDiv != null) { artistDiv.setVisibility(View.VISIBLE); }
					if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistDiv != null) { artistDiv.setVisibility(View.GONE); }
					if (artistLine != null) { artistLine.setVisibility(View.GONE); }
					if (artistText != null) { artistText.setVisibility(View.GONE); }
				}
				final View albumDiv = infoView.findViewById(R.id.album_heading);
				final View albumLine = infoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumDiv != null) { albumDiv.setVisibility(View.VISIBLE); }
					if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumDiv != null) { albumDiv.setVisibility(View.GONE); }
					if (albumLine != null) { albumLine.setVisibility(View.GONE); }
					if (albumText != null) { albumText.setVisibility(View.GONE); }
				}
				final View yearDiv = infoView.findViewById(R.id.year_heading);
				final View yearLine = infoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearDiv != null) { yearDiv.setVisibility(View.VISIBLE); }
					if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearDiv != null) { yearDiv.setVisibility(View.GONE); }
					if (yearLine != null) { yearLine.setVisibility(View.GONE); }
					if (yearText != null) { yearText.setVisibility(View.GONE); }
				}
				final View shoutDiv = infoView.findViewById(R.id.shoutcast_heading);
				final View shoutLine = infoView.findViewById(R.id.shoutcast_line);
				final TextView shoutText = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutDiv != null) { shoutDiv.setVisibility(View.VISIBLE); }
					if (shoutLine != null) { shoutLine.setVisibility(View.VISIBLE); }
					if (shoutText != null) {
						shoutText.setText(trackShoutcast);
						shoutText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutDiv != null) { shoutDiv.setVisibility(View.GONE); }
					if (shoutLine != null) { shoutLine.setVisibility(View.GONE); }
					if (shoutText != null) { shoutText.setVisibility(View.GONE); }
				}
				final View descrDiv =
						infoView.findViewById(R.id.description_heading);
				final View descrLine =
						infoView.findViewById(R.id.description_line);
				final TextView descrText =
						(TextView) infoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descrDiv != null) {
						descrDiv.setVisibility(View.VISIBLE);
					}
					if (descrLine != null) {
						descrLine.setVisibility(View.VISIBLE);
					}
					if (descrText != null) {
						descrText.setText(trackDescription);
						descrText.setVisibility(View.VISIBLE);
						final ScrollView scroll =
								(ScrollView) infoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Scrolling is posted so it runs after the new text has been laid out;
							// scrolling earlier could be clamped to the old height.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (descrDiv != null) { descrDiv.setVisibility(View.GONE); }
					if (descrLine != null) { descrLine.setVisibility(View.GONE); }
					if (descrText != null) { descrText.setVisibility(View.GONE); }
				}
			}
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			// Works out where the track info comes from. Streams fetch their status page over
			// HTTP, unless the last fetch of that same address failed. Assets are read from the
			// playlist folder. Other items are loaded as files. Each path ends in dialog 2.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					final String key = item.uri;
					if (isNewHtml(key)) {
						final HttpMetadataTask task = new HttpMetadataTask(new ShoutcastInfoCallback(this, item));
						pendingTask = task;
						pendingItem = item;
						task.execute(new String[]{key});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					final Audio515851TrackInfoCallback infoCallback = new Audio515851TrackInfoCallback(this, item);
					// Asset path: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
					// empty folder uses the uri alone.
					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(infoCallback);
						pendingTask = task;
						try {
							final String assetFilename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder == null || "".equals(folder)) {
								folder = null;
							}
							String path = null;
							if (folder == null) {
								path = assetFilename;
							} else {
								path = folder + "/" + assetFilename;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							// probably file not found
							e.printStackTrace();
							// A missing asset still ends in a dialog: the blank-info runnable runs
							// on the UI thread.
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new BlankTrackInfoRunnable(this, item));
							}
						}
					} else {
						final StreamInfoTask task = new StreamInfoTask(infoCallback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// If there is nothing to fetch, for example after recreation without a pending
				// item, the progress dialog is closed and the failure is reported in a toast.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * For manager-built playlists, after a stop the playlist is rebuilt according to the manager's
	 * last recorded status: EXPANDED expands again, SAVED reloads with the 24 h limit, and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resetAds();
			final PlaylistStatus status =
					Audio515851_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long maxAge = MAX_PLAYLIST_AGE_MILLIS;
				loadPlaylist(maxAge);
			}
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current modes.
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			final SubMenu shuffleMode = shuffleMenuItem.getSubMenu();
			if (shuffleMode != null) {
				MenuItem modeItem = null;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					modeItem = shuffleMode.findItem(R.id.shuffle_mode_off);
				} else {
					modeItem = shuffleMode.findItem(R.id.shuffle_mode_on);
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			final SubMenu repeatMode = repeatMenuItem.getSubMenu();
			if (repeatMode != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				MenuItem modeItem = null;
				switch (mode) {
				case ONE_TRACK:
					modeItem = repeatMode.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					modeItem = repeatMode.findItem(R.id.repeat_mode_all);
					break;
				default:
					modeItem = repeatMode.findItem(R.id.repeat_mode_off);
					break;
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_REQUEST_CODE: {
			// Only a first result of PERMISSION_GRANTED sets the sound, using the index stored
			// when the request began; a denial or an empty result array, as from an interrupted
			// request, does nothing.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case NOTIFICATION_REQUEST_CODE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case ALARM_REQUEST_CODE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared whatever the outcome, so it cannot fire twice.
		permissionRequestCode = NO_PERMISSION_REQUEST;
		permissionItemIndex = -1;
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
		// Marks a configuration change in progress; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item being looked up is saved so onPrepareDialog can restart the lookup after
		// recreation.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last known value is saved.
		if (showingTrackInfo && infoView != null) {
			final View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		// These keys must match the ones onCreate reads back.
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		// Start and bind to audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent(
					"com.mivorio.dev377547.app795739.audio.action.START", null,
					Audio515851.this,
					AudioService.class);
			intent.putExtra(
					"com.mivorio.dev377547.app795739.extra.PLAYER_TYPE",
					0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Start listening for AudioService broadcasts
		if (audioServiceReceiver == null) {
			// The player service's state, title, position, track and error broadcasts go to
			// AudioServiceReceiver through the local broadcast manager.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev377547.app795739.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		// Listen for broadcast when this activity sets a ringtone
		if (setRingtoneReceiver == null) {
			final IntentFilter filter =
					new IntentFilter("com.mivorio.dev377547.app795739.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev377547.app795739.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		// Start listening for PlaylistManager broadcasts
		if (playlistReceiver == null) {
			// The playlist manager's loaded, not-loaded, saved, expanded and error broadcasts go
			// to PlaylistManagerReceiver.
			final IntentFilter filter =
					new IntentFilter("com.mivorio.dev377547.app795739.Audio515851.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev377547.app795739.Audio515851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev377547.app795739.Audio515851.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev377547.app795739.Audio515851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev377547.app795739.Audio515851.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// in case track ends when this activity is stopped, refresh now:
		refreshPlayerUi();
	}
	@Override
	public void onStop() {
		super.onStop();
		// Save entire playlist.
		if (playlistExpandable &&
				!Audio515851_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind from audio service
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Stop listening for AudioService broadcasts
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Stop listening for when this activity sets a ringtone
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		// Stop listening for PlaylistManager broadcasts
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the view references also ends the seekUpdater loop, which returns once seekBar
		// is null.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}
	@Override
	protected void onToolbarSwatchReady(int bgColor, int actionColor) {
		// A background of -1 leaves the control bar color unchanged; the action color is passed on
		// even when it is -1, and applyToolbarTheme then derives it from the theme.
		if (bgColor != -1) {
			tintColor = bgColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(tintColor);
			}
		}
		applyToolbarTheme(actionColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	/**
	 * Reconciles cache records with files on disk and the player state in the background, then
	 * redraws the list if anything changed. owner must be set before execute. Each loop step
	 * checks isCancelled so onStop's cancel ends the scan early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio515851 owner;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean updateCache = false;
			if (owner.playlist != null && owner.cacheService != null) {
				final boolean keepDownloaded = CacheSettings.isCacheEnabled();
				final boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					final boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service is on another playlist the current item comes from
					// AudioItem.empty(), and the isSamePlaylist checks below keep any row from
					// being treated as current.
					final AudioItem current =
							isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int size = owner.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						final AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							final String url = item.uri;
							final boolean isCurrent = item.matches(current);
							if (owner.cacheService.containsItem(url)) {
								final CacheItem cacheData = owner.cacheService.getItem(url);
								// A record marked cached loses the mark when caching is off or its
								// file is gone; a DOWNLOADED record gains it when caching is on
								// and the file exists, and otherwise falls back to NONE.
								if (cacheData.cached) {
									if (!(keepDownloaded && owner.hasCachedFile(cacheData.fileName))) {
										owner.cacheService.setItemFlag(url, false);
										updateCache = true;
									}
								} else if (cacheData.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepDownloaded && owner.hasCachedFile(cacheData.fileName)) {
										owner.cacheService.setItemFlag(url, true);
									} else {
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									updateCache = true;
								}
								// With auto-download on, queued items that can be downloaded and
								// are not live streams are fetched quietly.
								if (downloadQueued && cacheData.state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() &&
											!item.type.isLiveStream()) {
										owner.cacheService.downloadQuietly(item.uri);
									}
								} else if (cacheData.state == CacheItem.CacheState.PLAYING ||
										cacheData.state == CacheItem.CacheState.STREAMING) {
									if (!isSamePlaylist || !isCurrent) {
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										updateCache = true;
									}
								}
							}
							// The current row mirrors the service: playing and streaming gives
							// STREAMING, playing gives PLAYING, paused gives PAUSED, and any other
							// state leaves the record as it is.
							if (isSamePlaylist && isCurrent) {
								CacheItem.CacheState state = null;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (owner.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									state = null;
								}
								if (state != null) {
									owner.cacheService.setItemStatus(url, state);
									updateCache = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the cached-flag and DOWNLOADED reconciliation
					// is done.
					final int size = owner.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						final AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							final String url = item.uri;
							if (owner.cacheService.containsItem(url)) {
								final CacheItem cacheData = owner.cacheService.getItem(url);
								if (cacheData.cached) {
									if (!(keepDownloaded && owner.hasCachedFile(cacheData.fileName))) {
										owner.cacheService.setItemFlag(url, false);
										updateCache = true;
									}
								} else if (cacheData.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepDownloaded && owner.hasCachedFile(cacheData.fileName)) {
										owner.cacheService.setItemFlag(url, true);
									} else {
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									updateCache = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				final AudioCacheService cache = owner.cacheService;
			}
			return updateCache;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The background result is always a Boolean, so the cast and unboxing hold.
			final Boolean updateCache = (Boolean) result;
			if (!isCancelled() && updateCache && owner.recyclerView != null) {
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Applies player broadcasts to the control bar, ignoring them all unless the service plays
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev377547.app795739.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.STATE");
				final int playerType = intent.getIntExtra(
						"com.mivorio.dev377547.app795739.extra.PLAYER_TYPE",
						0);
				// valueOf throws if the state name is missing or unknown, so the service must
				// always send a PlaybackState name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Preparing shows the new title and the pause button and resets the time to 0:00.
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					// A full refresh also restarts the one-second position loop.
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Paused:
					// Paused shows the play button and starts the blinking time display.
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();
					// After a stop a real title is blanked, but "no track" is left as it is.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				default:
					break;
				}
				// Rows redraw after any state change so the playing row's marker follows the
				// service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev377547.app795739.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position =
							intent.getIntExtra("com.mivorio.dev377547.app795739.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev377547.app795739.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.NOW_PLAYING_TEXT");
				// An empty title becomes "no track"; a title arriving while the service is stopped
				// and a real title is shown blanks the line instead.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTitleText(title);
			} else if ("com.mivorio.dev377547.app795739.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev377547.app795739.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}
	/**
	 * Receives the playlist manager's results and installs the new playlist in the activity and
	 * the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev377547.app795739.Audio515851.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the old list; true also when the service has no playlist.
				boolean samePlaylist =
						audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist =
						Audio515851_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Modes from preferences override whatever the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The merged playlist is saved back, so the file keeps the current modes and
					// position.
					savePlaylist();
					// A service that was on the old list, or had none, is moved to the new object
					// directly.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev377547.app795739.Audio515851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev377547.app795739.Audio515851.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED without saving, since expandPlaylist already asked
				// the manager to save after expanding; the spinner is hidden even when no playlist
				// arrived.
				boolean samePlaylist =
						audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist expandedPlaylist =
						Audio515851_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshItem();
			} else if ("com.mivorio.dev377547.app795739.Audio515851.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev377547.app795739.Audio515851.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString =
						intent.getStringExtra("com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS");
				// valueOf throws for a status name that is not a PlaylistStatus constant; only
				// ERROR_EXPANDING has an effect, hiding the spinner.
				final PlaylistStatus status =
						(statusString != null ? PlaylistStatus.valueOf(statusString) : null);
				if (status != null) {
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
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
