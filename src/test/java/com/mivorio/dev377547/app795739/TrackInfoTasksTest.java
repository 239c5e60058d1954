/*
 * Tests the track-info tasks and the Shoutcast status-line parser. Each task runs as an AsyncTask
 * with a Recorder as its callback. finish() waits for the worker thread, then idles the main
 * looper so the result is delivered before the assertions read it. Network cases use the
 * Shoutcast-style server under stubs, run as a child process, or an in-process JDK HttpServer, and
 * both are stopped after each test. Tag cases preload ShadowMediaMetadataRetriever with metadata
 * keyed by data source. The parse cases fix how ShoutcastInfo.parse handles missing fields,
 * non-numeric counts and commas inside the title.
 */
package com.mivorio.dev377547.app795739;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Stream status from the stand-in server, file tags, cancel, and the status-line rules. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Child JVM running the Shoutcast-style server; destroyed in stop() after each test so its
     * port is released.
     */
    private Process stub;
    private HttpServer server;

    /** Records what a task calls back. */
    static class Recorder implements HttpMetadataTask.Callback, InfoCallback {
        /**
         * Set by both result callbacks but not by onError, so a test can tell that a result
         * arrived, even a null one, separately from an error report.
         */
        boolean called;
        ShoutcastInfo info;
        TrackInfo track;
        String errorUrl;
        int errorCode;

        @Override public void onInfoReceived(ShoutcastInfo info) { called = true; this.info = info; }
        @Override public void onError(String url, int code) { errorUrl = url; errorCode = code; }
        @Override public void onTrackInfo(TrackInfo info) { called = true; track = info; }
    }

    @After
    public void stop() {
        if (stub != null) stub.destroy();
        if (server != null) server.stop(0);
    }

    /** Waits for the worker thread, then lets the main thread deliver the result. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        try {
            // A task still running after 30 seconds raises TimeoutException and fails the test. An
            // exception thrown by the task surfaces as ExecutionException, while cancellation is
            // swallowed below.
            task.get(30, TimeUnit.SECONDS);
        } catch (CancellationException e) {
            // a cancelled task has no result
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Starts stubs/ShoutcastServer.java on a free port and returns the port. */
    private int startStub(String audioFile) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Port argument "0" makes the server bind any free port. The script runs as a single-file
        // source program from a path relative to the working directory, so the tests must run from
        // the project root; its stderr is passed through to the test output.
        stub = new ProcessBuilder(java, "stubs/ShoutcastServer.java", "0", audioFile)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        // The first stdout line is the "listening on" line. String.valueOf turns a null line,
        // meaning the process ended before printing, into "null", so the assertion fails with a
        // message instead of a NullPointerException.
        Matcher m = Pattern.compile("127\\.0\\.0\\.1:(\\d+)/").matcher(String.valueOf(line));
        assertTrue("stand-in server said: " + line, m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void streamStatusFromStandInServerReachesCallback() throws Exception {
        int port = startStub("src/main/assets/tone.wav");
        try (Socket listener = new Socket("127.0.0.1", port)) {
            listener.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
            // The server counts a listener before writing the response head, so once this first
            // byte arrives the status page reports exactly one listener.
            listener.getInputStream().read(); // counted before the server answers

            Recorder callback = new Recorder();
            finish(new HttpMetadataTask(callback).execute("http://127.0.0.1:" + port + "/"));

            ShoutcastInfo info = callback.info;
            assertEquals("tone", info.getSongTitle());
            assertEquals(1, info.online);
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(1, info.peakListeners);
            assertEquals(32, info.maxListeners);
            // The WAV header gives a byte rate of 8000 bytes per second, and 8000 × 8 / 1000 = 64
            // kbit/s.
            assertEquals(64, info.bitrate); // 8 kHz 8-bit mono WAV
            assertNull(callback.errorUrl);
        }
    }

    @Test
    public void garbageOrMissingStatusPageReportsUrlWithCodeThenNull() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The page lacks a comma-separated status line. Fetching it succeeds, so the expected code
        // -1 stands for an unparsable page rather than a failed request.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>Welcome to my radio!</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The server has only /7.html and the stream path is "/;stream.mp3". The -1 here and the
        // -3 after the page is removed show the task reads /7.html from the stream's host and
        // port.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";

        Recorder garbage = new Recorder();
        finish(new HttpMetadataTask(garbage).execute(url));
        assertEquals(url, garbage.errorUrl);
        assertEquals(-1, garbage.errorCode);
        // called is true while info stays null, so after onError the task also delivers a null
        // result.
        assertTrue(garbage.called);
        assertNull(garbage.info);

        server.removeContext("/7.html"); // the status page answers 404
        Recorder missing = new Recorder();
        finish(new HttpMetadataTask(missing).execute(url));
        assertEquals(url, missing.errorUrl);
        assertEquals(-3, missing.errorCode);
        assertTrue(missing.called);
        assertNull(missing.info);
    }

    @Test
    public void tagsOfAnAssetReachInfoCallback() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("tone.wav");
        // The shadow finds metadata by data source, so these tags come back only if the task sets
        // its source from this descriptor with the same offset and length.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Generator");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");

        Recorder callback = new Recorder();
        finish(new AssetInfoTask(callback).execute(afd));

        assertEquals("Tone", callback.track.title);
        assertEquals("Generator", callback.track.artist);
        assertEquals("Tests", callback.track.album);
        assertEquals("2024", callback.track.year);
    }

    @Test
    public void tagsOfARemoteFileAndNoTagsGivesNull() throws Exception {
        // The shadow answers from registered metadata, so no server listens on this port. Only the
        // artist is registered, so every other tag comes back null.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8000/song.mp3", METADATA_KEY_ARTIST, "Band");

        Recorder remote = new Recorder();
        finish(new StreamInfoTask(remote).execute("http://127.0.0.1:8000/song.mp3"));
        assertEquals("Band", remote.track.artist);
        assertNull(remote.track.title);

        Recorder untagged = new Recorder();
        // Nothing is registered for this path: the task still calls back (called is true), but
        // with a null TrackInfo.
        finish(new StreamInfoTask(untagged).execute("/sdcard/Music/untagged.wav"));
        assertTrue(untagged.called);
        assertNull(untagged.track);
    }

    @Test
    public void cancelledTaskCallsBackNothing() throws Exception {
        int closedPort;
        // The port has just been released, so the request most likely finds nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Recorder callback = new Recorder();
        HttpMetadataTask task = new HttpMetadataTask(callback);
        task.execute("http://127.0.0.1:" + closedPort + "/");
        // Cancelled right after execute, so whether the worker has started or not, no callback at
        // all is expected, not even onError.
        task.cancel(true);
        finish(task);

        assertFalse(callback.called);
        assertNull(callback.errorUrl);
    }

    @Test
    public void statusLineWithMissingFieldsKeepsZerosAndEmptyTitle() {
        // Only three fields, which fill current listeners, status and peak in order; bitrate stays
        // 0 and the title is empty rather than null.
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><body>3,1,7</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(7, info.peakListeners);
        assertEquals(0, info.bitrate);
        assertEquals("", info.getSongTitle());
    }

    @Test
    public void nonNumericCountMeansNoStatusLine() {
        // One non-numeric count rejects the whole line, giving null rather than a partly filled
        // result.
        assertNull(ShoutcastInfo.parse("<HTML><body>3,1,many,32,2,128,Song</body></html>"));
    }

    @Test
    public void offlineServerAndTitleWithCommas() {
        // The title is everything after the sixth comma, its own commas included.
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><body>0,0,4,32,0,128,Band, The - Song, Part 2</body></html>");
        assertEquals(0, info.online);
        assertEquals(4, info.peakListeners);
        assertEquals("Band, The - Song, Part 2", info.getSongTitle());
    }
}
