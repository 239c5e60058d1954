package com.mivorio.dev377547.app795739;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Issue 22: screen Audio515846, run from its launcher entry with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio515846Test {
    static final String STREAM = "http://127.0.0.1:8000/";
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioService> audio;
    ServiceController<Audio515846_PlaylistManager> manager;
    ActivityController<Audio515846> controller;
    Audio515846 activity;
    /** The last word of each action sent to the playlist manager. */
    final List<String> managed = new ArrayList<>();
    Process stub;
    HttpServer server;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // Every asset descriptor stands for its offset, so the shadows know the asset whoever opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The real AudioService answers the screen's bindService.
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    @After
    public void tearDown() {
        // The screen's receivers are registered with the process-wide LocalBroadcastManager.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        DataSource.reset();
        audio.destroy();
        if (stub != null) stub.destroy();
        if (server != null) server.stop(0);
    }

    /** Starts the screen from its launcher entry and runs what it starts until its list shows. */
    void launch() throws InterruptedException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent start = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(Audio515846.class.getName())) {
                start = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        assertNotNull(start);
        controller = Robolectric.buildActivity(Audio515846.class, start).setup();
        activity = controller.get();
        drive(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 2);
    }

    /** Hands each service start to that service, as the system would, until done holds. */
    void drive(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    audio.withIntent(next).startCommand(0, 1);
                } else if (name.equals(SetRingtoneService.class.getName())) {
                    Robolectric.buildService(SetRingtoneService.class, next).create().startCommand(0, 1);
                } else if (name.equals(Audio515846_PlaylistManager.class.getName())) {
                    managed.add(next.getAction().substring(next.getAction().lastIndexOf('.') + 1));
                                if (manager == null) manager = Robolectric.buildService(Audio515846_PlaylistManager.class).create();
                    manager.withIntent(next).startCommand(0, 1);
                }
            }
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the item of its context menu with that title. */
    void contextMenu(int position, int titleId) throws InterruptedException {
        row(position).performLongClick();
        shadowOf(getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(titleId).equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
            }
        }
        drive(() -> true);
    }

    /** Asks for a row's track info, waits for the lookup and returns the info dialog's view. */
    View trackInfo(int position) throws Exception {
        contextMenu(position, R.string.audio_context_menu_track_info);
        if (activity.trackInfoTask != null) activity.trackInfoTask.get(30, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    void closeInfo() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Runs the stand-in stream server on the port of the screen's stream entry. */
    void startStandInServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        for (int i = 0; i < 100; i++) {
            stub = new ProcessBuilder(java, "stubs/ShoutcastServer.java", "8000").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            if (String.valueOf(new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine()).contains("127.0.0.1:8000")) return;
            Thread.sleep(300); // the port is still taken
        }
        throw new AssertionError("port 8000 stays taken");
    }

    @Test
    public void opensWithItsTitleAndTheTracksOfItsArrays() throws Exception {
        launch();
        assertEquals("Playlist 846", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Tone", text(row(0), R.id.row_title));
        assertEquals("A short tone from the assets", text(row(0), R.id.row_description));
        assertEquals("Local stream", text(row(1), R.id.row_title));
        // Nothing expands, so the list is built without the playlist manager.
        assertEquals(List.of(), managed);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        launch();
        View play = activity.findViewById(R.id.play);
        View pause = activity.findViewById(R.id.pause);
        TextView time = activity.findViewById(R.id.time_current);
        row(0).performClick();
        drive(() -> audio.get().isPlaying());
        assertEquals("tone.wav", audio.get().getCurrentItem().uri);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals("1:30", text(activity.getWindow().getDecorView(), R.id.time_total));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(62000));
        int position = ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress();
        assertTrue(position > 61000);
        assertEquals(TimeFormatter.format(position), time.getText().toString());

        pause.performClick();
        drive(() -> audio.get().isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        activity.findViewById(R.id.next).performClick();
        drive(() -> audio.get().isPlaying());
        assertEquals(STREAM, audio.get().getCurrentItem().uri);
        assertEquals(View.VISIBLE, time.getVisibility());
        activity.findViewById(R.id.prev).performClick();
        drive(() -> "tone.wav".equals(audio.get().getCurrentItem().uri));

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        ShadowActivity screen = shadowOf(activity);
        screen.clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
        screen.clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());

        screen.clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        screen.clickMenuItem(R.id.stop);
        drive(() -> audio.get().isStopped());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals("0:00", time.getText().toString());
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatusAndSurvivesRecreation() throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd("tone.wav");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Generator");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2024");
        launch();
        View info = trackInfo(0);
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("Generator", text(info, R.id.artist_text));
        assertEquals("A short tone from the assets", text(info, R.id.description_text));

        controller.recreate();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tests", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        closeInfo();
        drive(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 2);

        startStandInServer();
        info = trackInfo(1);
        String sep = System.getProperty("line.separator");
        assertEquals("Local stream" + sep + sep + "tone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
    }

    @Test
    public void failingStreamLookupShowsTheItemAloneAndIsNotRepeated() throws Exception {
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
            } catch (IOException taken) {
                assertTrue("port 8000 stays taken", i < 100);
                Thread.sleep(300);
            }
        }
        AtomicInteger asked = new AtomicInteger();
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        launch();
        View info = trackInfo(1);
        assertEquals("Local stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(STREAM, activity.lastBadHtml);
        closeInfo();
        assertEquals("Local stream", text(trackInfo(1), R.id.title_text));
        assertEquals(1, asked.get());
    }

    void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionsButNotTheStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch();
        contextMenu(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            drive(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }

        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheCurrentTrackAndARowAsListeningTo() throws Exception {
        launch();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Tone"), share.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(1, R.string.audio_context_menu_share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, "Local stream " + STREAM), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void itsPlaylistManagerLoadsExpandsAndSaves() throws Exception {
        String a = "com.mivorio.dev377547.app795739.Audio515846.PlaylistManager.action.";
        String x = "com.mivorio.dev377547.app795739.PlaylistManager.extra.";
        Intent load = new Intent(a + "LOAD", null, app, Audio515846_PlaylistManager.class)
                .putExtra(x + "FILENAME", "Audio515846_playlist.json");
        app.startService(load);
        drive(() -> Audio515846_PlaylistManager.readStatus(app) == PlaylistStatus.NOT_FOUND);

        // EXPAND of the screen's arrays into the empty list a screen hands over first.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.id = "Audio515846/playlist_6";
        Audio515846_PlaylistManager.setCurrentPlaylist(shell.build());
        app.startService(new Intent(a + "EXPAND", null, app, Audio515846_PlaylistManager.class)
                .putExtra(x + "FILENAME", "Audio515846_playlist.json")
                .putExtra(x + "FILES_RES_ID", R.array.Audio515846_track_files)
                .putExtra(x + "TITLES_RES_ID", R.array.Audio515846_track_titles)
                .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.Audio515846_track_descriptions)
                .putExtra(x + "TRACK_TYPES_RES_ID", R.array.Audio515846_track_types)
                .putExtra(x + "SAVE_AFTER_EXPANDING", true));
        drive(() -> Audio515846_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        Playlist expanded = Audio515846_PlaylistManager.getCurrentPlaylist();

        Audio515846_PlaylistManager.setCurrentPlaylist(null);
        app.startService(load);
        drive(() -> Audio515846_PlaylistManager.getCurrentPlaylist() != null);
        assertEquals(PlaylistStatus.FRESH, Audio515846_PlaylistManager.readStatus(app));
        Playlist loaded = Audio515846_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.size());
        assertEquals("tone.wav", loaded.getItem(0).uri);
        assertEquals(STREAM, loaded.getItem(1).uri);
        assertTrue(loaded.isSamePlaylist(expanded) && loaded.getItem(1).type.isLiveStream());
    }
}
