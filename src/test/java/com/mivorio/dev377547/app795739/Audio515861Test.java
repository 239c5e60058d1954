package com.mivorio.dev377547.app795739;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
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

/** Issue 24: screen Audio515861 (an expandable list), run from its launcher entry with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio515861Test {
    static final String STREAM = "http://127.0.0.1:8000/";
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioService> audio;
    ServiceController<Audio515861_PlaylistManager> manager;
    ActivityController<Audio515861> controller;
    Audio515861 activity;
    /** The last word of each action the screen sent its playlist manager. */
    final List<String> managed = new ArrayList<>();
    Process stub;
    HttpServer server;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // An asset's descriptors stand for its offset, whoever opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The real AudioService answers the screen's bindService.
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    @After
    public void tearDown() {
        // The screen's receivers are registered with the process-wide LocalBroadcastManager.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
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
            if (info.activityInfo.name.equals(Audio515861.class.getName())) {
                start = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        assertNotNull(start);
        controller = Robolectric.buildActivity(Audio515861.class, start).setup();
        activity = controller.get();
        drive(() -> adapter() != null && adapter().getItemCount() > 0);
    }

    /** Hands each service start to its one service instance until done holds. */
    void drive(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    audio.withIntent(next).startCommand(0, 1);
                } else if (name.equals(SetRingtoneService.class.getName())) {
                    Robolectric.buildService(SetRingtoneService.class, next).create().startCommand(0, 1);
                } else if (name.equals(Audio515861_PlaylistManager.class.getName())) {
                    managed.add(next.getAction().substring(next.getAction().lastIndexOf('.') + 1));
                    if (manager == null) {
                        manager = Robolectric.buildService(Audio515861_PlaylistManager.class).create();
                    }
                    manager.withIntent(next).startCommand(0, 1);
                }
            }
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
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
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.get(30, TimeUnit.SECONDS);
        }
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** Presses the positive button of the dialog on top. */
    void ok() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Recreates the screen (Robolectric restores no dialog) and waits for its list. */
    void recreate() throws InterruptedException {
        controller.recreate();
        activity = controller.get();
        drive(() -> adapter() != null && adapter().getItemCount() > 0);
    }

    /** Runs the stand-in stream server on port 8000 once no other test holds it. */
    void startStandInServer() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        for (int i = 0; i < 400; i++) {
            stub = new ProcessBuilder(java, "stubs/ShoutcastServer.java", "8000").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            if (String.valueOf(new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine()).contains("127.0.0.1:8000")) {
                return;
            }
            Thread.sleep(300); // the port is still taken
        }
        throw new AssertionError("port 8000 stays taken");
    }

    @Test
    public void opensExpandsAndSavesThenLoadsTheSavedList() throws Exception {
        File saved = new File(app.getFilesDir(), "Audio515861_playlist.json");
        launch();
        assertEquals("Playlist 861", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(List.of("LOAD", "EXPAND"), managed);
        assertEquals(3, adapter().getItemCount());
        assertEquals("Tone", text(row(0), R.id.row_title));
        assertEquals("tone.wav", text(row(2), R.id.row_title));
        assertEquals("A sound from the tones folder", text(row(2), R.id.row_description));
        drive(saved::exists);

        controller.pause().stop().destroy();
        managed.clear();
        launch();
        assertTrue(managed.contains("LOAD"));
        assertFalse(managed.contains("EXPAND"));
        assertEquals("audio515861/tone.wav", adapter().getItem(2).uri);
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
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() > 61000);
        assertTrue(time.getText().toString().matches("1:0[12]"));

        pause.performClick();
        drive(() -> audio.get().isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility()); // the time blinks while paused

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
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        screen.clickMenuItem(R.id.stop);
        drive(() -> audio.get().isStopped());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals("0:00", time.getText().toString());
    }

    @Test
    public void trackInfoShowsTagsStreamStatusAndFailure() throws Exception {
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

        recreate();
        assertTrue(activity.showingTrackInfo);
        activity.showDialog(2); // what the platform does to the shown dialog
        info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tests", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        ok();

        recreate();
        startStandInServer();
        info = trackInfo(1);
        String sep = System.getProperty("line.separator");
        assertEquals("Local stream" + sep + sep + "tone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online"));
        ok();
        stub.destroy();
        stub.waitFor();

        // A server without a status page: the dialog shows the item alone, and the stream is not
        // asked again.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
            } catch (IOException taken) {
                assertTrue("port 8000 stays taken", i < 400);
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
        recreate();
        info = trackInfo(1);
        assertEquals("Local stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(STREAM, activity.lastFailedUrl);
        ok();
        trackInfo(1);
        assertEquals("Local stream", activity.trackInfoTitle);
        assertEquals(1, asked.get());
    }

    /** Whether the user lets the app change system settings. */
    void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionsButNotTheStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch();
        contextMenu(0, R.string.audio_context_menu_ringtone);
        ok();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            drive(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }

        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheCurrentTrackAndARowAsListeningTo() throws Exception {
        launch();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone", share.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(1, R.string.audio_context_menu_share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Local stream " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerAndComingBackReloads() throws Exception {
        launch();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        AudioItem before = adapter().getItem(2);
        managed.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView()); // the spinner
        drive(() -> adapter().getItem(2) != before);
        assertEquals(List.of("EXPAND"), managed);
        assertNull(refresh.getActionView());
        assertEquals("tone.wav", text(row(2), R.id.row_title));

        drive(() -> Audio515861_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        controller.pause().stop();
        AudioItem shown = adapter().getItem(2);
        controller.restart().resume();
        drive(() -> adapter().getItem(2) != shown);
        assertEquals(List.of("EXPAND", "SAVE", "LOAD"), managed.subList(0, 3));
    }
}
