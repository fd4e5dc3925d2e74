/*
 * Binds a Playlist to RecyclerView rows. The row count and row contents come from a replaceable
 * playlist field, and each ViewHolder forwards taps and context-menu creation to the two
 * listeners, passing the holder's position at the moment of the event.
 */
package com.garvevik.alarm.clock;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per sound of a playlist (title and description); the current track's row is marked
 * activated. A tap goes to the ItemClickListener, a long press opens the row's context menu
 * through the ContextMenuListener.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * May be null: getItemCount then reports zero rows and getItem returns null.
     */
    private Playlist playlist;

    public TrackAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole backing list changes at once, so every row must be rebound; without this call
        // the RecyclerView keeps showing the old playlist.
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
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // There is no null check here, unlike getItem: RecyclerView binds only positions below
        // getItemCount, and that count is zero when playlist is null.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind, true or false, because a recycled row view keeps the activated state
        // of the row it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            // The row layout must contain views with the platform ids text1 and text2; otherwise
            // these fields are null and onBindViewHolder fails.
            title = itemView.findViewById(android.R.id.text1);
            description = itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reads the position when the tap happens rather than when the row was bound; during a
            // data change it can be RecyclerView.NO_POSITION (-1), and that value is passed on as
            // is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same position lookup as onClick, so the listener adds menu items for the
            // row that was long-pressed.
            menuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
