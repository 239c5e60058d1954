/*
 * Keeps one MediaPlayer at a time: play releases the old one and prepares a new one, onPrepared
 * starts it, and onCompletion or onError then advance or stop. Every state change goes through
 * setState, which broadcasts and refreshes the notification. The playlist arrives through
 * setPlaylist from a bound screen or through onPlaylistLoaded for a waiting Download and Play
 * request, and onPlaylistExpanded may drop it; those static hooks reach the running service
 * through instance and run their work on handler.
 */
package com.mivorio.dev377547.app795739;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of the playlist handed to it, started by the screens' PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS intents and bound through a ServiceBinder. Every change is broadcast locally
 * (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED, ERROR). Positions and
 * durations are in milliseconds, -1 when unknown.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{

	public enum PlaybackState
	{
		Playing, Paused, Stopped, Preparing
	}

	private static final String PREFIX = "com.mivorio.dev377547.app795739.";

	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

	/** The index file of the download cache the screens use. */
	private static final String CACHE_FILE = "audio_cache.dat";

	private static final String CHANNEL_ID = "audio_playback";

	/**
	 * Used by both startForeground and notify, so pausing replaces the ongoing notification rather
	 * than adding a second one.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the static hooks the playlist managers call. */
	private static volatile AudioService instance;

	/** Start offset in milliseconds for the next track once it is prepared. */
	public int startIndex;

	/**
	 * Main-looper handler, so work posted by the static hooks runs on the same thread as
	 * onStartCommand and the player callbacks.
	 */
	private final Handler handler = new Handler (Looper.getMainLooper ());

	private LocalBroadcastManager localBroadcastManager;

	private NotificationManager notificationManager;

	private MediaPlayer player;

	/**
	 * True only from onPrepared until the next releasePlayer; until then getDuration and
	 * getCurrentPosition answer -1 and seekTo does nothing.
	 */
	private boolean prepared;

	private volatile Playlist playlist;

	private volatile AudioItem currentItem;

	private volatile PlaybackState state = PlaybackState.Stopped;

	private volatile boolean streaming;

	private String nowPlayingText = "";

	/** A Download and Play request waiting for its playlist to be loaded. */
	private boolean playWhenReady;

	/**
	 * Playlist id and track index of the waiting Download and Play request, read only while
	 * playWhenReady is true.
	 */
	private String pendingPlaylistId;

	private int pendingIndex;

	@Override
	public void onCreate ()
	{
		super.onCreate ();
		instance = this;
		localBroadcastManager = LocalBroadcastManager.getInstance (this);
		notificationManager =
				(NotificationManager) getSystemService (NOTIFICATION_SERVICE);
		// Channels exist only from O on; IMPORTANCE_LOW posts the playback notification without
		// sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			notificationManager.createNotificationChannel (
					new NotificationChannel (CHANNEL_ID,
							getString (R.string.audio_playback_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy ()
	{
		releasePlayer ();
		stopForeground (true);
		// Clears instance only when it still points here, so a newer service object keeps the
		// hooks.
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy ();
	}

	/** The START and PLAY intents the screens bind with are not acted on here. */
	@Override
	public IBinder onBind (Intent intent)
	{
		return new ServiceBinder<> (this);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// A null intent gives a null action, which matches no branch.
		String action = intent != null ? intent.getAction () : null;
		if (ACTION_PLAY.equals (action))
		{
			onPlay (intent);
		}
		else if (ACTION_PAUSE.equals (action))
		{
			// Pause acts only while Playing; during Preparing it is ignored, so the track still
			// starts when onPrepared arrives.
			if (state == PlaybackState.Playing)
			{
				player.pause ();
				setState (PlaybackState.Paused);
			}
		}
		else if (ACTION_STOP.equals (action))
		{
			stop ();
		}
		else if (ACTION_NEXT.equals (action))
		{
			// When advance returns false, nothing is changed here.
			if (playlist != null &&
					playlist.advance (Playlist.AdvanceReason.MANUAL))
			{
				play (playlist.getCurrentIndex ());
			}
		}
		else if (ACTION_PREVIOUS.equals (action))
		{
			if (playlist != null)
			{
				playlist.previous ();
				play (playlist.getCurrentIndex ());
			}
		}
		return START_NOT_STICKY;
	}

	private void onPlay (Intent intent)
	{
		int index = intent.getIntExtra (EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra (EXTRA_PLAYLIST_ID);
		// An id that differs from the held playlist's, or any id while none is held, stores the
		// request and sends the load intent, keeping the held playlist until onPlaylistLoaded
		// swaps it in. A CanceledException drops the request; a missing load intent leaves it
		// waiting.
		if (playlistId != null &&
				(playlist == null || !playlistId.equals (playlist.id)))
		{
			// Download and Play for a list not held here: its manager loads it, and
			// onPlaylistLoaded plays the track then.
			playWhenReady = true;
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			PendingIntent loadIntent =
					intent.getParcelableExtra (EXTRA_PLAYLIST_LOAD_INTENT);
			try
			{
				if (loadIntent != null)
				{
					loadIntent.send ();
				}
			}
			catch (PendingIntent.CanceledException e)
			{
				playWhenReady = false;
			}
			return;
		}
		if (playlist == null)
		{
			return;
		}
		// -1 means no index: the current track, or the first one
		if (index == -1)
		{
			index = Math.max (playlist.getCurrentIndex (), 0);
		}
		// Resume needs a prepared, paused player at the same index with the same uri there;
		// anything else restarts through play. Example: paused at index 2, PLAY for 2 resumes,
		// PLAY for 3 prepares track 3, and a list whose item 2 changed prepares it afresh.
		if (state == PlaybackState.Paused && prepared &&
				index == playlist.getCurrentIndex () &&
				AudioItem.same (currentItem, playlist.getItem (index)))
		{
			player.start ();
			setState (PlaybackState.Playing);
		}
		else
		{
			play (index);
		}
	}

	/**
	 * Makes index the current track and prepares it: an asset under the playlist folder, else a
	 * downloaded copy in the cache, else the URL itself, which is then streamed.
	 */
	private void play (int index)
	{
		// Releasing first also clears prepared, so position queries answer -1 until the new track
		// is prepared.
		releasePlayer ();
		playlist.setCurrentIndex (index);
		currentItem = playlist.getCurrentItem ();
		// No item at the index stops the service instead of preparing nothing.
		if (currentItem == null)
		{
			stop ();
			return;
		}
		setNowPlayingText (currentItem.title);
		broadcast (new Intent (PREFIX + "broadcast.TRACK_CHANGED"));
		player = new MediaPlayer ();
		player.setAudioStreamType (AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener (this);
		player.setOnCompletionListener (this);
		player.setOnErrorListener (this);
		try
		{
			// Assets are read through a descriptor on the packaged file, with its start offset and
			// length; the descriptor is closed once setDataSource has it.
			if (currentItem.isAsset ())
			{
				AssetFileDescriptor afd = getAssets ().openFd (
						getAssetPath (playlist.folder, currentItem.uri));
				player.setDataSource (afd.getFileDescriptor (),
						afd.getStartOffset (), afd.getLength ());
				afd.close ();
				streaming = false;
			}
			else
			{
				// A downloaded copy wins over the URL, and streaming records which one was used.
				File cached = getCachedFile (currentItem.uri);
				streaming = cached == null;
				player.setDataSource (
						cached != null ? cached.getPath () : currentItem.uri);
			}
			setState (PlaybackState.Preparing);
			player.prepareAsync ();
		}
		catch (IOException | RuntimeException e)
		{
			// Setup failures take the same path as player errors: stop and an ERROR broadcast.
			onError (player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * stopSelf ends the started service, but a screen still bound keeps it alive with state
	 * Stopped.
	 */
	private void stop ()
	{
		releasePlayer ();
		setState (PlaybackState.Stopped);
		stopSelf ();
	}

	private void releasePlayer ()
	{
		prepared = false;
		if (player != null)
		{
			player.release ();
			player = null;
		}
	}

	@Override
	public void onPrepared (MediaPlayer mp)
	{
		prepared = true;
		// startIndex applies once and is reset, so only the next prepared track starts at that
		// offset; 0 or less starts at the beginning.
		if (startIndex > 0)
		{
			mp.seekTo (startIndex);
			startIndex = 0;
		}
		mp.start ();
		setState (PlaybackState.Playing);
	}

	/** At the end of a track the playlist moves on by its repeat and shuffle modes. */
	@Override
	public void onCompletion (MediaPlayer mp)
	{
		if (playlist != null &&
				playlist.advance (Playlist.AdvanceReason.TRACK_ENDED))
		{
			play (playlist.getCurrentIndex ());
		}
		else
		{
			stop ();
		}
	}

	/** Playback stops first, so the error text the screens show is not cleared by the stop. */
	@Override
	public boolean onError (MediaPlayer mp, int what, int extra)
	{
		// currentItem is kept before stop; returning true marks the error as handled, so
		// MediaPlayer does not call onCompletion afterwards.
		AudioItem item = currentItem;
		stop ();
		Intent intent = new Intent (PREFIX + "broadcast.ERROR");
		intent.putExtra (PREFIX + "extra.ERROR_MESSAGE",
				getString (R.string.unable_to_play_track,
						item.title != null ? item.title : item.uri));
		broadcast (intent);
		return true;
	}

	private void setState (PlaybackState newState)
	{
		state = newState;
		Intent intent = new Intent (PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra (PREFIX + "extra.STATE", newState.name ());
		// PLAYER_TYPE always carries PlayerType.STREAM's ordinal, whatever the track's source.
		intent.putExtra (PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal ());
		broadcast (intent);
		updateNotification ();
	}

	private void setNowPlayingText (String text)
	{
		// Null becomes empty, so getNowPlayingText and the notification never get null.
		nowPlayingText = text != null ? text : "";
		Intent intent = new Intent (PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra (PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
		broadcast (intent);
	}

	private void broadcast (Intent intent)
	{
		localBroadcastManager.sendBroadcast (intent);
	}

	/**
	 * In the foreground while a track plays or prepares, left in place while paused, removed when
	 * stopped. A tap reopens the playlist's screen; AutoPlayTrack stays -1, because a track index
	 * would make the screen restart that track when it binds.
	 */
	private void updateNotification ()
	{
		if (state == PlaybackState.Stopped)
		{
			stopForeground (true);
			return;
		}
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder (this, CHANNEL_ID)
						.setSmallIcon (state == PlaybackState.Paused ?
								android.R.drawable.ic_media_pause :
								android.R.drawable.ic_media_play)
						.setContentTitle (getString (R.string.app_name))
						.setContentText (nowPlayingText)
						.setCategory (Notification.CATEGORY_SERVICE)
						.setOnlyAlertOnce (true)
						.setShowWhen (false);
		Playlist current = playlist;
		if (current != null && current.ownerClassName != null)
		{
			Intent intent = new Intent ().setClassName (this, current.ownerClassName);
			intent.putExtra ("AutoPlayTrack", -1);
			intent.putExtra ("fromNotification", true);
			// FLAG_IMMUTABLE only exists from M; FLAG_UPDATE_CURRENT replaces the extras of an
			// earlier PendingIntent with request code 0.
			builder.setContentIntent (PendingIntent.getActivity (this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT |
							(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
									PendingIntent.FLAG_IMMUTABLE : 0)));
		}
		// Paused leaves the foreground but keeps the notification, no longer ongoing, under the
		// same id.
		if (state == PlaybackState.Paused)
		{
			stopForeground (false);
			notificationManager.notify (NOTIFICATION_ID, builder.build ());
		}
		else
		{
			startForeground (NOTIFICATION_ID, builder.setOngoing (true).build ());
		}
	}

	static String getAssetPath (String folder, String uri)
	{
		// A null or empty folder leaves the uri as is; folder "music" and uri "a.mp3" give
		// "music/a.mp3".
		return TextUtils.isEmpty (folder) ? uri : folder + "/" + uri;
	}

	/**
	 * The downloaded copy of uri, or null: the cache service's map tells when it is loaded,
	 * otherwise the file the cache names after the uri is looked for in the cache folder.
	 */
	static File getCachedFile (String uri)
	{
		// With a loaded map, a uri not marked cached gives an empty path and so null. Without one,
		// EMPTY builds the expected name from the uri and, holding no entries, its getFilePath
		// takes that name as a file name in the cache folder.
		AudioCacheMap map = AudioCacheService.findCacheMap (CACHE_FILE);
		String path;
		if (map != null)
		{
			path = map.isCached (uri) ? map.getFilePath (uri) : "";
		}
		else
		{
			path = AudioCacheMap.EMPTY.getFilePath (
					AudioCacheMap.EMPTY.generateFileName (uri));
		}
		File file = new File (path);
		return path.length () > 0 && file.isFile () ? file : null;
	}

	/**
	 * Called by the playlist managers on their worker threads with a freshly loaded playlist; a
	 * Download and Play request waiting for it is played on the main thread.
	 */
	public static void onPlaylistLoaded (final Playlist loaded)
	{
		final AudioService service = instance;
		if (service != null && loaded != null)
		{
			service.handler.post (new Runnable ()
			{
				@Override
				public void run ()
				{
					// Runs on the main thread like onPlay, so the request fields cannot change
					// mid-check. A playlist with another id, or one loaded while no request waits,
					// is ignored; the built intent has no playlist id, so onPlay goes straight to
					// playing.
					if (service.playWhenReady &&
							TextUtils.equals (loaded.id, service.pendingPlaylistId))
					{
						service.playWhenReady = false;
						service.playlist = loaded;
						service.onPlay (new Intent ().putExtra (EXTRA_TRACK_INDEX,
								service.pendingIndex));
					}
				}
			});
		}
	}

	/**
	 * Called by the playlist managers on their worker threads with the playlist from before an
	 * expansion. A stopped service lets go of it, so the screen hands over the expanded one.
	 */
	public static void onPlaylistExpanded (final Playlist old)
	{
		final AudioService service = instance;
		if (service != null && old != null)
		{
			service.handler.post (new Runnable ()
			{
				@Override
				public void run ()
				{
					// Only a stopped service holding a playlist with the same id lets go of it;
					// while playing or paused the old list stays.
					Playlist held = service.playlist;
					if (held != null && service.state == PlaybackState.Stopped &&
							TextUtils.equals (held.id, old.id))
					{
						service.playlist = null;
					}
				}
			});
		}
	}

	/** Held as given, without touching the current track; null is ignored. */
	public void setPlaylist (Playlist newPlaylist)
	{
		if (newPlaylist != null)
		{
			playlist = newPlaylist;
		}
	}

	public Playlist getPlaylist ()
	{
		return playlist;
	}

	/** False drops a Download and Play request still waiting for its playlist. */
	public void setPlayWhenReady (boolean playWhenReady)
	{
		this.playWhenReady = playWhenReady;
	}

	public PlaybackState getPlaybackState ()
	{
		return state;
	}

	public boolean isPlaying ()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused ()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped ()
	{
		return state == PlaybackState.Stopped;
	}

	/** True while the current track comes from its URL, not from an asset or a downloaded copy. */
	public boolean isStreaming ()
	{
		return streaming;
	}

	public boolean hasCurrentTrack ()
	{
		return currentItem != null && state != PlaybackState.Stopped;
	}

	public String getNowPlayingText ()
	{
		return nowPlayingText;
	}

	public AudioItem getCurrentItem ()
	{
		return currentItem;
	}

	public int getDuration ()
	{
		return prepared ? player.getDuration () : -1;
	}

	public int getCurrentPosition ()
	{
		return prepared ? player.getCurrentPosition () : -1;
	}

	public void seekTo (int position)
	{
		// Before preparation the seek is dropped and nothing is broadcast.
		if (prepared)
		{
			player.seekTo (position);
			Intent intent = new Intent (PREFIX + "broadcast.POSITION_CHANGED");
			intent.putExtra (PREFIX + "extra.SEEK_POSITION", position);
			broadcast (intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode ()
	{
		// The volatile playlist is read once into a local, so a swap from another thread between
		// the check and the read cannot cause a null access; OFF with no playlist.
		Playlist current = playlist;
		return current != null ? current.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode (Playlist.RepeatMode repeatMode)
	{
		Playlist current = playlist;
		// With no playlist the new mode is dropped.
		if (current != null)
		{
			current.repeatMode = repeatMode;
		}
	}

	/** Shuffle is set on the playlist itself by the screens. */
	public Playlist.ShuffleMode getShuffleMode ()
	{
		Playlist current = playlist;
		return current != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * These action strings are the ones onStartCommand dispatches on.
	 */
	public String getPlayAction ()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction ()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction ()
	{
		return ACTION_STOP;
	}

	public String getNextAction ()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction ()
	{
		return ACTION_PREVIOUS;
	}
}
