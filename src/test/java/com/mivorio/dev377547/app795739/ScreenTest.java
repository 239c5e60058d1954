/*
 * Base for screen tests, parameterised by the activity, its playlist manager service and the track
 * length the media player reports. setUpScreen gives every media source that length and answers
 * the screen's bindService with a real AudioService. launch starts the screen from its launcher
 * entry, and drive then loops over the service starts Robolectric recorded: each goes to the one
 * AudioService, a new SetRingtoneService, or a single manager instance, and the main looper is
 * idled, until a condition holds and the manager has stopped itself for every start. Helpers reach
 * rows, context menus, toolbar items and dialogs as a user would. startStub and serveNotFound hold
 * port 8000 of STREAM, and tearDownScreen releases everything for the next test.
 */
package com.mivorio.dev377547.app795739;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the screen tests share: a screen started from its launcher entry, with the real AudioService,
 * SetRingtoneService and its own playlist manager answering what it starts, and its rows, menus and
 * dialogs reached as a user would.
 */
abstract class ScreenTest<A extends Activity> {
    /**
     * Its port, 8000, is the one startStub and serveNotFound bind.
     */
    static final String STREAM = "http://127.0.0.1:8000/";
    final Application app = RuntimeEnvironment.getApplication();
    final Class<A> screen;
    final Class<? extends IntentService> managerClass;
    /** The length the media player gives every track, in milliseconds. */
    final int length;
    /**
     * A single instance for the whole test, so bound calls and started commands reach the same
     * service state.
     */
    ServiceController<AudioService> audio;
    /**
     * Created lazily at the first start drive routes to it, so it stays null if the screen never
     * starts its manager.
     */
    ServiceController<? extends IntentService> manager;
    /** The start id of the last intent handed to the playlist manager. */
    int managerStarts;
    ActivityController<A> controller;
    A activity;
    /** The last word of each action the screen sent its playlist manager. */
    final List<String> managed = new ArrayList<>();
    Process stub;
    HttpServer server;

    ScreenTest(Class<A> screen, Class<? extends IntentService> managerClass, int length) {
        this.screen = screen;
        this.managerClass = managerClass;
        this.length = length;
    }

