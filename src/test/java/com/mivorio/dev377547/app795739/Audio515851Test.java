/*
 * Tests the Audio515851 screen, whose tracks come from resource arrays, and also drives its
 * playlist manager service directly through intents. The screen tests follow the ScreenTest
 * pattern: launch, act through views and menus, then wait with drive for the asynchronous state of
 * AudioService. The manager tests build intents from the prefixes in M and X, start the service
 * with Robolectric, and poll readStatus or the current playlist until the requested step is done.
 * The current playlist is static on the manager class, so a test sets it to a shell or to null
 * before the step it checks.
 */
package com.mivorio.dev377547.app795739;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen Audio515851, run from its launcher entry with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio515851Test extends ScreenTest<Audio515851> {
	/**
	 * Prefix for manager actions; managerIntent adds "action." and a name such as LOAD or EXPAND.
	 */
	static final String M = "com.mivorio.dev377547.app795739.Audio515851.PlaylistManager.";
	/**
	 * Prefix for manager extras; FILENAME, the four array resource ids and SAVE_AFTER_EXPANDING
	 * are appended to it.
	 */
	static final String X = "com.mivorio.dev377547.app795739.PlaylistManager.extra.";

	public Audio515851Test() {
		super(Audio515851.class, Audio515851_PlaylistManager.class, 5000);
	}

	@Test
	public void opensWithTitleAndTracksOfItsArrays() throws Exception {
		launch();
		assertEquals("Playlist 851", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		// Two rows, one for each entry in the screen's track arrays.
		assertEquals(2, adapter().getItemCount());
		assertEquals("Tone", text(row(0), R.id.row_title));
		assertEquals("Local stream", text(row(1), R.id.row_title));
		// The row shows the description from the descriptions array below its title.
		assertEquals("The stand-in stream server on this machine.", text(row(1), R.id.row_description));
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
		launch();
		View play = activity.findViewById(R.id.play);
		View pause = activity.findViewById(R.id.pause);
		View time = activity.findViewById(R.id.time_current);
		row(0).performClick();
		drive(() -> audio.get().isPlaying());
		// The tapped row is identified by the uri of the item now playing, which here is the asset
		// file name.
		assertEquals("tone.wav", audio.get().getCurrentItem().uri);
		assertEquals(View.GONE, play.getVisibility());
		assertEquals(View.VISIBLE, pause.getVisibility());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
		assertEquals("0:02", ((TextView) time).getText().toString());

		pause.performClick();
		drive(() -> audio.get().isPaused());
		assertEquals(View.VISIBLE, play.getVisibility());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		// After 500 ms of pause the clock has blinked to INVISIBLE, which keeps its space in the
		// layout, rather than to GONE.
		assertEquals(View.INVISIBLE, time.getVisibility());

		activity.findViewById(R.id.next).performClick();
		drive(() -> audio.get().isPlaying());
		// Next moves to the stream row, whose uri is the local server address.
		assertEquals("http://127.0.0.1:8000/", audio.get().getCurrentItem().uri);
		assertEquals(View.VISIBLE, time.getVisibility());
		activity.findViewById(R.id.prev).performClick();
		// This waits only for prev to change the current item and does not wait for playback to
		// resume.
		drive(() -> "tone.wav".equals(audio.get().getCurrentItem().uri));

		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
		activity.findViewById(R.id.indicator_repeat).performClick();
		// A single tap of repeat gives ONE_TRACK.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
		ShadowActivity screen = shadowOf(activity);
		screen.clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
		screen.clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());

		screen.clickMenuItem(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		// Stop brings play back and resets the clock to 0:00.
		screen.clickMenuItem(R.id.stop);
		drive(() -> audio.get().isStopped());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals("0:00", ((TextView) time).getText().toString());
	}

	@Test
	public void aTrackAskedForAtLaunchPlaysOnceAndARotationDoesNotRestartIt() throws Exception {
		// The AutoPlayTrack extra set to 0 plays the first row as soon as the screen opens.
		launch(new Intent().putExtra("AutoPlayTrack", 0));
		drive(() -> audio.get().isPlaying());
		assertEquals("tone.wav", audio.get().getCurrentItem().uri);
		// Playback runs past two seconds, so a restart would show up as a position back near zero.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
		recreate();
		// A position still at least 2000 after recreation means the rotation left the running
		// track alone.
		assertTrue(audio.get().getCurrentPosition() >= 2000);
	}

	@Test
	public void trackInfoShowsTagsAndStreamStatusAndSurvivesRecreation() throws Exception {
		// The test relies on the screen opening tone.wav with this same descriptor, offset and
		// length, so that the tags added here are found.
		AssetFileDescriptor afd = app.getAssets().openFd("tone.wav");
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Generator");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Tests");
		launch();
		View info = trackInfo(0);
		assertEquals("Tone", text(info, R.id.title_text));
		assertEquals("Generator", text(info, R.id.artist_text));

		recreate();
		// After recreation the info dialog is expected to be showing again, and it is the latest
		// dialog.
		Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored.isShowing());
		// Album was not read before recreation, so finding it here shows that the rebuilt dialog
		// holds every tag.
		assertEquals("Tests", text(restored.getWindow().getDecorView(), R.id.album_text));
		ok();

		// The server starts only now, so the asset lookups above never depended on it.
		startStub();
		info = trackInfo(1);
		String sep = System.getProperty("line.separator");
		assertEquals("Local stream" + sep + sep + "tone", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
		ok();
		stub.destroy();
		// Waits for the server to end, so the lookup after the next recreation is sure to fail.
		stub.waitFor();

		// The server is gone: the lookup fails and the dialog shows the item without a status.
		recreate();
		info = trackInfo(1);
		assertEquals("Local stream", text(info, R.id.title_text));
		// The status field is GONE and not merely empty.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setsRingtoneNotificationAndAlarmOnceStorageIsAllowedButNotTheStream() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch();
		contextMenu(0, R.string.audio_context_menu_ringtone);
		// Without storage permission the ringtone request sets nothing yet.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		// After the grant, the ringtone request still pending is completed as well, and the loop
		// below waits for it together with the two new requests.
		grantStorage();
		contextMenu(0, R.string.audio_context_menu_notification_sound);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			// Each type is polled on its own, since the three settings may finish at different
			// times.
			drive(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
		}

		// Row 1 is the live stream and is refused for the alarm with a toast.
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
		// A stream row's shared text adds its URL after the title.
		assertEquals(activity.getString(R.string.listening_to, "Local stream http://127.0.0.1:8000/"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Starts the screen's PlaylistManager by intent and waits until done holds. */
	void manage(Intent intent, BooleanSupplier done) throws InterruptedException {
		// Builds, creates and starts the service once with flags 0 and start id 1, and does not
		// keep the instance; the wait is left to drive.
		Robolectric.buildService(Audio515851_PlaylistManager.class, intent).create().startCommand(0, 1);
		drive(done);
	}

	Intent managerIntent(String action, String filename) {
		// An explicit intent for the manager class that carries the file name under the FILENAME
		// extra.
		return new Intent(M + "action." + action, null, app, Audio515851_PlaylistManager.class).putExtra(X + "FILENAME", filename);
	}

	@Test
	public void managerReportsMissingFileAndSavesThenLoadsTheExpandedArrays() throws Exception {
		// Loading a file that does not exist ends with NOT_FOUND as the read status.
		manage(managerIntent("LOAD", "missing.json"), () -> Audio515851_PlaylistManager.readStatus(app) == PlaylistStatus.NOT_FOUND);

		// An expander with only its id set becomes the current playlist that EXPAND fills, and
		// this id has to survive the whole save and load.
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
		shell.id = "Audio515851/playlist_8";
		Audio515851_PlaylistManager.setCurrentPlaylist(shell.build());
		// EXPAND reads the four resource arrays and, because SAVE_AFTER_EXPANDING is true, writes
		// the file, ending with status SAVED.
		manage(managerIntent("EXPAND", "Audio515851_playlist.json")
				.putExtra(X + "FILES_RES_ID", R.array.Audio515851_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio515851_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio515851_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio515851_track_types)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true), () -> Audio515851_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
		Playlist expanded = Audio515851_PlaylistManager.getCurrentPlaylist();
		assertEquals(2, expanded.size());

		// Clearing the playlist first means a non-null playlist after LOAD can only have come from
		// the file.
		Audio515851_PlaylistManager.setCurrentPlaylist(null);
		manage(managerIntent("LOAD", "Audio515851_playlist.json"), () -> Audio515851_PlaylistManager.getCurrentPlaylist() != null);
		Playlist loaded = Audio515851_PlaylistManager.getCurrentPlaylist();
		// Uri, title and type of each of the two items must come through the save and load
		// unchanged.
		for (int i = 0; i < 2; i++) {
			assertEquals(expanded.getItem(i).uri, loaded.getItem(i).uri);
			assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
			assertEquals(expanded.getItem(i).type, loaded.getItem(i).type);
		}
		// The id set on the shell before expanding is read back from the file.
		assertEquals("Audio515851/playlist_8", loaded.id);
	}
}

