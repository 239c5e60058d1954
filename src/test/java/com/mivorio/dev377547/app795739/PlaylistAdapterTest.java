/*
 * Checks PlaylistAdapter against Audio515840's track arrays: a playlist built from resources is
 * bound to a RecyclerView with a LinearLayoutManager. Because no window lays the list out, list()
 * and layout() measure and lay it out by hand at 480 by 800 so rows exist. The tests read row
 * text, the activated flag that marks the current track, and the positions passed to the click and
 * context-menu callbacks.
 */
package com.mivorio.dev377547.app795739;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rows of a screen's track arrays. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
	final Context context = RuntimeEnvironment.getApplication();
	final List<String> events = new ArrayList<String>();

	/**
	 * Those arrays hold two tracks, the first titled "Tone".
	 */
	Playlist playlist() {
		return new Playlist.PlaylistExpander(context).fromResources(context, R.array.Audio515840_track_files,
				R.array.Audio515840_track_titles, R.array.Audio515840_track_descriptions,
				R.array.Audio515840_track_types).build();
	}

	RecyclerView list(PlaylistAdapter adapter) {
		RecyclerView list = new RecyclerView(context);
		list.setLayoutManager(new LinearLayoutManager(context));
		list.setAdapter(adapter);
		return layout(list);
	}

	/**
	 * Called again after the data changes, because only a new layout pass binds the new rows.
	 */
	RecyclerView layout(RecyclerView list) {
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void rowsShowTracksMarkCurrentAndReportTheirPosition() {
		Playlist playlist = playlist();
		// Index 1 is current, so only the second row is expected to be activated.
		playlist.setCurrentIndex(1);
		PlaylistAdapter adapter = new PlaylistAdapter(context,
				position -> events.add("click " + position),
				(menu, position) -> events.add("menu " + position),
				playlist, R.layout.audio_list_row_audio515840);
		RecyclerView list = list(adapter);

		// Both rows fit within 800 px, so both are laid out as children.
		assertEquals(2, list.getChildCount());
		View first = list.getChildAt(0);
		View second = list.getChildAt(1);
		assertEquals("Tone", text(first, R.id.row_title));
		assertEquals("A short tone from the assets", text(first, R.id.row_description));
		assertFalse(first.isActivated());
		assertTrue(second.isActivated());

		second.performClick();
		// Calls the row's context-menu listener directly with a null menu and info; the expected
		// "menu 0" shows it reports the long-pressed row's position.
		shadowOf(first).getOnCreateContextMenuListener().onCreateContextMenu(null, first, null);
		assertEquals("[click 1, menu 0]", events.toString());
	}

	@Test
	public void setPlaylistRebindsTheRows() {
		// No listeners and no playlist: the adapter then reports no rows.
		PlaylistAdapter adapter = new PlaylistAdapter(context, null, null, null, R.layout.audio_list_row_audio515840);
		RecyclerView list = list(adapter);
		assertEquals(0, list.getChildCount());

		Playlist playlist = playlist();
		playlist.setCurrentIndex(0);
		adapter.setPlaylist(playlist);
		layout(list);
		assertEquals(2, list.getChildCount());
		assertTrue(list.getChildAt(0).isActivated());
	}
}
