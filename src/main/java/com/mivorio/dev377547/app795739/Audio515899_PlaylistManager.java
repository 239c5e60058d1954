/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * in a field and in shared preferences, so the static helpers can read the current state from any
 * Context. A successful load or expand stores its playlist in a static field, which later expand
 * and save requests read. Cancel requests are handled in onStartCommand on the main thread before
 * they are queued: it sets a volatile flag and cancels the loader or expander, and the worker
 * checks for this after each stage.
 */
package com.mivorio.dev377547.app795739;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio515899_PlaylistManager extends IntentService {

	/**
	 * Action names share the getActionPrefix() string, so changing the prefix renames every action and
	 * broadcast together.
	 */
	private static final String ACTION_LOAD = getActionPrefix()
			+ "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix()
			+ "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	/**
	 * Extras use fully qualified keys; the FILENAME key is used both in request intents and in the
	 * result broadcasts.
	 */
	public static final String EXTRA_PARAM_FILENAME = "com.mivorio.dev377547.app795739.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev377547.app795739.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev377547.app795739.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PARAM_FILES_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PARAM_TITLES_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Holds a PlaylistStatus constant name, sent with the NOT_LOADED and ERROR broadcasts.
	 */
	public static final String EXTRA_PARAM_STATUS = "com.mivorio.dev377547.app795739.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PARAM_PLAYLIST_ID = "com.mivorio.dev377547.app795739.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Set on the worker thread and cancelled from the main thread in onStartCommand or onDestroy,
	 * so both are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives a single service instance; LOAD and EXPAND replace it and
	 * SAVE reads it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only by a CANCEL request and never cleared here, so later intents handled by the same
	 * instance also see it.
	 */
	private volatile boolean cancelled;

	public Audio515899_PlaylistManager() {
		super("Audio515899_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service perform action LOAD for the
	 * given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio515899_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only compares ages
		// when maxAgeMillis > 0. Leaving the extra out would instead give the one-day default.
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled. If the loader was
	 * cancelled without failing, no status is set here, and onHandleIntent then records
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		// save the loader, to cancel if the service is destroyed
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {

				// The time is taken before open, so age is measured from the start of the request.
				long now = System.currentTimeMillis();
				loader.open(this, filename);

				if ((!loader.isCancelled()) && (!loader.hasFailed())) {

					long age = now - loader.savedTime;
					// A negative age means the saved time is in the future; it is treated as
					// stale too. With maxAgeMillis 86400000 (one day), a file 90000000 ms old is
					// STALE.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is read only when it is fresh or the age check is off, and
						// AudioService is told before the loaded broadcast goes out.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {

				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status that setStatus committed, so it works without a service instance and
	 * returns UNKNOWN if nothing has been stored yet. A stored name that is not a constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		String statusName = PlaylistStatus.UNKNOWN.name();
		// This preference file name must match the one in writeStatus.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev377547.app795739.Audio515899.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			statusName = prefs.getString("STATUS", statusName);
			currentStatus = PlaylistStatus.valueOf(statusName);
		}
		return currentStatus;
	}

	/**
	 * Called from the static field initializers, which is why it returns a literal and touches no
	 * instance state.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev377547.app795739.Audio515899.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Succeeds only with a non-null playlist and a non-empty filename, giving SAVED plus a saved
	 * broadcast; every other path ends with ERROR_SAVING and an error broadcast carrying the
	 * filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist != null) && (filename != null) && (!("".equals(filename)))) {

			setStatus(PlaylistStatus.SAVING);

			// save the loader instance, so it can be cancelled if the service
			// is destroyed
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {

				loader.write(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;

			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		// if the playlist or filename was null, or an exception was
		// thrown while saving, then report an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored preference in step; commit writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent result = new Intent();
		result.setAction(BROADCAST_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_PARAM_FILENAME, filename);
		broadcaster.sendBroadcast(result);
	}

	private void writeStatus(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev377547.app795739.Audio515899.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(name, value.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * Callers set the failure status first, because the STATUS extra is read from the field at
	 * this moment.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(result);
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {

		return (readStatus(context)) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus currentStatus = readStatus(context);
		return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus currentStatus = readStatus(context);
		return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// Created before any intent is delivered, so every broadcast call can use it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// if not saving this playlist, then cancel loading it
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& ((loader.isRunning()) || (loader.isPending()))) {

			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// if any, cancel this playlist expander
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {

			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// Without the extra, the max age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_PARAM_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

				// LOADING is stored before validation, so status readers see a request in progress
				// even when it is rejected here.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// A CANCEL can arrive while loadPlaylist runs, so the flag, the loader and any
				// expander are checked again before a result is reported.
				if ((!cancelled)
						&& ((loader == null) || (!loader.isCancelled()))
						&& ((expander == null) || (!expander.isCancelled()))) {

					if (playlist != null) {

						if (playlist != null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist changes only after a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							result.putExtra(EXTRA_PARAM_FILENAME, filename);
							result.putExtra(EXTRA_PARAM_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(result);
						}

					} else {

						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is usually STALE, NOT_FOUND or ERROR_LOADING, as set by
						// loadPlaylist.
						result.putExtra(EXTRA_PARAM_STATUS, status.name());
						result.putExtra(EXTRA_PARAM_FILENAME, filename);
						broadcaster.sendBroadcast(result);
					}

				} else {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				// Expansion needs a playlist from an earlier load or expand; without one it ends
				// with ERROR_EXPANDING and no ids.
				setStatus(PlaylistStatus.EXPANDING);

				// if a candidate playlist has been initialised
				Playlist playlist = null;
				// This local hides the static field, so the static is later assigned through the
				// class name.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {

					String playlistId = currentPlaylist.id;

					// get additional parameters from the Intent
					int fileNamesArrayId = intent.getIntExtra(
							EXTRA_PARAM_FILES_RES_ID, 0);
					int trackTitlesArrayId = intent.getIntExtra(
							EXTRA_PARAM_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(
							EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(
							EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_PARAM_FILENAME);
					// An empty filename turns off the follow-up save. A null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename))
							&& (intent.getBooleanExtra(
									EXTRA_PARAM_SAVE_AFTER_EXPANDING, false));

					// if not cancelled and currentPlaylist and resources exist
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;

					} else if (currentPlaylist != null) {

						Resources resources = getResources();
						if (resources != null) {

							// initialise the PlaylistExpander
							expander = new Playlist.PlaylistExpander(
									this, currentPlaylist.id, currentPlaylist.folder);

							if (expander != null) {

								// read the string array resources
								String[] fileNames = resources
										.getStringArray(fileNamesArrayId);
								String[] trackTitles = resources
										.getStringArray(trackTitlesArrayId);
								String[] descriptions = resources
										.getStringArray(descriptionsArrayId);
								String[] trackTypes = resources
										.getStringArray(trackTypesArrayId);

								// copy the previously found metdata
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.source = currentPlaylist.source;
								currentExpander.ownerClassName = currentPlaylist.ownerClassName;
								currentExpander.shuffleMode = currentPlaylist.shuffleMode;
								currentExpander.repeatMode = currentPlaylist.repeatMode;

								// then expand using string arrays read from
								// resources
								playlist = currentExpander.expand(fileNames,
										trackTitles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// If cancelled during expand, any built result is dropped and not reported.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// if the expanded playlist is not null
					if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist as it was before expansion, held in
						// the local; the static field is then set to the expanded result.
						AudioService.onPlaylistExpanded(currentPlaylist);

						if (playlist != null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							Audio515899_PlaylistManager.currentPlaylist = playlist;
							result.putExtra(EXTRA_PARAM_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(result);
						}

						// The chained save runs on the same worker thread, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}

						// else report an error expanding the playlist
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

					// else report an error expanding the playlist
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// A null shared playlist here leads savePlaylist to report ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread as soon as startService is called, so a cancel takes effect
		// while the worker is still busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				// stop any current playlist loading
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// stop any current playlist expanding
				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service also runs onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued here and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
