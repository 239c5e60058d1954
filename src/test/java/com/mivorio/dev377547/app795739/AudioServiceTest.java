/*
 * Drives AudioService through the same start intent and binder the screens use, with Robolectric's
 * ShadowMediaPlayer giving every source a length of LENGTH milliseconds. setUp installs a
 * media-info provider that records each opened DataSource and registers recorder for the service's
 * local broadcasts, so each test can compare the ordered events list. It then creates the service
 * and takes the instance out of its binder. Tests hand a playlist over with handOver and issue
 * commands with send, which idles the main looper so queued player callbacks and broadcasts run
 * before the asserts. finishTrack and idleFor move playback time forward, and tearDown destroys
 * the service so every test starts fresh.
 */
package com.mivorio.dev377547.app795739;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService bound and commanded the way the screens do it, with ShadowMediaPlayer as the device. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Prefix of the service's action, extra and broadcast names; recorder strips P + "broadcast."
	 * to get short event names such as "TRACK_CHANGED".
	 */
	static final String P = "com.mivorio.dev377547.app795739.";
	/**
	 * Every track's duration in milliseconds; finishTrack idles one millisecond past it so the
	 * completion callback fires.
	 */
	static final int LENGTH = 1000;

	final Application app = RuntimeEnvironment.getApplication ();
	final List<String> events = new ArrayList<> ();
	/**
	 * Sources in the order the player was asked to open them, so when each track is played once in
	 * order, sources.get(i) belongs to track i.
	 */
	final List<DataSource> sources = new ArrayList<> ();
	final List<ShadowMediaPlayer.MediaInfo> infos = new ArrayList<> ();
	ServiceController<AudioService> controller;
	AudioService service;

	/**
	 * Flattens each broadcast to one string: the STATE extra when present (e.g. "Playing"), else
	 * "ACTION:message" when an error message is present (e.g. "ERROR:Unable to play Track 0"),
	 * else the short action.
	 */
	final BroadcastReceiver recorder = new BroadcastReceiver ()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ().replace (P + "broadcast.", "");
			String state = intent.getStringExtra (P + "extra.STATE");
			String error = intent.getStringExtra (P + "extra.ERROR_MESSAGE");
			events.add (state != null ? state : error != null ? action + ":" + error : action);
		}
	};

	@Before
	public void setUp ()
	{
		// Replaces whatever provider an earlier test left; each source gets a fresh MediaInfo of
		// LENGTH with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider (source -> {
			sources.add (source);
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo (LENGTH, 0);
			infos.add (info);
			return info;
		});
		IntentFilter filter = new IntentFilter ();
		for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
				"POSITION_CHANGED", "TRACK_CHANGED", "ERROR" })
		{
			filter.addAction (P + "broadcast." + action);
		}
		// With CATEGORY_DEFAULT in the filter, broadcasts that carry the default category still
		// match.
		filter.addCategory (Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance (app).registerReceiver (recorder, filter);
		// Bound as every screen's onStart does it
		Intent start = new Intent (P + "audio.action.START", null, app, AudioService.class);
		start.putExtra (P + "extra.PLAYER_TYPE", 0);
		// create() runs onCreate only; commands arrive later through send, each as its own
		// startCommand.
		controller = Robolectric.buildService (AudioService.class, start).create ();
		ServiceBinder binder = (ServiceBinder) controller.get ().onBind (start);
		// The binder's reference yields the very instance the controller drives, so direct calls
		// and intents act on one object.
		service = (AudioService) binder.serviceReference.get ();
	}

	@After
	public void tearDown ()
	{
		controller.destroy ();
	}

	/** A playlist of the given "type:uri" entries, made the way the screens make theirs. */
	Playlist playlist (String... entries)
	{
		String[] files = new String[entries.length];
		String[] types = new String[entries.length];
		String[] titles = new String[entries.length];
		for (int i = 0; i < entries.length; i++)
		{
			types[i] = entries[i].substring (0, entries[i].indexOf (':'));
			files[i] = entries[i].substring (types[i].length () + 1);
			// These titles are what the now-playing text, the notification and the error message
			// are asserted against.
			titles[i] = "Track " + i;
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (app);
		expander.id = "Audio515840/playlist_4";
		// The notification test expects the reopen intent to name this owner class.
		expander.ownerClassName = P + "Audio515840";
		// Descriptions are an array of nulls of the same length as the entries.
		return expander.expand (files, titles, new String[entries.length], types).build ();
	}

	void send (String action, int index)
	{
		Intent intent = new Intent (action, null, app, service.getClass ());
		// -2 leaves the TRACK_INDEX extra off entirely; any other value, including -1, is sent as
		// given.
		if (index != -2)
		{
			intent.putExtra (P + "extra.TRACK_INDEX", index);
		}
		controller.withIntent (intent).startCommand (0, 1);
		// Runs what the command posted to the main looper, so state and broadcasts are settled
		// before the caller asserts.
		shadowOf (getMainLooper ()).idle ();
	}

	void handOver (Playlist playlist)
	{
		service.setPlaylist (playlist);
		service.startIndex = 0;
		// With play-when-ready off, nothing plays on handover; the first test relies on this by
		// asserting isStopped before any PLAY.
		service.setPlayWhenReady (false);
	}

	/** Lets the current track play to its end. */
	void finishTrack ()
	{
		// 1001 ms on the shadow clock carries playback past the end of the track.
		shadowOf (getMainLooper ()).idleFor (Duration.ofMillis (LENGTH + 1));
	}

	@Test
	public void playsTwoTrackPlaylistAndAnswersCommands ()
	{
		handOver (playlist ("asset:tone.wav", "asset:tone.wav"));
		assertTrue (service.isStopped ());
		send (service.getPlayAction (), 0);
		// A first PLAY is expected to announce the text and the track before the state moves from
		// Preparing to Playing.
		assertEquals (Arrays.asList ("NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Preparing", "Playing"), events);
		assertEquals (AudioService.PlaybackState.Playing, service.getPlaybackState ());
		assertEquals ("Track 0", service.getNowPlayingText ());
		assertEquals (LENGTH, service.getDuration ());
		assertFalse (service.isStreaming ());

		send (service.getPauseAction (), -2);
		assertTrue (service.isPaused ());
		service.seekTo (400);
		shadowOf (getMainLooper ()).idle ();
		assertEquals (400, service.getCurrentPosition ());
		assertTrue (events.contains ("POSITION_CHANGED"));
		// The play button resumes the paused track where it is
		send (service.getPlayAction (), 0);
		assertTrue (service.isPlaying ());
		// At least 400, because position may already have moved on since resuming.
		assertTrue (service.getCurrentPosition () >= 400);

		send (service.getNextAction (), -2);
		assertEquals (1, service.getPlaylist ().getCurrentIndex ());
		assertEquals ("Track 1", service.getNowPlayingText ());
		assertTrue (service.isPlaying ());
		send (service.getPreviousAction (), -2);
		assertEquals (0, service.getPlaylist ().getCurrentIndex ());

		send (service.getStopAction (), -2);
		assertTrue (service.isStopped ());
		assertFalse (service.hasCurrentTrack ());
		// After STOP there is no current track and the position reads -1.
		assertEquals (-1, service.getCurrentPosition ());
	}

	@Test
	public void notificationShowsTrackAndReopensScreen ()
	{
		handOver (playlist ("asset:tone.wav"));
		send (service.getPlayAction (), 0);
		Notification notification = shadowOf (service).getLastForegroundNotification ();
		assertEquals ("Track 0", shadowOf (notification).getContentText ());
		Intent reopen = shadowOf (notification.contentIntent).getSavedIntent ();
		assertEquals (P + "Audio515840", reopen.getComponent ().getClassName ());
		// The reopen intent carries AutoPlayTrack -1, so the reopened screen is not asked to start
		// a track.
		assertEquals (-1, reopen.getIntExtra ("AutoPlayTrack", 0));
		assertTrue (reopen.getBooleanExtra ("fromNotification", false));
	}

	@Test
	public void trackEndPlaysTheNextOneAndTheLastStops ()
	{
		Playlist playlist = playlist ("asset:tone.wav", "asset:tone.wav");
		handOver (playlist);
		send (service.getPlayAction (), 0);
		finishTrack ();
		assertEquals (1, playlist.getCurrentIndex ());
		assertTrue (service.isPlaying ());
		finishTrack ();
		assertTrue (service.isStopped ());
		assertEquals ("Stopped", events.get (events.size () - 1));
	}

	@Test
	public void sourceIsAssetThenCachedCopyThenUrl () throws Exception
	{
		String cachedUrl = "http://127.0.0.1:9/cached.mp3";
		String remoteUrl = "http://127.0.0.1:9/remote.mp3";
		AudioCacheMap map = new AudioCacheMap (16, null);
		map.setFileName (cachedUrl, "cached.mp3");
		map.setCached (cachedUrl, true);
		File copy = new File (map.getFilePath (cachedUrl));
		copy.getParentFile ().mkdirs ();
		// An empty file at the cache map's path is enough for the cached copy to exist.
		new FileOutputStream (copy).close ();
		// The service looks the map up under this name; the finally block clears it so later tests
		// see no cache.
		AudioCacheService.registerCacheMap ("audio_cache.dat", map);
		try
		{
			handOver (playlist ("asset:tone.wav", "download:" + cachedUrl, "download:" + remoteUrl));
			send (service.getPlayAction (), 0);
			assertFalse (service.isStreaming ());
			send (service.getPlayAction (), 1);
			assertFalse (service.isStreaming ());
			// Track 1 is a cached download, so the player is expected to open the local copy
			// rather than the URL.
			assertEquals (DataSource.toDataSource (copy.getPath ()), sources.get (1));
			send (service.getPlayAction (), 2);
			assertTrue (service.isStreaming ());
			// Track 2 has no cached copy, so it streams straight from its URL.
			assertEquals (DataSource.toDataSource (remoteUrl), sources.get (2));
		}
		finally
		{
			AudioCacheService.registerCacheMap ("audio_cache.dat", null);
		}
	}

	@Test
	public void playerErrorStopsAndBroadcastsError ()
	{
		ShadowMediaPlayer.setMediaInfoProvider (source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo (LENGTH, 0);
			// Makes the player raise error what=1, extra=0 100 ms into playback; the 200 ms idle
			// below passes that point.
			info.scheduleErrorAtOffset (100, 1, 0);
			return info;
		});
		handOver (playlist ("stream:http://127.0.0.1:9/live"));
		send (service.getPlayAction (), 0);
		shadowOf (getMainLooper ()).idleFor (Duration.ofMillis (200));
		assertTrue (service.isStopped ());
		assertEquals ("ERROR:Unable to play Track 0", events.get (events.size () - 1));
	}

	@Test
	public void downloadAndPlayWaitsForItsPlaylist ()
	{
		// PLAY names a playlist id and track 1 before any playlist exists, as a download-and-play
		// request does.
		Intent play = new Intent (P + "audio.action.PLAY", null, app, AudioService.class);
		play.putExtra (P + "extra.TRACK_INDEX", 1);
		play.putExtra (P + "extra.PLAYLIST_ID", "Audio515840/playlist_4");
		controller.withIntent (play).startCommand (0, 1);
		// The request is held rather than failing: no playlist yet, nothing playing.
		assertNull (service.getPlaylist ());
		// The manager hands the loaded list over from its worker thread
		AudioService.onPlaylistLoaded (playlist ("asset:tone.wav", "asset:tone.wav"));
		// Idling runs whatever the handover queued on the main looper before playback is checked.
		shadowOf (getMainLooper ()).idle ();
		assertTrue (service.isPlaying ());
		// The held track index 1 is applied to the list once it arrives.
		assertEquals (1, service.getPlaylist ().getCurrentIndex ());
	}
}