    @Before
    public void setUpScreen() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(length, 0));
        // Every descriptor of an asset stands for its offset, so the shadows know the asset whoever opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The real AudioService answers the screen's bindService.
        audio = Robolectric.buildService(AudioService.class).create();
        // Maps AudioService's component to the real binder, so the screen's bindService connects
        // to this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    @After
    public void tearDownScreen() {
        // The screen's receivers are registered with the process-wide LocalBroadcastManager.
        if (controller != null && !controller.get().isDestroyed()) {
            // Skipped when the screen is already destroyed; otherwise the full pause, stop,
            // destroy sequence runs.
            controller.pause().stop().destroy();
        }
        if (manager != null) {
            manager.destroy();
        }
        audio.destroy();
        DataSource.reset();
        if (stub != null) {
            stub.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the screen from its launcher entry and runs what it starts until its list shows. */
    void launch() throws InterruptedException {
        launch(new Intent());
    }

    /** The same, with the extras of the given intent on the launch intent. */
    void launch(Intent extras) throws InterruptedException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent start = null;
        // Searches the package's launcher activities for this screen; assertNotNull below fails if
        // the screen is not a launcher entry.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                start = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name).putExtras(extras);
            }
        }
        assertNotNull(start);
        // setup() runs create, start, resume and makes the activity visible, as a normal launch
        // does.
        controller = Robolectric.buildActivity(screen, start).setup();
        activity = controller.get();
        // drive keeps routing service starts until the adapter reports at least one row.
        drive(this::listShows);
    }

    /** Recreates the screen, as a rotation does, and waits for its list. */
    void recreate() throws InterruptedException {
        // The controller survives the recreation but holds a new activity instance, hence the
        // reassignment.
        controller.recreate();
        activity = controller.get();
        drive(this::listShows);
    }

    boolean listShows() {
        // A missing adapter and an empty one both count as not shown.
        return list().getAdapter() != null && list().getAdapter().getItemCount() > 0;
    }

    /**
     * Hands each service start to that service, one instance each as the system would, until done holds
     * and the playlist manager's worker has handled every intent it was given.
     */
    void drive(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, before the final assert fails with
        // "timed out".
        for (int i = 0; i < 1000; i++) {
            // Drains every queued start, because handling one start can queue more before the
            // looper is idled.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    audio.withIntent(next).startCommand(0, 1);
                } else if (name.equals(SetRingtoneService.class.getName())) {
                    // A new SetRingtoneService for each start.
                    Robolectric.buildService(SetRingtoneService.class, next).create().startCommand(0, 1);
                } else if (name.equals(managerClass.getName())) {
                    // Keeps only the word after the last dot, e.g. an action ending in
                    // ".action.LOAD" is recorded as "LOAD".
                    managed.add(next.getAction().substring(next.getAction().lastIndexOf('.') + 1));
                    if (manager == null) {
                        manager = Robolectric.buildService(managerClass).create();
                    }
                    // Start ids count 1, 2, 3 and so on, so managerIdle can compare the last
                    // stopSelf id with managerStarts.
                    manager.withIntent(next).startCommand(0, ++managerStarts);
                }
            }
            shadowOf(getMainLooper()).idle();
            // done is checked only after idling, so it sees the effects of the starts just handed
            // over.
            if (done.getAsBoolean() && managerIdle()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean() && managerIdle());
    }

    /** An IntentService stops itself with the id of each intent it has handled. */
    boolean managerIdle() {
        // The ids match only after the last intent handed over has been handled; no manager at all
        // counts as idle.
        return manager == null || shadowOf(manager.get()).getStopSelfId() == managerStarts;
    }

    RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    PlaylistAdapter adapter() {
        return (PlaylistAdapter) list().getAdapter();
    }

    View row(int position) {
        // The row must currently be laid out; for any other position
        // findViewHolderForAdapterPosition has no holder to give.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the item of its context menu with that title. */
    void contextMenu(int position, int titleId) throws InterruptedException {
        row(position).performLongClick();
        shadowOf(getMainLooper()).idle();
        // The long press is expected to show the context menu as an AlertDialog list; items are
        // matched by their title string.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (app.getString(titleId).equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
            }
        }
        // With done always true, one round routes what the choice started and waits until the
        // manager is idle.
        drive(() -> true);
    }

    /** Picks an item of the toolbar's options menu. */
    void menuItem(int id) throws InterruptedException {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        drive(() -> true);
    }

    /** Asks for a row's track info and returns the info dialog's view once it shows. */
    View trackInfo(int position) throws InterruptedException {
        contextMenu(position, R.string.audio_context_menu_track_info);
        return trackInfo();
    }

    /** Waits for the track info dialog (2) and returns its view. */
    View trackInfo() throws InterruptedException {
        // Waiting for title_text tells the info dialog apart from the context-menu dialog shown
        // just before.
        drive(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Presses the positive button of the dialog shown last. */
    void ok() {
        // button1 is the AlertDialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the stand-in stream server on the port of the screen's stream entry, once no other test holds it. */
    void startStub() throws Exception {
        // The running JVM's java launcher runs the single-file source, from a path relative to the
        // working directory.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        for (int i = 0; i < 400; i++) {
            stub = new ProcessBuilder(java, "stubs/ShoutcastServer.java", "8000").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // String.valueOf turns a null first line, when the process ended with no output, into
            // "null", so a failed bind just retries: 400 tries at 300 ms, about two minutes.
            if (String.valueOf(new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine()).contains("127.0.0.1:8000")) {
                return;
            }
            Thread.sleep(300); // the port is still taken
        }
        throw new AssertionError("port 8000 stays taken");
    }

    /** Runs a server without a status page on the stream's port instead; returns how often it was asked. */
    AtomicInteger serveNotFound() throws InterruptedException {
        if (stub != null) {
            stub.destroy();
            // Waiting for the process to exit releases port 8000 before the bind below.
            stub.waitFor();
        }
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
            } catch (IOException taken) {
                // After 400 failed binds, 300 ms apart, the port is given up on.
                assertTrue("port 8000 stays taken", i < 400);
                Thread.sleep(300);
            }
        }
        AtomicInteger asked = new AtomicInteger();
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // 404 with a response length of -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        return asked;
    }

    /** Whether the user lets the app change system settings. */
    void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package to the given mode.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** OK on the screen's reason for changing system settings; the user allows it on the system screen that opens. */
    void allowWriteSettings() {
        ok();
        // The screen is expected to have opened the system settings screen for a result; that
        // result is then fed back as RESULT_OK once the op is allowed.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    }

    /** The user grants the storage permission that the screen asked for last. */
    void grantStorage() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Grants the permission in the shadow first, then delivers the result directly as the
        // system would after the user's choice.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    }
}
