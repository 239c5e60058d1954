/*
 * Drives the Audio515905 screen through ScreenTest, launching it with its playlist manager and
 * checking the list, playback, track info, ringtone settings, sharing and refresh. The first
 * launch expands the screen's arrays and saves them to a JSON file in the files directory, and
 * later launches or restarts reload from that file, with readStatus reporting which path ran.
 * Playback checks go through the audio service and the main looper clock. The track info checks
 * rely on tags registered with the shadow metadata retriever and on a local stream server started
 * or made to fail per test. Work that finishes asynchronously is handed to drive as a condition
 * before anything is asserted.
 */
package com.mivorio.dev377547.app795739;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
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
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen Audio515905, run from its launcher entry with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio515905Test extends ScreenTest<Audio515905> {
    /**
     * The JSON file the playlist manager saves into the files directory; its existence marks the
     * end of the first save.
     */
    final File saved = new File(app.getFilesDir(), "Audio515905_playlist.json");

    public Audio515905Test() {
        // Gives the base class the screen, its playlist manager service and a number passed on
        // unchanged.
        super(Audio515905.class, Audio515905_PlaylistManager.class, 90000);
    }

    @Test
    public void opensExpandingItsArraysThenLoadsTheSavedList() throws Exception {
        // The first launch expands the arrays: row 2 shows its file name bell.wav as title and a
        // description naming the bells folder.
        launch();
        assertEquals("Playlist 905", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Tone", text(row(0), R.id.row_title));
        assertEquals("Local stream", text(row(1), R.id.row_title));
        assertEquals("bell.wav", text(row(2), R.id.row_title));
        assertEquals("A sound from the bells folder.", text(row(2), R.id.row_description));
        // Held until the file exists, so the relaunch below really reads from it.
        drive(saved::exists);

        // After the activity is destroyed and launched again, readStatus must report FRESH and row
        // 2 must still read bell.wav, so the list was rebuilt from the file.
        controller.pause().stop().destroy();
        launch();
        assertEquals(PlaylistStatus.FRESH, Audio515905_PlaylistManager.readStatus(app));
        assertEquals("bell.wav", text(row(2), R.id.row_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        launch();
        View play = activity.findViewById(R.id.play);
        View pause = activity.findViewById(R.id.pause);
        TextView time = activity.findViewById(R.id.time_current);
        row(0).performClick();
        // Playback starts asynchronously, so the controls are checked only once isPlaying holds.
        drive(() -> audio.get().isPlaying());
        assertEquals("tone.wav", audio.get().getCurrentItem().uri);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals("1:30", text(activity.getWindow().getDecorView(), R.id.time_total));
        // After 62000 ms of looper time the bar must be past 61000, and the label must be
        // TimeFormatter.format of that same progress.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(62000));
        int position = ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress();
        assertTrue(position > 61000);
        assertEquals(TimeFormatter.format(position), time.getText().toString());
        // While playing the time stays shown; it blinks only while paused.
        assertEquals(View.VISIBLE, time.getVisibility());

        pause.performClick();
        drive(() -> audio.get().isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        // 500 ms after pausing, the current time is in its hidden phase.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        // Next plays the live stream in row 1 and shows the time again; prev waits until tone.wav
        // is current.
        activity.findViewById(R.id.next).performClick();
        drive(() -> audio.get().isPlaying());
        assertEquals(STREAM, audio.get().getCurrentItem().uri);
        assertEquals(View.VISIBLE, time.getVisibility());
        activity.findViewById(R.id.prev).performClick();
        drive(() -> "tone.wav".equals(audio.get().getCurrentItem().uri));

        // Indicator clicks step shuffle and repeat on; the menu items then set sequential and all
        // tracks directly.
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
        // Stopping shows the play button again and resets the current time to 0:00.
        screen.clickMenuItem(R.id.stop);
        drive(() -> audio.get().isStopped());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals("0:00", time.getText().toString());
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatusAndSurvivesRecreation() throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd("tone.wav");
        // The tags are tied to the asset's descriptor, offset and length, so the screen must open
        // tone.wav from the assets the same way for them to show.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Generator");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2024");
        launch();
        // The file tags reach the dialog.
        View info = trackInfo(0);
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("Generator", text(info, R.id.artist_text));
        assertEquals("A short test tone.", text(info, R.id.description_text));

        // After recreate the album and year are read through trackInfo() with no index and must
        // survive the new activity instance.
        recreate();
        info = trackInfo();
        assertEquals("Tests", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        ok();

        // With the stream server running, the title joins the item title and the stream's own
        // title with two platform line separators, and the status begins with the online text.
        startStub();
        info = trackInfo(1);
        String sep = System.getProperty("line.separator");
        assertEquals("Local stream" + sep + sep + "tone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
    }

    @Test
    public void failingStreamLookupShowsTheItemAloneAndIsNotRepeated() throws Exception {
        // The counter of requests to the stream server must stay at one after the second lookup.
        AtomicInteger asked = serveNotFound();
        launch();
        View info = trackInfo(1);
        assertEquals("Local stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The failed URL is remembered, so it is not asked again.
        assertEquals(STREAM, activity.lastBadHtml);
        ok();
        assertEquals("Local stream", text(trackInfo(1), R.id.title_text));
        assertEquals(1, asked.get());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionsButNotTheStream() throws Exception {
        // Mounted storage and an errored write-settings app op force the ringtone pick through the
        // settings permission step first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch();
        contextMenu(0, R.string.audio_context_menu_ringtone);
        allowWriteSettings();

        // Granting storage lets the held ringtone pick finish; the notification from row 0 and the
        // alarm from row 2 follow, and each is waited for because the writes are asynchronous.
        grantStorage();
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
            drive(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }

        // Row 1 is the live stream, so the alarm pick only shows the unable_to_set_live_stream
        // toast.
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheCurrentTrackAndARowAsListeningTo() throws Exception {
        launch();
        // With nothing played, the toolbar share sends ACTION_SEND with the listening_to text
        // naming Tone from row 0.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Tone"), share.getStringExtra(Intent.EXTRA_TEXT));

        // The stream row's context-menu share adds its URI after the title.
        contextMenu(1, R.string.audio_context_menu_share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, "Local stream " + STREAM), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerAndComingBackReloads() throws Exception {
        launch();
        drive(saved::exists);
        // The old item is kept to prove refresh builds new objects.
        AudioItem before = adapter().getItem(2);
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item shows an action view while expanding, and the test waits for it to be
        // removed.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        drive(() -> refresh.getActionView() == null);
        AudioItem after = adapter().getItem(2);
        assertNotSame(before, after);
        assertEquals("bell.wav", text(row(2), R.id.row_title));
        // The refreshed list is saved again, reported as SAVED.
        drive(() -> Audio515905_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);

        // A stop and restart without destroy must reload from the file: status FRESH, and row 2 is
        // a new object still titled bell.wav.
        controller.pause().stop();
        controller.restart().resume();
        drive(() -> Audio515905_PlaylistManager.readStatus(app) == PlaylistStatus.FRESH);
        drive(() -> adapter().getItem(2) != after);
        assertEquals("bell.wav", text(row(2), R.id.row_title));
    }
}
