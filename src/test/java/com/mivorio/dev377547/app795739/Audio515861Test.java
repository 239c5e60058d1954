/*
 * Drives the Audio515861 screen, whose list is built by expanding arrays and a folder of tones,
 * through its ScreenTest helpers. The managed list records the manager actions the screen starts,
 * so tests can check that a first launch loads and then expands and saves, while a later launch
 * does not expand. Playback, track info with tags and stream status, sound setting, sharing and
 * refresh are each driven from the UI, with the main looper idled for set times so timer-driven
 * views can be read. Some checks read activity fields directly: showingTrackInfo, lastFailedUrl
 * and trackInfoTitle.
 */
package com.mivorio.dev377547.app795739;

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

import android.app.AppOpsManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen Audio515861 (an expandable list), run from its launcher entry with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio515861Test extends ScreenTest<Audio515861> {
    /**
     * The 90000 agrees with the total time of 1:30 that the playback test expects.
     */
    public Audio515861Test() {
        super(Audio515861.class, Audio515861_PlaylistManager.class, 90000);
    }

    @Test
    public void opensExpandsAndSavesThenLoadsTheSavedList() throws Exception {
        File saved = new File(app.getFilesDir(), "Audio515861_playlist.json");
        launch();
        assertEquals("Playlist 861", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // With no saved file the screen asks to load first and then to expand; the three rows are
        // two array items plus the folder's tone.wav, whose title is its file name.
        assertEquals(List.of("LOAD", "EXPAND"), managed);
        assertEquals(3, adapter().getItemCount());
        assertEquals("Tone", text(row(0), R.id.row_title));
        assertEquals("tone.wav", text(row(2), R.id.row_title));
        assertEquals("A sound from the tones folder", text(row(2), R.id.row_description));
        // Expanding also saves, so the test waits for the file to exist before tearing the screen
        // down.
        drive(saved::exists);

        // After teardown and relaunch the saved file exists, so LOAD is sent without EXPAND, and
        // item 2's uri carries the folder prefix audio515861/.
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
        // Tapping row 0 makes tone.wav the current item, and its total shows as 1:30, which is
        // 90000 ms.
        row(0).performClick();
        drive(() -> audio.get().isPlaying());
        assertEquals("tone.wav", audio.get().getCurrentItem().uri);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals("1:30", text(activity.getWindow().getDecorView(), R.id.time_total));
        // 62000 ms is 1:02; the pattern accepts either 1:01 or 1:02, and the seek bar must be past
        // 61000.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(62000));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() > 61000);
        assertTrue(time.getText().toString().matches("1:0[12]"));

        pause.performClick();
        drive(() -> audio.get().isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility()); // the time blinks while paused

        // Next moves to the stream, and playing again makes the time visible, which ends the
        // blink; prev then returns to tone.wav.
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
        // Here the menu items go through the shadow activity and set shuffle off and repeat all
        // directly.
        ShadowActivity screen = shadowOf(activity);
        screen.clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
        screen.clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        screen.clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // Stop shows play again and resets the current time to 0:00.
        screen.clickMenuItem(R.id.stop);
        drive(() -> audio.get().isStopped());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals("0:00", time.getText().toString());
    }

    @Test
    public void trackInfoShowsTagsStreamStatusAndFailure() throws Exception {
        // The tags are keyed to the real descriptor, start offset and length of tone.wav in the
        // assets, so they match a source opened on that same entry.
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

        // The showingTrackInfo flag survives recreation, and it lets the dialog come back with the
        // album and year.
        recreate();
        assertTrue(activity.showingTrackInfo);
        activity.showDialog(2); // what the platform does to the shown dialog
        info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tests", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        ok();

        recreate();
        startStub();
        info = trackInfo(1);
        // The expected title joins name and song with two JVM line separators, where the other
        // screens' tests expect literal newlines.
        String sep = System.getProperty("line.separator");
        assertEquals("Local stream" + sep + sep + "tone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online"));
        ok();

        // A server without a status page: the dialog shows the item alone, and the stream is not
        // asked again.
        AtomicInteger asked = serveNotFound();
        // In a fresh activity after serveNotFound, the failed lookup sets lastFailedUrl to the
        // stream URL and hides the status line.
        recreate();
        info = trackInfo(1);
        assertEquals("Local stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(STREAM, activity.lastFailedUrl);
        ok();
        // Asking again gives the bare title through trackInfoTitle while the counter stays at 1,
        // so the remembered URL is not requested a second time.
        trackInfo(1);
        assertEquals("Local stream", activity.trackInfoTitle);
        assertEquals(1, asked.get());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionsButNotTheStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write-settings denied, the ringtone request goes through the settings permission
        // first, and the ringtone stays unset until storage is also granted.
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch();
        contextMenu(0, R.string.audio_context_menu_ringtone);
        allowWriteSettings();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        grantStorage();
        // All three requests are made before any waiting; each pass of the loop has its own type,
        // so each lambda checks its own sound.
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            drive(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }

        // Row 1 is the stream, so the alarm request is refused with a toast.
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheCurrentTrackAndARowAsListeningTo() throws Exception {
        launch();
        // Nothing has been played yet, and the menu's share still gives the text for Tone, row 0's
        // title; sharing the stream row from the context menu adds its URL.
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
        // The item is kept by reference: refresh builds new item objects, so a changed reference
        // marks the expansion as done.
        AudioItem before = adapter().getItem(2);
        managed.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh item shows a spinner as its action view while expanding and drops it when
        // done; refresh sends EXPAND alone, not LOAD.
        assertNotNull(refresh.getActionView()); // the spinner
        drive(() -> adapter().getItem(2) != before);
        assertEquals(List.of("EXPAND"), managed);
        assertNull(refresh.getActionView());
        assertEquals("tone.wav", text(row(2), R.id.row_title));

        // Waiting for SAVED first lets the load after restart find the refreshed list on disk.
        drive(() -> Audio515861_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        controller.pause().stop();
        AudioItem shown = adapter().getItem(2);
        // Restarting the stopped activity reloads: the adapter gets new items, and managed begins
        // with EXPAND, SAVE, LOAD in that order.
        controller.restart().resume();
        drive(() -> adapter().getItem(2) != shown);
        assertEquals(List.of("EXPAND", "SAVE", "LOAD"), managed.subList(0, 3));
    }
}
