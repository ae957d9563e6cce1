/*
 * Binds a Playlist to RecyclerView rows. getItemCount and onBindViewHolder read the list on every
 * call, so changes to it show after a notify call. setPlaylist swaps in a new list and redraws
 * every row. Each RowHolder finds row_title and row_description in its inflated row and passes
 * taps and context-menu requests, with the row's adapter position, to the listeners given to the
 * constructor.
 */
package com.fo4.fifaonline4soundtrack;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the screen's row layout. A tap plays the row's track,
 * a long press opens the context menu the screen builds, and the current track's title is bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ItemContextListener contextListener;
	private final int rowLayout;
	/**
	 * May be null, and then no rows are shown.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Called only for positions below getItemCount, so playlist is non-null here.
		AudioItem item = playlist.getItem(position);
		String title = item.title;
		if(title == null || title.length() == 0) {
			// A track without a title shows its uri instead.
			title = item.uri;
		}
		holder.title.setText(title);
		// Set on every bind, because a recycled row otherwise keeps the style of the track it
		// showed before.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(hasDescription ? item.description : "");
		// GONE rather than INVISIBLE, so rows without a description take up no space.
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView)row.findViewById(R.id.row_title);
			description = (TextView)row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// The position is read when the tap happens rather than when the row was bound, so it
			// reflects moves made since binding.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
			contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
