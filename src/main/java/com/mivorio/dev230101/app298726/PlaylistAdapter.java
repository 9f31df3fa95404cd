/*
 * Binds each track of the current Playlist to a row showing its title and description, with the
 * row at the playlist's current index painted in the current_track color. Rows pass taps and
 * context-menu creation to the two listeners as adapter positions. setPlaylist swaps the list and
 * redraws every row.
 */
package com.mivorio.dev230101.app298726;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, the current one highlighted. A tap plays a track and a long press
 * opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;

		ViewHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.item_title);
			descriptionView = itemView.findViewById(R.id.item_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			if (clickListener != null) {
				// getAdapterPosition() can return RecyclerView.NO_POSITION (-1) while an update is
				// pending, and the listener then receives -1.
				clickListener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			if (contextMenuListener != null) {
				contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
			}
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	private final int currentColor;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		// The color is read once, when the adapter is made.
		this.currentColor = context.getResources().getColor(R.color.current_track);
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The adapter doesn't watch the playlist, so a caller that changes its items or lastIndex
		// directly must also call a notify method to redraw.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist shows as an empty list, so onBindViewHolder is never reached with a null
		// playlist.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.titleView.setText(item.title);
		holder.descriptionView.setText(item.description);
		// A color of 0 is transparent, which clears the highlight a recycled row may still carry.
		holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? currentColor : 0);
	}
}
