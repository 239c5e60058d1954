/*
 * Drives the audio download cache through the intents the screens send, against an HTTP server on
 * the loopback interface that is started for each test. AudioCacheService receives commands, and
 * the worker services it starts in turn are pulled from the Robolectric start queue by runStarted
 * and handled synchronously on the test thread. The cancel test is the exception and lets
 * FileDownloader run on its own worker. Every cache broadcast and downloader progress broadcast is
 * recorded in order, so tests can assert on state sequences, paths, errors and the foreground
 * notification. tearDown releases any held response, destroys each created service and clears the
 * shared cache map, so one test does not see another's entries.
 */
package com.mivorio.dev377547.app795739;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev377547.app795739.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The download cache's jobs, driven by the intents the screens send, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Package prefix of every action and extra name, as in P + AudioCache.action.DOWNLOAD.
	 */
	static final String P = "com.mivorio.dev377547.app795739.";

	final Application app = RuntimeEnvironment.getApplication ();
	/**
	 * Every recorded local broadcast, in arrival order.
	 */
	final List<Intent> broadcasts = new ArrayList<> ();
	/**
	 * AudioService start intents, which runStarted collects instead of running, so playback
	 * requests can be counted.
	 */
	final List<Intent> plays = new ArrayList<> ();
	/**
	 * Every service created here, destroyed in tearDown.
	 */
	final List<ServiceController<?>> services = new ArrayList<> ();
	/**
	 * Count of requests served for /track.mp3, used to tell a real transfer from a file that is
	 * reported as already present.
	 */
	final AtomicInteger hits = new AtomicInteger ();
	/**
	 * Holds the /long.mp3 response part way through until the cancel test or tearDown counts it
	 * down.
	 */
	final CountDownLatch release = new CountDownLatch (1);
	HttpServer server;

	final BroadcastReceiver recorder = new BroadcastReceiver ()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			broadcasts.add (intent);
		}
	};

	@Before
	public void setUp () throws Exception
	{
		// Port 0 lets the system choose a free port, which url reads back, and a backlog of 0
		// takes the default.
		server = HttpServer.create (new InetSocketAddress ("127.0.0.1", 0), 0);
		server.createContext ("/track.mp3", ex -> {
			hits.incrementAndGet ();
			ex.getResponseHeaders ().add ("Content-Type", "audio/mpeg");
			// A length of 1000 sends a fixed-length body of 1000 zero bytes, which the download
			// test expects as both the file size and the first progress value.
			ex.sendResponseHeaders (200, 1000);
			ex.getResponseBody ().write (new byte[1000]);
			ex.close ();
		});
		server.createContext ("/page", ex -> {
			ex.getResponseHeaders ().add ("Content-Type", "text/html; charset=utf-8");
			// A length of 0 tells HttpServer to send a chunked body of any length; nothing is
			// written, so the reply is an empty HTML page.
			ex.sendResponseHeaders (200, 0);
			ex.close ();
		});
		// 3 MB, held back after the first 2 MB + 1 byte until the test releases it
		server.createContext ("/long.mp3", ex -> {
			// The two writes of 2097153 and 1048575 bytes add up to the declared 3145728, so the
			// body is complete once it is released; the wait in between lasts at most 10 s.
			ex.sendResponseHeaders (200, 3 << 20);
			ex.getResponseBody ().write (new byte[(2 << 20) + 1]);
			ex.getResponseBody ().flush ();
			try
			{
				release.await (10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
			}
			ex.getResponseBody ().write (new byte[(1 << 20) - 1]);
			ex.close ();
		});
		server.start ();

		IntentFilter filter = new IntentFilter ();
		// Records every cache broadcast plus the downloader's progress broadcast, but none of the
		// downloader's other broadcasts.
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
				"STATUS_CHANGE", "LOADED", "SAVED", "ERROR"})
		{
			filter.addAction (P + "AudioCache.broadcast." + action);
		}
		filter.addAction (P + "FileDownloader.broadcast.PROGRESS");
		// Android matches a filter only if it holds every category the intent carries, so the
		// default category is listed for broadcasts sent with it.
		filter.addCategory (Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance (app).registerReceiver (recorder, filter);
	}

	@After
	public void tearDown ()
	{
		// The latch is released first, so a /long.mp3 handler that is still waiting finishes
		// before the server stops.
		release.countDown ();
		for (ServiceController<?> service : services)
		{
			service.destroy ();
		}
		LocalBroadcastManager.getInstance (app).unregisterReceiver (recorder);
		server.stop (0);
		// Clears the map registered for the shared cache file, so the next test does not start
		// from entries kept in memory.
		AudioCacheService.registerCacheMap ("audio_cache.dat", null);
	}

	String url (String path)
	{
		return "http://127.0.0.1:" + server.getAddress ().getPort () + path;
	}

	<T extends android.app.Service> ServiceController<T> service (Class<T> type)
	{
		// Creates the service without starting it and records it for tearDown.
		ServiceController<T> controller = Robolectric.buildService (type).create ();
		services.add (controller);
		return controller;
	}

	AudioCacheService send (ServiceController<AudioCacheService> cache, String action, String uri)
	{
		// Always uses start id 1, and passes the URI to the cache in the FROM_URI extra.
		cache.withIntent (new Intent (P + "AudioCache.action." + action)
				.putExtra (P + "extra.FROM_URI", uri)).startCommand (0, 1);
		return cache.get ();
	}

	/** Runs the services the app has started, one after another, as the system would. */
	void runStarted ()
	{
		// Loops until the start queue is empty, because handling one intent may start further
		// services, such as the saver after a download.
		Intent intent;
		while ((intent = shadowOf (app).getNextStartedService ()) != null)
		{
			// Services are told apart by their short class name, and any name other than the ones
			// listed falls through to AudioCacheUpdater.
			String name = intent.getComponent ().getShortClassName ();
			if (name.equals (".AudioService"))
			{
				plays.add (intent);
				continue;
			}
			Class<? extends IntentService> type = name.equals (".FileDownloader") ? FileDownloader.class
					: name.equals (".AudioCacheSaver") ? AudioCacheSaver.class
					: name.equals (".AudioCacheLoader") ? AudioCacheLoader.class : AudioCacheUpdater.class;
			IntentService service = service (type).get ();
			// onHandleIntent is called on the concrete class, where this package can reach it, and
			// it runs on the test thread, so each job finishes before the next intent is taken.
			if (service instanceof FileDownloader)
			{
				((FileDownloader) service).onHandleIntent (intent);
			}
			else if (service instanceof AudioCacheSaver)
			{
				((AudioCacheSaver) service).onHandleIntent (intent);
			}
			else if (service instanceof AudioCacheLoader)
			{
				((AudioCacheLoader) service).onHandleIntent (intent);
			}
			else
			{
				((AudioCacheUpdater) service).onHandleIntent (intent);
			}
			// Idles the main looper so that work posted there and broadcasts from the job are
			// delivered before the next intent.
			shadowOf (getMainLooper ()).idle ();
		}
	}

	void waitFor (BooleanSupplier condition) throws InterruptedException
	{
		// Polls up to 500 times at 10 ms intervals, about 5 s in all, idling the main looper each
		// round, then asserts so that a timeout fails the test.
		for (int i = 0; i < 500 && !condition.getAsBoolean (); i++)
		{
			Thread.sleep (10);
			shadowOf (getMainLooper ()).idle ();
		}
		assertTrue (condition.getAsBoolean ());
	}

	List<Intent> received (String action)
	{
		List<Intent> found = new ArrayList<> ();
		for (Intent intent : broadcasts)
		{
			// Matches by suffix, so a short name is enough as long as no other recorded action
			// ends the same way.
			if (intent.getAction ().endsWith (action))
			{
				found.add (intent);
			}
		}
		return found;
	}

	List<String> states (String uri)
	{
		List<String> states = new ArrayList<> ();
		for (Intent intent : received ("STATUS_CHANGE"))
		{
			// Keeps only the changes for this URI, in the order they were broadcast.
			if (uri.equals (intent.getStringExtra (P + "extra.FILE")))
			{
				states.add (intent.getStringExtra (P + "extra.STATUS"));
			}
		}
		return states;
	}

	boolean downloadNotificationShown ()
	{
		NotificationManager manager = (NotificationManager) app.getSystemService (Context.NOTIFICATION_SERVICE);
		// Looks for the download notification by its id.
		return shadowOf (manager).getNotification (R.id.audio_download_notification) != null;
	}

	ServiceController<AudioCacheService> downloaded (String uri)
	{
		ServiceController<AudioCacheService> cache = service (AudioCacheService.class);
		// Starts a download and runs it, along with any follow-up services, to completion.
		send (cache, "DOWNLOAD", uri);
		runStarted ();
		return cache;
	}

	@Test
	public void downloadStoresTrackAndPlaysItOnce ()
	{
		String uri = url ("/track.mp3");
		// An immutable PendingIntent for AudioService's PLAY action, passed in as the autoplay
		// intent; its start shows up in plays.
		PendingIntent play = PendingIntent.getService (app, 0,
				new Intent (P + "audio.action.PLAY").setClassName (app, P + "AudioService"),
				PendingIntent.FLAG_IMMUTABLE);
		ServiceController<AudioCacheService> controller = service (AudioCacheService.class);
		controller.withIntent (new Intent (P + "AudioCache.action.DOWNLOAD")
				.putExtra (P + "extra.FROM_URI", uri)
				.putExtra (P + "extra.AUTOPLAY", true)
				.putExtra (P + "extra.AUTOPLAY_INTENT", play)).startCommand (0, 1);
		AudioCacheService cache = controller.get ();
		// The notification is already up before any job runs, so the cache shows it as soon as the
		// command arrives.
		assertTrue (downloadNotificationShown ());

		runStarted ();

		File file = new File (cache.getFilePath (uri));
		assertEquals (1000, file.length ());
		assertTrue (file.getParent ().equals (cache.getCurrentPath ()));
		assertTrue (cache.isCached (uri));
		// The item passes through QUEUED, DOWNLOADING and DOWNLOADED, the first progress broadcast
		// carries all 1000 bytes, and the DOWNLOADED broadcast gives the stored path.
		assertEquals (Arrays.asList ("QUEUED", "DOWNLOADING", "DOWNLOADED"), states (uri));
		assertEquals (1000, received ("PROGRESS").get (0).getLongExtra (P + "extra.PROGRESS_BYTES", 0));
		assertEquals (file.getPath (), received ("AudioCache.broadcast.DOWNLOADED").get (0)
				.getStringExtra (P + "extra.TO_PATH"));
		// After the download, the service has left the foreground, removed the notification and
		// started AudioService exactly once.
		assertTrue (shadowOf (cache).isForegroundStopped ());
		assertFalse (downloadNotificationShown ());
		assertEquals (1, plays.size ());
	}

	@Test
	public void cancelStopsRunningDownload () throws Exception
	{
		String uri = url ("/long.mp3");
		ServiceController<AudioCacheService> controller = service (AudioCacheService.class);
		AudioCacheService cache = send (controller, "DOWNLOAD", uri);
		// Here the downloader is started through its controller, so the IntentService runs the job
		// on its own worker thread while the test carries on.
		ServiceController<FileDownloader> downloader = service (FileDownloader.class);
		downloader.withIntent (shadowOf (app).getNextStartedService ()).startCommand (0, 1);
		// The first progress broadcast shows the transfer is under way while the server holds back
		// the rest of the body.
		waitFor (() -> received ("PROGRESS").size () == 1);

		// The downloader intent started by cancelDownload is delivered as start id 2, and only
		// then is the body released.
		cache.cancelDownload (uri);
		downloader.withIntent (shadowOf (app).getNextStartedService ()).startCommand (0, 2);
		release.countDown ();
		// The downloader stops itself with id 2 once it has handled both intents, so the running
		// job is over before the checks.
		waitFor (() -> shadowOf (downloader.get ()).getStopSelfId () == 2);
		shadowOf (getMainLooper ()).idle ();

		// A cancelled download ends as CANCELLED rather than ERROR, and leaves neither the file
		// nor its .part file behind.
		assertEquals (CacheState.CANCELLED, cache.getItem (uri).state);
		assertTrue (received ("ERROR").isEmpty ());
		assertFalse (new File (cache.getFilePath (uri)).exists ());
		assertFalse (new File (cache.getFilePath (uri) + ".part").exists ());
		assertFalse (downloadNotificationShown ());
	}

	@Test
	public void missingTrackRefusedConnectionOrWebPageEndsInError () throws Exception
	{
		// A socket bound to a free port and then closed leaves a port on which connections are
		// refused.
		ServerSocket closed = new ServerSocket (0);
		closed.close ();
		// Three failures: a path with no handler, which HttpServer answers with 404, a refused
		// connection, and an HTML page instead of audio.
		String[] uris = {url ("/missing.mp3"), "http://127.0.0.1:" + closed.getLocalPort () + "/track.mp3",
				url ("/page")};
		ServiceController<AudioCacheService> cache = service (AudioCacheService.class);
		for (String uri : uris)
		{
			send (cache, "DOWNLOAD", uri);
			runStarted ();
			assertEquals (CacheState.ERROR, cache.get ().getItem (uri).state);
			// Takes the latest ERROR broadcast, which is the one for the URI just tried.
			Intent error = received ("ERROR").get (received ("ERROR").size () - 1);
			assertEquals (uri, error.getStringExtra (P + "extra.FILE"));
			assertTrue (error.getStringExtra (P + "extra.ERROR_MESSAGE").length () > 0);
		}
		// The page is neither cached nor left behind as a .part file.
		assertFalse (cache.get ().isCached (uris[2]));
		assertFalse (new File (cache.get ().getFilePath (uris[2]) + ".part").exists ());
	}

	@Test
	public void deleteRemovesCachedFile () throws Exception
	{
		String uri = url ("/track.mp3");
		ServiceController<AudioCacheService> cache = downloaded (uri);
		File file = new File (cache.get ().getFilePath (uri));

		// DELETE removes the file and reports its path, and the item stays in the map as READY but
		// no longer cached.
		send (cache, "DELETE", uri);
		waitFor (() -> !received ("DELETED").isEmpty ());

		assertFalse (file.exists ());
		assertEquals (file.getPath (), received ("DELETED").get (0).getStringExtra (P + "extra.TO_PATH"));
		assertFalse (cache.get ().isCached (uri));
		assertEquals (CacheState.READY, cache.get ().getItem (uri).state);
	}

	@Test
	public void cacheFileIsSavedMergedFromOldScreenFileAndLoadedAgain () throws Exception
	{
		// a cache file of a screen's own
		String uri = url ("/track.mp3");
		ServiceController<AudioCacheService> first = service (AudioCacheService.class);
		// Setting a screen's own cache file can start work of its own, so the queue is run before
		// the download is sent.
		first.get ().setCurrentFile ("Audio515840_cache.dat");
		runStarted ();
		send (first, "DOWNLOAD", uri);
		runStarted ();
		// The save after the download goes to the screen's own file, as the FILENAME extra shows.
		assertEquals ("Audio515840_cache.dat", received ("SAVED").get (0).getStringExtra (P + "extra.FILENAME"));
		String path = first.get ().getFilePath (uri);
		first.destroy ();
		// Clearing the map registered for the screen's file drops it from memory, so the next
		// service must read it from disk.
		AudioCacheService.registerCacheMap ("Audio515840_cache.dat", null);

		// the shared file; the screen's own file is taken into it and goes
		AudioCacheService second = service (AudioCacheService.class).get ();
		second.setCurrentFile ("audio_cache.dat");
		// preload names the screen's file to be merged into the shared one; the item is then found
		// cached, and the screen's file is deleted afterwards.
		second.preload ("Audio515840_cache.dat");
		runStarted ();
		assertTrue (second.isCached (uri));
		waitFor (() -> !app.getFileStreamPath ("Audio515840_cache.dat").exists ());
		// SAVE_CACHE is sent directly to onStartCommand so that the shared file is written.
		second.onStartCommand (new Intent (P + "AudioCache.action.SAVE_CACHE"), 0, 1);
		runStarted ();
		assertTrue (app.getFileStreamPath ("audio_cache.dat").exists ());

		// next start: nothing in memory, the shared file is read back
		AudioCacheService.registerCacheMap ("audio_cache.dat", null);
		// With the shared map cleared from memory, a third service has to read the file, and it
		// gets back the same path and the DOWNLOADED state.
		AudioCacheService third = service (AudioCacheService.class).get ();
		third.setCurrentFile ("audio_cache.dat");
		third.preload ("Audio515840_cache.dat");
		runStarted ();
		assertTrue (third.isCached (uri));
		assertEquals (path, third.getFilePath (uri));
		assertEquals (CacheState.DOWNLOADED, third.getItem (uri).state);
	}

	@Test
	public void downloadEndingAfterFileChangeIsRecordedInItsOwnFile () throws Exception
	{
		String uri = url ("/track.mp3");
		ServiceController<AudioCacheService> controller = service (AudioCacheService.class);
		AudioCacheService cache = controller.get ();
		cache.setCurrentFile ("Audio515840_cache.dat");
		runStarted ();
		send (controller, "DOWNLOAD", uri);
		// The downloader's intent is taken off the queue before the switch, so the download runs
		// only after the current file has become the shared one.
		Intent download = shadowOf (app).getNextStartedService ();
		cache.setCurrentFile ("audio_cache.dat");
		runStarted ();

		// Run by hand, the download finishes after the switch; its result goes into the screen's
		// file rather than the map now in use, and it is still broadcast once.
		service (FileDownloader.class).get ().onHandleIntent (download);
		shadowOf (getMainLooper ()).idle ();
		runStarted ();

		assertFalse (cache.containsItem (uri));
		assertTrue (AudioCacheLoader.readMap (app, "Audio515840_cache.dat").isCached (uri));
		assertEquals (1, received ("AudioCache.broadcast.DOWNLOADED").size ());
		assertTrue (shadowOf (cache).isForegroundStopped ());
	}

	@Test
	public void mapBeyondCapacityDropsOldestUnkeptEntryAndItsFile () throws Exception
	{
		List<String> deleted = new ArrayList<> ();
		// Capacity is 2, and the listener records each dropped key followed by its success flag,
		// so b dropped with its file deleted reads btrue.
		AudioCacheMap map = new AudioCacheMap (2, (key, filePath, success) -> deleted.add (key + success));
		new File (map.getDirectoryPath ()).mkdirs ();
		for (String key : new String[] {"a", "b", "c"})
		{
			map.setFileName (key, key + ".mp3");
			assertTrue (new File (map.getFilePath (key)).createNewFile ());
			// a and c are marked cached and b is not; adding c exceeds the capacity, so b, the
			// oldest unmarked entry, is dropped while the older but marked a stays.
			map.setCached (key, !key.equals ("b"));
		}
		assertEquals (Arrays.asList ("btrue"), deleted);
		assertFalse (map.contains ("b"));
		assertFalse (new File (map.getFilePath ("b.mp3")).exists ());
		assertTrue (map.isCached ("a") && map.isCached ("c"));
	}

	@Test
	public void filePresentWithoutOverwriteIsNotFetchedAgain ()
	{
		String uri = url ("/track.mp3");
		ServiceController<AudioCacheService> cache = downloaded (uri);

		// kept: reported as already in the cache, no downloader started
		send (cache, "DOWNLOAD", uri);
		// peek leaves the queue untouched and finds nothing started, so no transfer was attempted.
		assertNull (shadowOf (app).peekNextStartedService ());
		assertEquals (1, received ("ALREADY_IN_CACHE").size ());
		assertEquals (CacheState.READY, cache.get ().getItem (uri).state);
		assertFalse (downloadNotificationShown ());

		// its flag cleared, but the file is there: the downloader reports it without a transfer
		cache.get ().setItemFlag (uri, false);
		// With the flag cleared the request goes to the downloader, which finds the file and
		// reports it as DOWNLOADED while the hit count stays at 1.
		send (cache, "DOWNLOAD", uri);
		runStarted ();
		assertEquals (1, hits.get ());
		assertTrue (cache.get ().isCached (uri));
		assertEquals (2, received ("AudioCache.broadcast.DOWNLOADED").size ());
	}
}
