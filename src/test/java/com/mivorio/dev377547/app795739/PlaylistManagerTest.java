/*
 * Starts Audio515843_PlaylistManager, an IntentService, by intent with LOAD, EXPAND, SAVE or
 * CANCEL actions and collects the local broadcasts it sends in got. A loopback HttpServer on port
 * 47840 serves an RSS feed, gated by the requested and release latches so one test can hold a
 * request open while it cancels an expansion. The manager's current playlist is static, reached
 * through setCurrentPlaylist and getCurrentPlaylist, so setUp clears it before every test. await
 * polls, idling the main looper, until the n-th broadcast since setUp has arrived, so broadcast
 * numbers keep counting up through a test.
 */
package com.mivorio.dev377547.app795739;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Audio515843's playlist manager started by intent as the screen starts it; results seen as local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of this screen's manager actions and broadcasts; X is the extras prefix shared by
	 * every manager.
	 */
	static final String A = "com.mivorio.dev377547.app795739.Audio515843.PlaylistManager.";
	static final String X = "com.mivorio.dev377547.app795739.PlaylistManager.extra.";
	static final String FILE = "Audio515843_playlist.json";
	/**
	 * Two items have enclosures and one has none; the feed test expects exactly the two enclosure
	 * URLs, so an item without an enclosure gives no track.
	 */
	static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Channel</title>"
			+ "<item><title>Episode 1</title><description>First</description>"
			+ "<enclosure url=\"http://127.0.0.1:47840/1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1:47840/2.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>No enclosure</title></item></channel></rss>";

	static HttpServer server;
	/**
	 * Volatile because the server's handler thread reads these latches while the test thread
	 * replaces them between tests.
	 */
	static volatile CountDownLatch requested;
	static volatile CountDownLatch release;

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> got = new ArrayList<>();

	@BeforeClass
	public static void serveFeed() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47840), 0);
		server.createContext("/feed.xml", exchange -> {
			// Tells the waiting test the feed has been requested, then holds the response until
			// release opens.
			requested.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set so the handler thread can still see it.
				Thread.currentThread().interrupt();
			}
			byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			} catch (java.io.IOException ignored) {
				// the client went away (a cancelled expansion)
			}
		});
		server.start();
	}

	@AfterClass
	public static void stopFeed() {
		server.stop(0);
	}

	@Before
	public void setUp() {
		requested = new CountDownLatch(1);
		// A latch of count zero is already open, so by default the feed answers at once.
		release = new CountDownLatch(0);
		// Clears the static playlist so no test sees what an earlier one left.
		Audio515843_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(A + "broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter);
	}

	Intent intent(String action, String filename) {
		return new Intent(A + "action." + action, null, app, Audio515843_PlaylistManager.class).putExtra(X + "FILENAME", filename);
	}

	/** Starts the manager with the intent; its worker thread handles it. */
	Audio515843_PlaylistManager start(Intent intent) {
		// Returning the instance lets a test call onHandleIntent on it again and so reach the
		// same, possibly cancelled, manager.
		return Robolectric.buildService(Audio515843_PlaylistManager.class, intent).create().startCommand(0, 1).get();
	}

	/** Waits for the n-th broadcast and returns it with its action shortened to the last word. */
	Intent await(int n) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds; if the broadcast never comes, got.get
		// below throws.
		for (int i = 0; i < 1000 && got.size() < n; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		Intent b = got.get(n - 1);
		// Rewrites the stored intent's action, e.g. A + "broadcast.PLAYLIST_LOADED" becomes
		// "PLAYLIST_LOADED"; later got.get calls see the short form too.
		return b.setAction(b.getAction().substring((A + "broadcast.").length()));
	}

	static Playlist tracks(String id, String... uris) {
		String[] types = new String[uris.length];
		java.util.Arrays.fill(types, "download");
		// Each URI doubles as its file, title and description, and every track is typed download.
		return new Playlist.PlaylistExpander(null, id, null).expand(uris, uris, uris, types).build();
	}

	/** Saves the playlist as the manager does, then moves its saved time by the given offset. */
	void saved(Playlist playlist, long offsetMillis) throws Exception {
		new Playlist.PlaylistLoader(playlist).write(app, FILE);
		java.io.File file = app.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Shifts savedTime by the offset: -60000 makes the file a minute old, 3600000 an hour in
		// the future.
		json.put("savedTime", json.getLong("savedTime") + offsetMillis);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	static List<String> uris(Playlist playlist) {
		List<String> uris = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			uris.add(playlist.getItem(i).uri);
		}
		return uris;
	}

	@Test
	public void loadOfAFreshSavedPlaylist() throws Exception {
		saved(tracks("Audio515843/playlist_5", "http://h/a.mp3", "http://h/b.mp3"), -60000);
		// A maximum age of 86400000 ms, one day, easily admits the one-minute-old file.
		start(intent("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", 86400000L));

		Intent loaded = await(1);
		assertEquals("PLAYLIST_LOADED", loaded.getAction());
		assertEquals("Audio515843/playlist_5", loaded.getStringExtra(X + "PLAYLIST_ID"));
		assertEquals(List.of("http://h/a.mp3", "http://h/b.mp3"), uris(Audio515843_PlaylistManager.getCurrentPlaylist()));
		// readStatus keeps the outcome: FRESH after this load.
		assertEquals(PlaylistStatus.FRESH, Audio515843_PlaylistManager.readStatus(app));
	}

	@Test
	public void loadRejectsOldFutureAndMissingFilesAndAnEmptyName() throws Exception {
		// The default maximum age is one day; 0 turns the check off.
		saved(tracks("old", "http://h/a.mp3"), -2 * 86400000L);
		// With no MAX_AGE_MILLISECS extra the two-day-old file falls under the default check.
		start(intent("LOAD", FILE));
		assertEquals("PLAYLIST_NOT_LOADED", await(1).getAction());
		assertEquals("STALE", got.get(0).getStringExtra(X + "STATUS"));
		start(intent("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", 0L));
		assertEquals("PLAYLIST_LOADED", await(2).getAction());

		// A saved time in the future counts as stale.
		saved(tracks("future", "http://h/a.mp3"), 3600000L);
		start(intent("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
		assertEquals("STALE", await(3).getStringExtra(X + "STATUS"));

		app.deleteFile(FILE);
		start(intent("LOAD", FILE));
		assertEquals("PLAYLIST_NOT_LOADED", await(4).getAction());
		assertEquals("NOT_FOUND", got.get(3).getStringExtra(X + "STATUS"));
		// An empty file name is an error, not a missing file: ERROR with ERROR_LOADING rather than
		// PLAYLIST_NOT_LOADED.
		start(intent("LOAD", ""));
		assertEquals("ERROR", await(5).getAction());
		assertEquals("ERROR_LOADING", got.get(4).getStringExtra(X + "STATUS"));
	}

	@Test
	public void expandFromTheScreenArraysThenSaveAndLoadTheSameTracks() throws Exception {
		assertTrue(Playlist.isExpandable(app, R.array.Audio515843_track_types, R.array.Audio515843_track_files));
		// The shell the screen hands over before expanding.
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
		shell.id = "Audio515843/playlist_5";
		shell.source = Playlist.PlaylistSource.AUTOMATIC;
		shell.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// The expansion fills this shell, which is why its id, source and ALL_TRACKS repeat mode
		// are still there afterwards.
		Audio515843_PlaylistManager.setCurrentPlaylist(shell.build());
		start(intent("EXPAND", FILE)
				.putExtra(X + "FILES_RES_ID", R.array.Audio515843_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio515843_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio515843_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio515843_track_types)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true));

		assertEquals("PLAYLIST_EXPANDED", await(1).getAction());
		assertEquals("PLAYLIST_SAVED", await(2).getAction());
		Playlist expanded = Audio515843_PlaylistManager.getCurrentPlaylist();
		// Asset entries stay as asset names and the stream entry keeps its URL; item 1 is typed as
		// a live stream.
		assertEquals(List.of("tone.wav", "http://127.0.0.1:8000/", "audio515843/beep.wav"), uris(expanded));
		assertTrue(expanded.getItem(0).isAsset() && expanded.getItem(2).isAsset());
		assertTrue(expanded.getItem(1).type.isLiveStream());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

		// Clearing first proves that the load below reads the tracks back from the saved file.
		Audio515843_PlaylistManager.setCurrentPlaylist(null);
		start(intent("LOAD", FILE));
		assertEquals("PLAYLIST_LOADED", await(3).getAction());
		Playlist loaded = Audio515843_PlaylistManager.getCurrentPlaylist();
		assertEquals(uris(expanded), uris(loaded));
		assertTrue(loaded.isSamePlaylist(expanded));
		// Equal content but a new object: the load builds its own Playlist.
		assertFalse(loaded.isSameInstance(expanded));
	}

	@Test
	public void saveOfTheCurrentPlaylist() throws Exception {
		Audio515843_PlaylistManager.setCurrentPlaylist(tracks("Audio515843/playlist_5", "http://h/a.mp3"));
		start(intent("SAVE", FILE));

		assertEquals("PLAYLIST_SAVED", await(1).getAction());
		assertEquals(FILE, got.get(0).getStringExtra(X + "FILENAME"));
		assertTrue(app.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio515843_PlaylistManager.readStatus(app));
		// Once the save has finished, the manager no longer reports saving or expanding.
		assertFalse(Audio515843_PlaylistManager.isSavingOrExpanding(app));
	}

	@Test
	public void cancelWinsOverALaterLoadAndExpansion() throws Exception {
		Audio515843_PlaylistManager.setCurrentPlaylist(tracks("Audio515843/playlist_5"));
		// CANCEL needs no file name; the returned manager stays cancelled for the intents handed
		// to it below.
		Audio515843_PlaylistManager manager = start(intent("CANCEL", null));

		// A load reaching the cancelled manager gives no playlist even though the file is there.
		saved(tracks("x", "http://h/a.mp3"), 0);
		// Handled directly on the test thread by the cancelled instance, without a new start.
		manager.onHandleIntent(intent("LOAD", FILE));
		assertEquals("CANCELLED_LOADING", await(1).getStringExtra(X + "STATUS"));
		// The current playlist is still the empty one set before cancelling, not the saved file's
		// one track.
		assertEquals(0, Audio515843_PlaylistManager.getCurrentPlaylist().size());

		Audio515843_PlaylistManager.setCurrentPlaylist(tracks("Audio515843/playlist_5"));
		manager.onHandleIntent(intent("EXPAND", FILE)
				.putExtra(X + "FILES_RES_ID", R.array.Audio515843_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio515843_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio515843_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio515843_track_types));
		Intent error = await(2);
		assertEquals("ERROR", error.getAction());
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra(X + "STATUS"));
		// The error names the playlist id of the current playlist it was expanding.
		assertEquals("Audio515843/playlist_5", error.getStringExtra(X + "PLAYLIST_ID"));
		// The cancelled expansion ends there, with no second error.
		assertEquals(2, got.size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio515843_PlaylistManager.readStatus(app));
		assertFalse(Audio515843_PlaylistManager.isLoadingOrExpanding(app));
	}

	@Test
	public void feedEnclosuresBecomeDownloadsAndCancelCutsTheRead() throws Exception {
		String[] feed = {"http://127.0.0.1:47840/feed.xml"};
		// Runs synchronously on this thread; release is open from setUp, so the feed answers at
		// once.
		Playlist read = new Playlist.PlaylistExpander(app, "f", null).expand(feed, feed, feed, new String[] {"feed"}).build();
		assertEquals(List.of("http://127.0.0.1:47840/1.mp3", "http://127.0.0.1:47840/2.mp3"), uris(read));
		assertTrue(read.getItem(0).isDownloadable());
		assertEquals("Episode 1", read.getItem(0).title);

		requested = new CountDownLatch(1);
		release = new CountDownLatch(1);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app, "f", null);
		// The second expansion runs on its own thread so this thread can cancel it while the feed
		// request is held open.
		Thread worker = new Thread(() -> expander.expand(feed, feed, feed, new String[] {"feed"}));
		worker.start();
		// Cancelling only after the server has the request makes the cancel land mid-read.
		requested.await();
		expander.cancel();
		worker.join(5000);
		// Opens the latch after the join so the handler thread can finish; its write fails and is
		// ignored.
		release.countDown();
		assertTrue(expander.isCancelled());
	}

	@Test
	public void repeatAndShuffleModesDecideTheNextTrack() {
		Playlist p = tracks("p", "a", "b", "c");
		p.setCurrentIndex(2);
		// Repeat is off and index 2 is the last, so a manual advance reports false and leaves the
		// index at 2.
		assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps 2 to 0 at a track end, and previous() wraps 0 back to 2.
		assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats track 2 when it ends, yet the manual advance below still moves 0 to 1.
		assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, p.getCurrentIndex());

		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.shuffle();
		java.util.Set<Integer> played = new java.util.HashSet<>();
		// Starting from -1 with repeat off, advancing until it reports false must visit each of
		// the three tracks exactly once; played.add fails on any repeat.
		p.setCurrentIndex(-1);
		while (p.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			assertTrue(played.add(p.getCurrentIndex()));
		}
		assertEquals(3, played.size());
	}
}
