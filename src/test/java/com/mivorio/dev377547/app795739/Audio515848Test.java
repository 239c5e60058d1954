/*
 * Drives the Audio515848 screen through the helpers it inherits from ScreenTest, checking the list
 * it builds, playback through AudioService, the mode toggles, the track info dialog, ringtone
 * setting, sharing and refresh. Every test calls launch first, and later steps depend on order,
 * because assertions on managed read the playlist manager actions (LOAD, EXPAND, SAVE) in the
 * order they ran. Asynchronous effects are awaited with drive on a condition. Progress and
 * blinking are advanced by an explicit idleFor on the main looper. Toasts are read back through
 * Robolectric's ShadowToast.
 */
package com.mivorio.dev377547.app795739;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen Audio515848, run from its launcher entry with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio515848Test extends ScreenTest<Audio515848> {
	public Audio515848Test() {
		// Hands ScreenTest the screen class and the playlist manager service class, so launch and
		// managed both refer to this screen's pair.
		super(Audio515848.class, Audio515848_PlaylistManager.class, 5000);
	}

	/**
	 * Reads the title TextView of the row at position, so position must be a row that row() can
	 * return.
	 */
	String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	/**
	 * Only the latest toast is reported, so each check must come right after the action that
	 * showed it.
	 */
	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void opensExpandsSavesThenLoadsSavedList() throws Exception {
		// The file the manager writes in the app's files directory; the first launch is known to
		// have saved once this file exists.
		File saved = new File(app.getFilesDir(), "Audio515848_playlist.json");
		launch();
		assertEquals("Playlist 848", ((Toolbar) view(R.id.toolbar)).getTitle().toString());
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Tone", rowTitle(0));
		assertEquals("Local stream", rowTitle(1));
		assertEquals("chime.wav", rowTitle(2));
		// Waits for the save to reach disk before teardown, so the second launch has a saved list
		// to load.
		drive(saved::exists);
		// The file exists, yet managed holds no SAVE, so the first save came from the EXPAND run
		// and not from a separate SAVE action.
		assertEquals(Arrays.asList("LOAD", "EXPAND"), managed);

		// Tearing the activity down queues a SAVE, which is why the relaunch sees SAVE before its
		// LOAD.
		controller.pause().stop().destroy();
		managed.clear();
		launch();
		assertEquals(Arrays.asList("SAVE", "LOAD"), managed.subList(0, 2)); // the saved list, not expanded
		// indexOf gives -1 when EXPAND is absent, so the relaunch took its rows from the saved
		// file alone.
		assertEquals(-1, managed.indexOf("EXPAND"));
		assertEquals("chime.wav", rowTitle(2));
	}

	@Test
	public void playsTappedRowWithControlsThatFollowTheService() throws Exception {
		launch();
		// Kept in a local so every drive condition below queries the same service instance.
		AudioService service = audio.get();
		row(0).performClick();
		// A row click starts playback asynchronously, so nothing about the controls is checked
		// until isPlaying holds.
		drive(service::isPlaying);
		assertEquals("Tone", service.getCurrentItem().title);
		// Play and pause swap places: while playing, play is GONE and only pause is shown.
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals("0:05", text(R.id.time_total));
		// Advances the main looper 2.5 seconds so the screen's periodic updates run; the bar must
		// reach at least 2000 and the clock read 0:02 in minutes and seconds.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertTrue(((SeekBar) view(R.id.seekbar)).getProgress() >= 2000);
		assertEquals("0:02", text(R.id.time_current));

		view(R.id.pause).performClick();
		drive(service::isPaused);
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// Records the clock's current visibility so the check after 500 ms only needs a change,
		// whichever half of the blink the clock started in.
		int shown = view(R.id.time_current).getVisibility();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shown != view(R.id.time_current).getVisibility()); // the time blinks while paused

		// Next from a paused track plays the following row, and the clock stops blinking and stays
		// visible.
		view(R.id.next).performClick();
		drive(() -> "Local stream".equals(service.getCurrentItem().title) && service.isPlaying());
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
		view(R.id.prev).performClick();
		drive(() -> "Tone".equals(service.getCurrentItem().title) && service.isPlaying());

		// Stop is a menu item, not a button; afterwards play is shown again and the clock is back
		// to 0:00.
		shadowOf(activity).clickMenuItem(R.id.stop);
		drive(service::isStopped);
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
		// After stop there is no current track, so this item only shows a toast.
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), toast());
	}

	@Test
	public void shuffleAndRepeatIndicatorsAndSubmenusSetTheModes() throws Exception {
		launch();
		AudioService service = audio.get();
		// Each tap on an indicator steps its mode and toasts the new setting.
		view(R.id.indicator_shuffle).performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// Two taps step repeat past its first setting to ALL_TRACKS.
		view(R.id.indicator_repeat).performClick();
		view(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeating_all_songs), toast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		// The submenu items set a mode directly rather than stepping it, so they override what the
		// indicators chose.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
	}

	/** The text of a view of the dialog, or null while the dialog hides it. */
	static String shown(View dialog, int id) {
		// A hidden field yields null instead of its stale text, so tests can assertNull the fields
		// a dialog leaves out.
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoOfStreamShowsServerStatusAndSurvivesRecreation() throws Exception {
		launch();
		// The server is started before info on row 1 opens, so the dialog's lookup reaches a live
		// status page.
		startStub();
		View dialog = trackInfo(1);
		// The server goes away right after the first dialog, so the status seen after recreation
		// cannot come from a new lookup.
		stub.destroy();
		// A stream title is three lines joined with the platform separator: the item title, a
		// blank line, then tone.
		String sep = System.getProperty("line.separator");
		assertEquals("Local stream" + sep + sep + "tone", shown(dialog, R.id.title_text));
		String status = shown(dialog, R.id.shoutcast_text);
		assertTrue(status.startsWith(app.getString(R.string.metadata_status_online) + sep));
		// The status text starts with the online label on its own line and ends with the bitrate
		// string formatted with 64.
		assertTrue(status.endsWith(app.getString(R.string.metadata_bitrate, 64)));

		recreate();
		// Robolectric does not restore managed dialogs; the framework would show dialog 2 again here.
		activity.showDialog(2);
		// Reads the new dialog through its decor view, because the earlier view belongs to the
		// destroyed activity.
		dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Local stream" + sep + sep + "tone", shown(dialog, R.id.title_text));
		assertEquals(status, shown(dialog, R.id.shoutcast_text));
		assertEquals("The stand-in stream server on this machine.", shown(dialog, R.id.description_text));
	}

	@Test
	public void trackInfoOfAssetShowsItsTags() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset"); // every asset gets these tags
		// Keyed by the same string the transform returns, so these tags are what the retriever
		// reports for every asset descriptor.
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		launch();
		View dialog = trackInfo(0);
		assertEquals("Tone", shown(dialog, R.id.title_text));
		assertEquals("Generator", shown(dialog, R.id.artist_text));
		assertEquals("2024", shown(dialog, R.id.year_text));
		// No album tag was added, so its field is hidden, and an asset has no server status at
		// all.
		assertNull(shown(dialog, R.id.album_text));
		assertNull(shown(dialog, R.id.shoutcast_text));
		assertEquals("A short test tone.", shown(dialog, R.id.description_text));
	}

	@Test
	public void failedStreamLookupShowsTitleOnlyAndIsNotAskedAgain() throws Exception {
		// The returned counter tells how many times the lookup reached the server.
		AtomicInteger asked = serveNotFound();
		launch();
		View dialog = trackInfo(1);
		// With no status, the title is the plain item title and not the three-line form.
		assertEquals("Local stream", shown(dialog, R.id.title_text));
		assertNull(shown(dialog, R.id.shoutcast_text));
		// Cancelling closes this dialog so that the next trackInfo opens a fresh one.
		ShadowDialog.getLatestDialog().cancel();
		assertEquals(1, asked.get());

		trackInfo(1);
		assertEquals(1, asked.get()); // the bad address is remembered
	}

	@Test
	public void ringtoneThroughBothPermissionsThenSoundsAndLiveStreamRefused() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Starts with the write-settings app op refused, so the first ringtone request has to pass
		// the settings step and then the storage grant.
		writeSettings(AppOpsManager.MODE_ERRORED);
		launch();
		contextMenu(0, R.string.audio_context_menu_ringtone);
		allowWriteSettings();
		grantStorage();
		// The ringtone is written only after both permission steps, so this waits for the default
		// ringtone URI to appear.
		drive(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

		// With both permissions already held, row 2 becomes the notification sound without further
		// prompts.
		contextMenu(2, R.string.audio_context_menu_notification_sound);
		drive(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
		// Row 1 is the live stream, so the alarm request is refused with a toast naming the alarm
		// sound, and the alarm URI stays null.
		contextMenu(1, R.string.audio_context_menu_alarm_sound);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), toast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void sharesCurrentTrackFromMenuAndAnyRowFromContextMenu() throws Exception {
		launch();
		// Nothing has played yet, and still the menu share names Tone, the first row.
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(app.getString(R.string.listening_to, "Tone"), share.getStringExtra(Intent.EXTRA_TEXT));

		contextMenu(1, R.string.audio_context_menu_share);
		share = shadowOf(activity).getNextStartedActivity();
		// Sharing a stream row puts its URL after the title in the shared text.
		assertEquals(app.getString(R.string.listening_to, "Local stream http://127.0.0.1:8000/"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAgainWithSpinnerAndComingBackReloads() throws Exception {
		launch();
		// Looked up before the click so the action view can be checked both while the refresh runs
		// and after it ends.
		MenuItem refresh = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// Compared by identity: a refresh produces new item objects even when the tracks are the
		// same.
		AudioItem before = adapter().getItem(0);
		managed.clear();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertNotNull(refresh.getActionView()); // the spinner
		// New item objects in the adapter mark the end of the refresh.
		drive(() -> adapter().getItem(0) != before);
		// A refresh runs EXPAND alone, with no LOAD before it.
		assertEquals(Arrays.asList("EXPAND"), managed);
		// The spinner is removed once the new list is in place.
		assertNull(refresh.getActionView());

		// Stopping without destroying is enough to queue a SAVE.
		controller.pause().stop();
		AudioItem shown = adapter().getItem(0);
		drive(() -> managed.contains("SAVE"));
		// Restart and resume reload the saved list, which again brings new item objects.
		controller.restart().resume();
		drive(() -> adapter().getItem(0) != shown);
		assertEquals(Arrays.asList("EXPAND", "SAVE", "LOAD"), managed.subList(0, 3));
	}
}
