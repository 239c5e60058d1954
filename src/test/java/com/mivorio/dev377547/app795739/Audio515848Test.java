package com.mivorio.dev377547.app795739;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Issue 10: screen Audio515848, run from its launcher entry with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio515848Test {
	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<AudioService> audio;
	ActivityController<Audio515848> controller;
	Audio515848 activity;
	/** The last word of each action the screen sent its playlist manager. */
	final List<String> managed = new ArrayList<>();

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// The real AudioService answers the screen's bindService.
		audio = Robolectric.buildService(AudioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
	}

	@After
	public void tearDown() {
		// the screen's receivers go, so a later test's broadcasts do not reach it
		if (activity != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		audio.destroy();
	}

	/** Starts the screen from its launcher entry and runs what it starts until its list shows. */
	void launch() throws InterruptedException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		Intent start = null;
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			start = info.activityInfo.name.equals(Audio515848.class.getName()) ? new Intent(main).setClassName(app, info.activityInfo.name) : start;
		}
		controller = Robolectric.buildActivity(Audio515848.class, start).setup();
		activity = controller.get();
		drive(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
	}

	/** Hands each service start of the screen to that service, until done holds. */
	void drive(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
				String name = next.getComponent().getClassName();
				if (name.equals(AudioService.class.getName())) {
					audio.withIntent(next).startCommand(0, 1);
				} else if (name.equals(Audio515848_PlaylistManager.class.getName())) {
					managed.add(next.getAction().substring(next.getAction().lastIndexOf('.') + 1));
					handle(Robolectric.buildService(Audio515848_PlaylistManager.class, next));
				} else if (name.equals(SetRingtoneService.class.getName())) {
					handle(Robolectric.buildService(SetRingtoneService.class, next));
				}
			}
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** One intent at a time, as an IntentService's single worker takes them. */
	static void handle(ServiceController<? extends IntentService> service) throws InterruptedException {
		service.create().startCommand(0, 1);
		for (int i = 0; i < 1000 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			Thread.sleep(5);
		}
	}

	RecyclerView list() {
		return activity.findViewById(R.id.recycler);
	}

	View row(int position) {
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	AudioItem shownItem(int position) {
		return ((PlaylistAdapter) list().getAdapter()).getItem(position);
	}

	@Test
	public void opensExpandsSavesThenLoadsSavedList() throws Exception {
		File saved = new File(app.getFilesDir(), "Audio515848_playlist.json");
		launch();
		assertEquals("Playlist 848", ((Toolbar) view(R.id.toolbar)).getTitle().toString());
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Tone", rowTitle(0));
		assertEquals("Local stream", rowTitle(1));
		assertEquals("chime.wav", rowTitle(2));
		drive(saved::exists);
		assertEquals(Arrays.asList("LOAD", "EXPAND"), managed);

		controller.pause().stop().destroy();
		managed.clear();
		launch();
		assertEquals(Arrays.asList("SAVE", "LOAD"), managed.subList(0, 2)); // the saved list, not expanded
		assertEquals(-1, managed.indexOf("EXPAND"));
		assertEquals("chime.wav", rowTitle(2));
	}

	@Test
	public void playsTappedRowWithControlsThatFollowTheService() throws Exception {
		launch();
		AudioService service = audio.get();
		row(0).performClick();
		drive(service::isPlaying);
		assertEquals("Tone", service.getCurrentItem().title);
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals("0:05", text(R.id.time_total));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertTrue(((SeekBar) view(R.id.seekbar)).getProgress() >= 2000);
		assertEquals("0:02", text(R.id.time_current));

		view(R.id.pause).performClick();
		drive(service::isPaused);
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		int shown = view(R.id.time_current).getVisibility();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shown != view(R.id.time_current).getVisibility()); // the time blinks while paused

		view(R.id.next).performClick();
		drive(() -> "Local stream".equals(service.getCurrentItem().title) && service.isPlaying());
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
		view(R.id.prev).performClick();
		drive(() -> "Tone".equals(service.getCurrentItem().title) && service.isPlaying());

		shadowOf(activity).clickMenuItem(R.id.stop);
		drive(service::isStopped);
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), toast());
	}

	@Test
	public void shuffleAndRepeatIndicatorsAndSubmenusSetTheModes() throws Exception {
		launch();
		AudioService service = audio.get();
		view(R.id.indicator_shuffle).performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		view(R.id.indicator_repeat).performClick();
		view(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeating_all_songs), toast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
	}

	/** Picks a row's context-menu entry of the group, as the window does on a long press. */
	void contextMenu(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				activity.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no entry of group " + group);
	}

	/** Shows the track info of a row (context-menu group 6) and waits for dialog 2. */
	Dialog trackInfo(int position) throws InterruptedException {
		shadowOf(getMainLooper()).idle();
		contextMenu(position, 6);
		drive(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Starts the stand-in stream server on the port the screen's live stream names. */
	static Process startStub() throws Exception {
		for (int i = 0; i < 120; i++) {
			Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShoutcastServer.java", "8000").start();
			if (String.valueOf(new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine()).contains("listening")) {
				return stub;
			}
			Thread.sleep(1000); // the port is in use for now
		}
		throw new AssertionError("port 8000 stayed busy");
	}

	@Test
	public void trackInfoOfStreamShowsServerStatusAndSurvivesRecreation() throws Exception {
		launch();
		Process stub = startStub();
		Dialog dialog;
		try {
			dialog = trackInfo(1);
		} finally {
			stub.destroy();
		}
		String sep = System.getProperty("line.separator");
		assertEquals("Local stream" + sep + sep + "tone", text(dialog, R.id.title_text));
		String status = text(dialog, R.id.shoutcast_text);
		assertTrue(status.startsWith(app.getString(R.string.metadata_status_online) + sep));
		assertTrue(status.endsWith(app.getString(R.string.metadata_bitrate, 64)));

		controller.recreate();
		activity = controller.get();
		drive(() -> list().getAdapter() != null);
		// Robolectric does not restore managed dialogs; the framework would show dialog 2 again here.
		activity.showDialog(2);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("Local stream" + sep + sep + "tone", text(dialog, R.id.title_text));
		assertEquals(status, text(dialog, R.id.shoutcast_text));
		assertEquals("The stand-in stream server on this machine.", text(dialog, R.id.description_text));
	}

	@Test
	public void trackInfoOfAssetShowsItsTags() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset"); // every asset gets these tags
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		launch();
		Dialog dialog = trackInfo(0);
		assertEquals("Tone", text(dialog, R.id.title_text));
		assertEquals("Generator", text(dialog, R.id.artist_text));
		assertEquals("2024", text(dialog, R.id.year_text));
		assertNull(text(dialog, R.id.album_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		assertEquals("A short test tone.", text(dialog, R.id.description_text));
	}

	@Test
	public void failedStreamLookupShowsTitleOnlyAndIsNotAskedAgain() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		HttpServer server = null;
		for (int i = 0; server == null && i < 120; i++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
			} catch (BindException e) {
				Thread.sleep(1000); // the port is in use for now
			}
		}
		server.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			launch();
			Dialog dialog = trackInfo(1);
			assertEquals("Local stream", text(dialog, R.id.title_text));
			assertNull(text(dialog, R.id.shoutcast_text));
			dialog.cancel();
			assertEquals(1, asked.get());

			trackInfo(1);
			assertEquals(1, asked.get()); // the bad address is remembered
		} finally {
			server.stop(0);
		}
	}

	void writeSettings(int mode) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void ringtoneThroughBothPermissionsThenSoundsAndLiveStreamRefused() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		launch();
		contextMenu(0, 1);
		AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED); // the user allows it
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		drive(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

		contextMenu(2, 2);
		drive(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
		contextMenu(1, 3);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), toast());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void sharesCurrentTrackFromMenuAndAnyRowFromContextMenu() throws Exception {
		launch();
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(app.getString(R.string.listening_to, "Tone"), share.getStringExtra(Intent.EXTRA_TEXT));

		contextMenu(1, 4);
		share = shadowOf(activity).getNextStartedActivity();
		assertEquals(app.getString(R.string.listening_to, "Local stream http://127.0.0.1:8000/"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAgainWithSpinnerAndComingBackReloads() throws Exception {
		launch();
		MenuItem refresh = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		AudioItem before = shownItem(0);
		managed.clear();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertNotNull(refresh.getActionView()); // the spinner
		drive(() -> shownItem(0) != before);
		assertEquals(Arrays.asList("EXPAND"), managed);
		assertNull(refresh.getActionView());

		controller.pause().stop();
		AudioItem shown = shownItem(0);
		drive(() -> managed.contains("SAVE"));
		controller.restart().resume();
		drive(() -> shownItem(0) != shown);
		assertEquals(Arrays.asList("EXPAND", "SAVE", "LOAD"), managed.subList(0, 3));
	}
}
