/*
 * Drives the Audio515874 screen under Robolectric through launch and ScreenTest's helpers. It
 * checks the audio service, the manager actions in managed, toasts, dialogs and started intents.
 * Saves are counted in the saves field, which a receiver registered before every test increments
 * on each PLAYLIST_SAVED local broadcast, so a test can wait for the first, second or third save
 * by number. The view, rowTitle and closeInfo helpers shorten lookups and close the track info
 * dialog so its next show builds a fresh one. The track info test also covers a stream whose
 * status page is missing.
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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen Audio515874, run from its launcher entry with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio515874Test extends ScreenTest<Audio515874> {
    /** How many times its playlist manager has saved the list. */
    final AtomicInteger saves = new AtomicInteger();

    public Audio515874Test() {
        // The length 90000 agrees with the 1:30 total the playback test reads: 90000 ms is 90 s.
        super(Audio515874.class, Audio515874_PlaylistManager.class, 90000);
    }

    @Before
    public void countSaves() {
        // Registered before launch, so the save that follows the first expand is counted too; the
        // action names this screen's manager.
        IntentFilter saved = new IntentFilter("com.mivorio.dev377547.app795739.Audio515874.PlaylistManager.broadcast.PLAYLIST_SAVED");
        // All of an intent's categories must be in the filter for it to match, so adding the
        // default category lets broadcasts that carry it through.
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The count is never reset within a test, so waits name the expected total: 1, 2
                // or 3.
                saves.incrementAndGet();
            }
        }, saved);
    }

    /**
     * Reads the activity field on each call, so after a recreate or relaunch it looks in the
     * current screen.
     */
    View view(int id) {
        return activity.findViewById(id);
    }

    String rowTitle(int position) {
        return text(row(position), R.id.row_title);
    }

    /**
     * After ok the screen's showingTrackInfo flag must be false; dialog 2 is the track info
     * dialog, the same id shown again after recreation below.
     */
    void closeInfo() {
        ok();
        assertFalse(activity.showingTrackInfo);
        // Robolectric's showDialog calls onPrepareDialog only when it creates the dialog; the
        // framework calls it on every show, so the next show starts from a new dialog here.
        activity.removeDialog(2);
    }

    @Test
    public void opensExpandsSavesThenLoadsTheSavedList() throws Exception {
        launch();
        assertEquals("Playlist 874", ((Toolbar) view(R.id.toolbar)).getTitle().toString());
        assertEquals(3, adapter().getItemCount());
        assertEquals("Tone", rowTitle(0));
        assertEquals("Local stream", rowTitle(1));
        assertEquals("bell.wav", rowTitle(2));
        // Waiting for the first save before checking managed means both LOAD and EXPAND have run
        // by then.
        drive(() -> saves.get() == 1);
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managed);

        // The screen is stopped and destroyed, then managed is cleared, so the relaunch is seen to
        // LOAD without EXPAND, reading the saved list rather than rebuilding it.
        controller.pause().stop().destroy();
        managed.clear();
        launch();
        assertTrue(managed.contains("LOAD"));
        assertFalse(managed.contains("EXPAND"));
        assertEquals("bell.wav", rowTitle(2));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        launch();
        View play = view(R.id.play);
        View pause = view(R.id.pause);
        TextView time = (TextView) view(R.id.time_current);
        row(0).performClick();
        // audio.get() is read anew each time instead of being kept in a local.
        drive(() -> audio.get().isPlaying());
        assertEquals("tone.wav", audio.get().getCurrentItem().uri);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals("1:30", ((TextView) view(R.id.time_total)).getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(62000));
        // After 62000 ms the bar is past 61000 but never ahead of the player's own position.
        int progress = ((SeekBar) view(R.id.seekbar)).getProgress();
        assertTrue(progress > 61000 && progress <= audio.get().getCurrentPosition());
        // The label must equal TimeFormatter's text for the bar's progress, so label and bar show
        // the same reading.
        assertEquals(TimeFormatter.format(progress), time.getText().toString());

        pause.performClick();
        drive(() -> audio.get().isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility()); // the time blinks while paused

        // Next from row 0 plays row 1, the stream; playing again brings the blinking label back.
        view(R.id.next).performClick();
        drive(() -> audio.get().isPlaying());
        assertEquals(STREAM, audio.get().getCurrentItem().uri);
        assertEquals(View.VISIBLE, time.getVisibility());
        view(R.id.prev).performClick();
        // Waits on the uri, since the service is playing both before and after prev.
        drive(() -> "tone.wav".equals(audio.get().getCurrentItem().uri));

        // An indicator tap steps its mode by one; the menu items below set SEQUENTIAL and
        // ALL_TRACKS directly.
        view(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        view(R.id.indicator_repeat).performClick();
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
    public void trackInfoShowsTagsStreamStatusAndFailure() throws Exception {
        // The tags are keyed by the asset's descriptor, start offset and length; the descriptor is
        // closed once the key is built.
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
        // The description comes from the list item, not from the tags.
        assertEquals("A short test tone.", text(info, R.id.description_text));

        recreate();
        // Robolectric does not restore managed dialogs; the framework would show dialog 2 again here.
        activity.showDialog(2);
        // The album and year are read from the dialog shown again after recreation.
        View restored = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tests", text(restored, R.id.album_text));
        assertEquals("2024", text(restored, R.id.year_text));
        // Closing and removing dialog 2 means the stream's dialog is built and prepared anew for
        // row 1.
        closeInfo();

        startStub();
        info = trackInfo(1);
        String sep = System.getProperty("line.separator");
        // The stream's title is the item title, a blank line, then the text "tone" reported by the
        // server that startStub runs.
        assertEquals("Local stream" + sep + sep + "tone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        closeInfo();

        // A server without a status page: the dialog shows the item alone, and the stream is not asked again.
        AtomicInteger asked = serveNotFound();
        info = trackInfo(1);
        assertEquals("Local stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The screen records the stream uri in lastBadHtml when its status page fails.
        assertEquals(STREAM, activity.lastBadHtml);
        closeInfo();
        assertEquals("Local stream", text(trackInfo(1), R.id.title_text));
        // asked is still 1 after the second lookup, so the failed stream was not asked again.
        assertEquals(1, asked.get());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionsButNotTheStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the write-settings app-op errored, the first request has to take the permission
        // path.
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch();
        contextMenu(0, R.string.audio_context_menu_ringtone);
        allowWriteSettings();
        // Right after write settings is allowed no ringtone is set yet, because storage permission
        // is still needed.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        grantStorage();
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        // All three sounds come from row 0, the asset tone.
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            // The enhanced for loop gives type a fresh, effectively final variable on each pass,
            // so the lambda can capture it.
            drive(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }

        // Row 1 is the live stream, so it ends in the toast naming the alarm sound instead of a
        // new default.
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheCurrentTrackAndARowAsListeningTo() throws Exception {
        launch();
        // With nothing played yet, the menu share names the first item, Tone.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Tone"), share.getStringExtra(Intent.EXTRA_TEXT));

        // For a row share of the stream, the uri follows the title inside the listening_to
        // argument, after one space.
        contextMenu(1, R.string.audio_context_menu_share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, "Local stream " + STREAM), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerAndComingBackReloads() throws Exception {
        launch();
        // Waiting for the launch's save first makes the later counts of 2 and 3 belong to the
        // refresh and to leaving.
        drive(() -> saves.get() == 1);
        MenuItem refresh = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Item 0 is compared by identity, since the refreshed list holds the same content.
        AudioItem before = adapter().getItem(0);
        managed.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView()); // the spinner
        drive(() -> adapter().getItem(0) != before);
        assertEquals(Arrays.asList("EXPAND"), managed);
        assertNull(refresh.getActionView());
        assertEquals("bell.wav", rowTitle(2));
        drive(() -> saves.get() == 2); // saved after expanding

        controller.pause().stop();
        // Captured after stop, so a new item 0 after resume shows the list was loaded again.
        AudioItem shown = adapter().getItem(0);
        drive(() -> saves.get() == 3); // saved on leaving
        controller.restart().resume();
        drive(() -> adapter().getItem(0) != shown);
        // The first three actions after the refresh are its expand, a save on leaving and a load
        // on returning.
        assertEquals(Arrays.asList("EXPAND", "SAVE", "LOAD"), managed.subList(0, 3));
        assertEquals(3, adapter().getItemCount());
    }
}
