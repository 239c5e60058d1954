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
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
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
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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

/** Issue 23: screen Audio515854, run from its launcher entry with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio515854Test {
    static final String STREAM = "http://127.0.0.1:8000/";
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioService> audio;
    ActivityController<Audio515854> controller;
    Audio515854 activity;
    Process stub;
    HttpServer server;
    final List<String> managed = new ArrayList<>(); // last word of each action sent to the manager
    final AtomicInteger saves = new AtomicInteger(); // lists the manager has saved

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // An asset's descriptor stands for its offset, so the shadows know the asset whoever opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The real AudioService answers the screen's bind.
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
        IntentFilter saved = new IntentFilter(Audio515854_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saves.incrementAndGet();
            }
        }, saved);
    }

    @After
    public void tearDown() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        DataSource.reset();
        audio.destroy();
        if (stub != null)
            stub.destroy();
        if (server != null)
            server.stop(0);
    }

    /** Starts the screen from its launcher entry and runs what it starts until its list shows. */
    void launch() throws InterruptedException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo entry = app.getPackageManager().queryIntentActivities(main, 0).stream()
                .filter(info -> info.activityInfo.name.equals(Audio515854.class.getName())).findFirst().get();
        controller = Robolectric.buildActivity(Audio515854.class, new Intent(main).setClassName(app, entry.activityInfo.name)).setup();
        activity = controller.get();
        drive(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
    }

    /** Hands each service start to its service, as the system would, until done holds. */
    void drive(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    audio.withIntent(next).startCommand(0, 1);
                } else if (name.equals(Audio515854_PlaylistManager.class.getName())) {
                    managed.add(next.getAction().substring(next.getAction().lastIndexOf('.') + 1));
                    Robolectric.buildService(Audio515854_PlaylistManager.class, next).create().startCommand(0, 1);
                } else if (name.equals(SetRingtoneService.class.getName())) {
                    Robolectric.buildService(SetRingtoneService.class, next).create().startCommand(0, 1);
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

    View view(int id) {
        return activity.findViewById(id);
    }

    RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String rowTitle(int position) {
        return text(list().findViewHolderForAdapterPosition(position).itemView, R.id.row_title);
    }

    /** Long-presses a row and picks the context menu item with that title. */
    void contextMenu(int position, int titleId) throws InterruptedException {
        list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        shadowOf(getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(titleId).equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
            }
        }
        drive(() -> true);
    }

    /** Asks for a row's track info and returns the info dialog's view once the lookup is done. */
    View trackInfo(int position) throws Exception {
        contextMenu(position, R.string.audio_context_menu_track_info);
        if (activity.infoTask != null) {
            activity.infoTask.get(30, TimeUnit.SECONDS);
        }
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** Presses OK on the dialog shown last. */
    static void ok() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    void closeInfo() {
        ok();
        assertFalse(activity.showingTrackInfo);
        // Robolectric prepares a dialog only when it creates it (the framework: on every show).
        activity.removeDialog(2);
    }

    /** Runs the stand-in stream server on port 8000 (other tests may hold it a while). */
    void startStandInServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        for (int i = 0; i < 100; i++, Thread.sleep(300)) {
            stub = new ProcessBuilder(java, "stubs/ShoutcastServer.java", "8000").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            if (String.valueOf(new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine()).contains("127.0.0.1:8000")) {
                return;
            }
        }
        throw new AssertionError("port 8000 stays taken");
    }

    @Test
    public void opensExpandsSavesThenLoadsTheSavedList() throws Exception {
        launch();
        assertEquals("Playlist 854", ((Toolbar) view(R.id.toolbar)).getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Tone", rowTitle(0));
        assertEquals("Local stream", rowTitle(1));
        assertEquals("ding.wav", rowTitle(2));
        drive(() -> saves.get() == 1);
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managed);

        controller.pause().stop().destroy();
        managed.clear();
        launch();
        assertTrue(managed.contains("LOAD"));
        assertFalse(managed.contains("EXPAND"));
        assertEquals("ding.wav", rowTitle(2));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        launch();
        AudioService player = audio.get();
        View play = view(R.id.play);
        View pause = view(R.id.pause);
        TextView time = (TextView) view(R.id.time_current);
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        drive(() -> player.isPlaying());
        assertEquals("tone.wav", player.getCurrentItem().uri);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals("1:30", ((TextView) view(R.id.time_total)).getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(62000));
        int progress = ((SeekBar) view(R.id.seekbar)).getProgress();
        assertTrue(progress > 61000 && progress <= player.getCurrentPosition());
        assertEquals(TimeFormatter.format(progress), time.getText().toString());

        pause.performClick();
        drive(() -> player.isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility()); // the time blinks while paused

        view(R.id.next).performClick();
        drive(() -> player.isPlaying());
        assertEquals(STREAM, player.getCurrentItem().uri);
        assertEquals(View.VISIBLE, time.getVisibility());
        view(R.id.prev).performClick();
        drive(() -> "tone.wav".equals(player.getCurrentItem().uri));

        view(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        view(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        ShadowActivity screen = shadowOf(activity);
        screen.clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        screen.clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        screen.clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        screen.clickMenuItem(R.id.stop);
        drive(() -> player.isStopped());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals("0:00", time.getText().toString());
    }

    @Test
    public void trackInfoShowsTagsStreamStatusAndFailure() throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd("tone.wav");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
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
        drive(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
        // Robolectric does not restore managed dialogs; the framework would show dialog 2 here.
        activity.showDialog(2);
        View restored = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tests", text(restored, R.id.album_text));
        assertEquals("2024", text(restored, R.id.year_text));
        closeInfo();

        startStandInServer();
        info = trackInfo(1);
        String sep = System.getProperty("line.separator");
        assertEquals("Local stream" + sep + sep + "tone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        closeInfo();
        stub.destroy();
        stub.waitFor();

        // No status page: the dialog shows the item alone, and the stream is not asked again.
        for (int i = 0; server == null; i++, Thread.sleep(300)) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
            } catch (IOException taken) {
                assertTrue("port 8000 stays taken", i < 100);
            }
        }
        AtomicInteger asked = new AtomicInteger();
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        info = trackInfo(1);
        assertEquals("Local stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(STREAM, activity.metadataMessage);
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
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            drive(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }

        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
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
    public void refreshExpandsAgainWithTheSpinnerAndComingBackReloads() throws Exception {
        launch();
        drive(() -> saves.get() == 1);
        MenuItem refresh = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        AudioItem before = ((PlaylistAdapter) list().getAdapter()).getItem(0);
        managed.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView()); // the spinner
        drive(() -> ((PlaylistAdapter) list().getAdapter()).getItem(0) != before);
        assertEquals(Arrays.asList("EXPAND"), managed);
        assertNull(refresh.getActionView());
        assertEquals("ding.wav", rowTitle(2));
        drive(() -> saves.get() == 2); // saved after expanding

        controller.pause().stop();
        AudioItem shown = ((PlaylistAdapter) list().getAdapter()).getItem(0);
        drive(() -> saves.get() == 3); // saved on leaving
        controller.restart().resume();
        drive(() -> ((PlaylistAdapter) list().getAdapter()).getItem(0) != shown);
        assertEquals(Arrays.asList("EXPAND", "SAVE", "LOAD"), managed.subList(0, 3));
        assertEquals(3, list().getAdapter().getItemCount());
    }
}
