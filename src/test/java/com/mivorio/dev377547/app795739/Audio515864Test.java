/*
 * Drives the Audio515864 screen and its playlist manager under Robolectric with ScreenTest
 * helpers, as the tests for the other array-built screens do, but compares texts with string
 * resources instead of literals. The UI tests launch the activity, act on rows, buttons and menus,
 * and check views, AudioService state, toasts, dialogs and share intents, idling the main looper
 * by set times for timer-driven views. The last test drives the manager alone with LOAD, EXPAND
 * and SAVE intents. It checks each local broadcast in turn, then that a reload gives back the
 * saved list.
 */
package com.mivorio.dev377547.app795739;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen Audio515864, run from its launcher entry with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio515864Test extends ScreenTest<Audio515864> {
    /**
     * PM prefixes this manager's actions and broadcasts; extras use EXTRA, which carries no screen
     * name.
     */
    static final String PM = "com.mivorio.dev377547.app795739.Audio515864.PlaylistManager.";
    static final String EXTRA = "com.mivorio.dev377547.app795739.PlaylistManager.extra.";

    /**
     * The 5000 agrees with the total time of 0:05 that the playback test expects.
     */
    public Audio515864Test() {
        super(Audio515864.class, Audio515864_PlaylistManager.class, 5000);
    }

    @Test
    public void opensWithTitleAndTracksOfItsArrays() throws Exception {
        launch();
        assertEquals("Playlist 864", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(2, adapter().getItemCount());
        assertEquals("Tone", text(row(0), R.id.row_title));
        // Row 0 is the asset tone and row 1 the stream; later tests pick rows by these indices.
        assertEquals("Local stream", text(row(1), R.id.row_title));
        assertEquals("The stand-in stream server on this machine", text(row(1), R.id.row_description));
    }

    @Test
    public void playsThroughAudioServiceWithControlsAndModes() throws Exception {
        launch();
        AudioService service = audio.get();
        // Row 0 is the tone asset; once it plays, play is hidden and pause is shown.
        row(0).performClick();
        drive(service::isPlaying);
        View play = activity.findViewById(R.id.play), pause = activity.findViewById(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals("Tone", text(R.id.track_title));
        // After 2100 ms the position reads 0:02 against a total of 0:05, and the seek bar, in
        // milliseconds, is at least 2000.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", ((TextView) time).getText().toString());
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);

        pause.performClick();
        drive(service::isPaused);
        assertEquals(View.VISIBLE, play.getVisibility());
        // While paused the time blinks: it is hidden at 500 ms and shown again at 1000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        // Next and prev each wait for both the index and the playing state, because the index
        // alone does not show that the new track has started.
        activity.findViewById(R.id.next).performClick();
        drive(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1);
        activity.findViewById(R.id.prev).performClick();
        drive(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 0);

        // Indicator taps step the modes, with a toast for shuffle; the menu items set ALL_TRACKS
        // and SEQUENTIAL directly.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);

        // Once stopped there is no current track, so goto current shows the no_current_track
        // toast.
        menuItem(R.id.stop);
        drive(service::isStopped);
        assertEquals(View.VISIBLE, play.getVisibility());
        menuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAssetAndStreamSurvivesRecreation() throws Exception {
        // Every descriptor maps to the source "asset", so these tags are found whatever descriptor
        // the screen opens for the tone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tone = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ARTIST, "Generator");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_YEAR, "2024");
        launch();
        View info = trackInfo(0);
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("Generator", text(info, R.id.artist_text));
        assertEquals("Tests", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        // An asset track has no stream status, so that line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // After recreation the artist and description are still shown, so the info survives the
        // activity.
        recreate();
        info = trackInfo();
        assertEquals("Generator", text(info, R.id.artist_text));
        assertEquals("A short tone from the assets", text(info, R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        // With the status server up, the stream title gains a blank line and the song, the status
        // starts with the online text, and the artist line stays hidden.
        startStub();
        info = trackInfo(1);
        assertEquals("Local stream\n\ntone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void failedStreamLookupShowsTitleOnlyAndIsNotAskedAgain() throws Exception {
        // The counter counts server requests: one after the first lookup, and still one after the
        // second dialog, because the failure is remembered.
        AtomicInteger requests = serveNotFound();
        launch();
        View info = trackInfo(1);
        assertEquals("Local stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(1, requests.get());
        ShadowDialog.getLatestDialog().dismiss();

        // The failed URL is remembered: the next lookup shows the title at once.
        assertEquals("Local stream", text(trackInfo(1), R.id.title_text));
        assertEquals(1, requests.get());
    }

    @Test
    public void setsSoundsThroughThePermissionPathAndRefusesLiveStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings is denied, so the first sound request opens the permission dialog before
        // anything is set.
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch();
        contextMenu(0, R.string.audio_context_menu_ringtone);
        // Without leave to change settings the screen asks, then opens the system screen for it.
        assertEquals(app.getString(R.string.write_settings_permission_request), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        allowWriteSettings();
        // Then storage permission is asked for.
        grantStorage();
        // The ringtone is set only after both permissions; the notification and alarm sounds for
        // the same row follow.
        drive(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        contextMenu(0, R.string.audio_context_menu_notification_sound);
        drive(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        drive(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        // Row 1 is a live stream, so the alarm request gives the formatted refusal naming the
        // alarm sound.
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesListeningToTextFromMenuAndContextMenu() throws Exception {
        launch();
        // After the stream plays, the menu's share sends the listening_to text with the stream URL
        // added; the context share of row 0 has no URL.
        row(1).performClick();
        drive(audio.get()::hasCurrentTrack);
        menuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, "Local stream") + " " + STREAM, sent.getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals(app.getString(R.string.listening_to, "Tone"), shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void itsPlaylistManagerLoadsExpandsSavesAndLoads() throws Exception {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // ERROR is listened for as well, so a failing step still adds a broadcast and its action
        // check fails.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        // With no saved file yet, the first load answers NOT_LOADED with status NOT_FOUND.
        Intent load = Audio515864_PlaylistManager.createLoadIntent(app, "Audio515864_playlist.json");
        Intent expand = new Intent(PM + "action.EXPAND", null, app, Audio515864_PlaylistManager.class);
        app.startService(load);
        drive(() -> got.size() == 1);
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", got.get(0).getAction());
        assertEquals("NOT_FOUND", got.get(0).getStringExtra(EXTRA + "STATUS"));

        // An expander holding only an id builds the empty list that EXPAND fills; this EXPAND
        // carries no file name or save flag, and the save is asked for separately below.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.id = "Audio515864/playlist_0";
        Audio515864_PlaylistManager.setCurrentPlaylist(shell.build());
        app.startService(expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio515864_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio515864_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio515864_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio515864_track_types));
        drive(() -> got.size() == 2);
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", got.get(1).getAction());
        Playlist expanded = Audio515864_PlaylistManager.getCurrentPlaylist();
        // The SAVE intent copies the load intent, keeping its component and file-name extra, and
        // changes only the action.
        app.startService(new Intent(load).setAction(PM + "action.SAVE"));
        drive(() -> got.size() == 3);
        assertEquals(PM + "broadcast.PLAYLIST_SAVED", got.get(2).getAction());

        // Clearing the current list makes the load come from the saved file, which holds both
        // items in order, the stream keeping its URL.
        Audio515864_PlaylistManager.setCurrentPlaylist(null);
        app.startService(load);
        drive(() -> got.size() == 4);
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", got.get(3).getAction());
        Playlist loaded = Audio515864_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.size());
        assertEquals("tone.wav", loaded.getItem(0).uri);
        assertEquals(STREAM, loaded.getItem(1).uri);
        assertTrue(loaded.isSamePlaylist(expanded));
    }
}
