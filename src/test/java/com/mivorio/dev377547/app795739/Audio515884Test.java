package com.mivorio.dev377547.app795739;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Issue 25: screen Audio515884, run from its launcher entry with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio515884Test {
    static final String STREAM = "http://127.0.0.1:8000/";
    static final String PM = "com.mivorio.dev377547.app795739.Audio515884.PlaylistManager.";
    static final String EXTRA = "com.mivorio.dev377547.app795739.PlaylistManager.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioService> audio;
    ActivityController<Audio515884> controller;
    Audio515884 activity;
    Process stub;
    HttpServer server;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The real AudioService answers the screen's bindService.
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    @After
    public void tearDown() {
        // Stopping the screen drops its receivers from the process-wide LocalBroadcastManager.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        audio.destroy();
        DataSource.reset();
        if (stub != null) stub.destroy();
        if (server != null) server.stop(0);
    }

    /** Starts the screen from its launcher entry. */
    void launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent start = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(Audio515884.class.getName())) {
                start = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        assertNotNull(start);
        controller = Robolectric.buildActivity(Audio515884.class, start).setup();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
    }

    /** Hands each service start to its service, until done holds. */
    void drive(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    audio.withIntent(next).startCommand(0, 1);
                } else if (name.equals(SetRingtoneService.class.getName())) {
                    Robolectric.buildService(SetRingtoneService.class, next).create().startCommand(0, 1);
                } else if (name.equals(Audio515884_PlaylistManager.class.getName())) {
                    Robolectric.buildService(Audio515884_PlaylistManager.class, next).create().startCommand(0, 1);
                }
            }
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    void contextItem(int position, int title) {
        row(position).performLongClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(app.getString(title))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    void menuItem(int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(id, 0);
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for the track info dialog (2) and returns its content. */
    View trackInfo() throws InterruptedException {
        drive(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Runs the stand-in stream server on the port the screen's stream entry names. */
    void startStub() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        for (int i = 0; i < 60 && stub == null; i++) {
            Process p = new ProcessBuilder(java, "stubs/ShoutcastServer.java", "8000", "src/main/assets/tone.wav").start();
            String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            if (line != null && line.contains("127.0.0.1:8000/")) {
                stub = p;
            } else {
                Thread.sleep(1000); // the port is busy for now
            }
        }
        assertNotNull(stub);
    }

    @Test
    public void opensWithTitleAndTracksOfItsArrays() {
        launch();
        assertEquals("Playlist 884", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone", text(row(0), R.id.row_title));
        assertEquals("Local stream", text(row(1), R.id.row_title));
        assertEquals("The stand-in stream server on this machine", text(row(1), R.id.row_description));
    }

    @Test
    public void playsThroughAudioServiceWithControlsAndModes() throws Exception {
        launch();
        AudioService service = audio.get();
        row(0).performClick();
        drive(service::isPlaying);
        View play = activity.findViewById(R.id.play), pause = activity.findViewById(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals("Tone", text(R.id.track_title));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", ((TextView) time).getText().toString());
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);

        pause.performClick();
        drive(service::isPaused);
        assertEquals(View.VISIBLE, play.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        activity.findViewById(R.id.next).performClick();
        drive(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1);
        activity.findViewById(R.id.prev).performClick();
        drive(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 0);

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);

        menuItem(R.id.stop);
        drive(service::isStopped);
        assertEquals(View.VISIBLE, play.getVisibility());
        menuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAssetAndStreamSurvivesRecreationAndFailedLookup() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tone = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ARTIST, "Generator");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_YEAR, "2024");
        launch();
        contextItem(0, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("Generator", text(info, R.id.artist_text));
        assertEquals("Tests", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        controller.recreate();
        activity = controller.get();
        info = trackInfo();
        assertEquals("Generator", text(info, R.id.artist_text));
        assertEquals("A short tone from the assets", text(info, R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        startStub();
        contextItem(1, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertEquals("Local stream\n\ntone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a shown dialog only when it creates it: a new screen makes it anew.
        controller.recreate();
        activity = controller.get();

        // Failure path: the server now answers 404, the dialog shows the title only.
        stub.destroy();
        stub.waitFor();
        stub = null;
        AtomicInteger requests = new AtomicInteger();
        for (int i = 0; i < 60 && server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
            } catch (java.net.BindException e) {
                Thread.sleep(1000); // the port is busy for now
            }
        }
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        contextItem(1, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertEquals("Local stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(1, requests.get());
        ShadowDialog.getLatestDialog().dismiss();
        // The failed URL is remembered: the next lookup shows the title at once.
        contextItem(1, R.string.audio_context_menu_track_info);
        assertEquals("Local stream", text(trackInfo(), R.id.title_text));
        assertEquals(1, requests.get());
    }

    @Test
    public void setsSoundsThroughThePermissionPathAndRefusesLiveStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        int uid = android.os.Process.myUid();
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();
        contextItem(0, R.string.audio_context_menu_ringtone);
        // Without leave to change settings the screen asks, then opens the system screen for it.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), text(ask.getWindow().getDecorView(), android.R.id.message));
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        // Then storage permission is asked for.
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        drive(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        contextItem(0, R.string.audio_context_menu_notification_sound);
        drive(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        drive(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        contextItem(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesListeningToTextFromMenuAndContextMenu() throws Exception {
        launch();
        row(1).performClick();
        drive(audio.get()::hasCurrentTrack);
        menuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, "Local stream") + " " + STREAM, sent.getStringExtra(Intent.EXTRA_TEXT));
        contextItem(0, R.string.audio_context_menu_share);
        assertEquals(app.getString(R.string.listening_to, "Tone"), shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void itsPlaylistManagerLoadsExpandsSavesAndLoads() throws Exception {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        Intent load = Audio515884_PlaylistManager.createLoadIntent(app, "Audio515884_playlist.json");
        Intent expand = new Intent(PM + "action.EXPAND", null, app, Audio515884_PlaylistManager.class);
        app.startService(load);
        drive(() -> got.size() == 1);
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", got.get(0).getAction());
        assertEquals("NOT_FOUND", got.get(0).getStringExtra(EXTRA + "STATUS"));

        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.id = "Audio515884/playlist_14";
        Audio515884_PlaylistManager.setCurrentPlaylist(shell.build());
        app.startService(expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio515884_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio515884_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio515884_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio515884_track_types));
        drive(() -> got.size() == 2);
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", got.get(1).getAction());
        Playlist expanded = Audio515884_PlaylistManager.getCurrentPlaylist();
        app.startService(new Intent(load).setAction(PM + "action.SAVE"));
        drive(() -> got.size() == 3);
        assertEquals(PM + "broadcast.PLAYLIST_SAVED", got.get(2).getAction());

        Audio515884_PlaylistManager.setCurrentPlaylist(null);
        app.startService(load);
        drive(() -> got.size() == 4);
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", got.get(3).getAction());
        Playlist loaded = Audio515884_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.size());
        assertEquals("tone.wav", loaded.getItem(0).uri);
        assertEquals(STREAM, loaded.getItem(1).uri);
        assertTrue(loaded.isSamePlaylist(expanded));
    }
}
