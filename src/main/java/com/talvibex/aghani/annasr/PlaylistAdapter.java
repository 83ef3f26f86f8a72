/*
 * Binds playlist tracks to RecyclerView rows and forwards taps and context-menu requests, as track
 * indexes, to the listeners given at construction. setPlaylist redraws every row, which is also
 * how a new current track reaches the bold styling. Each holder reads its index only when an event
 * happens, through getAdapterPosition.
 */
package com.talvibex.aghani.annasr;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A row per playlist track, the current track in bold; tap plays, long press opens the menu. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    /**
     * A null playlist shows an empty list: getItemCount returns 0, so onBindViewHolder is never
     * reached without one.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnItemClickListener itemClickListener;
    private final OnContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnItemClickListener itemClickListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, since the adapter is not told which ones changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Only the row whose index equals the playlist's position is bold; with position -1, no
        // row is.
        holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current index, or RecyclerView.NO_POSITION (-1)
            // while the data is being redrawn. The listener receives it unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Passes the index as it stands when the menu opens, so this listener also has to
            // handle NO_POSITION.
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
