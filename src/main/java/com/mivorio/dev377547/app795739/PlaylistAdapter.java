/*
 * Feeds a RecyclerView one row per track of a Playlist. Rows read the playlist each time they are
 * bound, so after the playlist changes, setPlaylist must be called to redraw them. Rows are
 * inflated from the layout id given at construction. Each holder registers itself as its row's
 * click and context-menu listener and passes the row's current adapter position to the two
 * listener interfaces. A null playlist shows as an empty list.
 */
package com.mivorio.dev377547.app795739;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen, one per track, in the screen's row layout. A row layout has a
 * TextView R.id.row_title and a TextView R.id.row_description. The current track's row is
 * activated, which its background R.drawable.row_highlight shows. A click on a row and its context
 * menu are handed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		/** position is RecyclerView.NO_POSITION for a row no longer in the adapter. */
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	/**
	 * May be null. getItemCount then reports 0, so onBindViewHolder is never reached without a
	 * playlist.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/** Shows another playlist, or the same one after it changed. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row. This is also what moves the activated highlight when only the current
		// index changed.
		notifyDataSetChanged();
	}

	/** The track at position, or null when there is none. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
		// layout params.
		return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Only the row at getCurrentIndex is activated. Every other row is cleared when bound,
		// which matters because holders are reused.
		holder.itemView.setActivated(position == playlist.getCurrentIndex());
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setBackgroundResource(R.drawable.row_highlight);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// Uses getAdapterPosition, not the position at bind time, so a row that moved since it
			// was bound reports where it is now.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
