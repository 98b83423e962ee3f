/*
 * Binds each track of a Playlist to a row inflated from audio_playlist_row, reading the item and
 * the current-index flag from the playlist on every bind. The playlist is held by reference and
 * may be null, which yields an empty list. setPlaylist swaps it and rebinds every row. Each
 * RowHolder listens for clicks and context-menu creation on its own row, looks up its adapter
 * position when the event fires, and passes that position to the constructor's listeners, either
 * of which may be null.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row per track: title and description, the current track in bold with a
 * marker. A tap and a long press (context menu) are handed to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface OnItemClickListener
    {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Read on every count and bind; setPlaylist is the path that also refreshes the shown rows.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener menuListener;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnContextMenuListener menuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // A full refresh, since the new playlist can differ in length and in which index is
        // current.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // A null playlist gives zero rows, so onBindViewHolder is not reached with a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // A null or empty title falls back to the URI, so a title of "" with uri "a.mp3" shows
        // "a.mp3".
        boolean hasTitle = item.title != null  &&  item.title.length() > 0;

        holder.title.setText(hasTitle ? item.title : item.uri);
        // A null typeface keeps the default family and changes only the style. It is set both ways
        // because recycled rows may still be bold from another track.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description != null  &&  item.description.length() > 0
            ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the marker's space, so the row layout does not shift when the current
        // track changes.
        holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setActivated(current);
    }

    class RowHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final View nowPlaying;

        RowHolder(View row)
        {
            super(row);
            title = row.findViewById(R.id.playlist_row_title);
            description = row.findViewById(R.id.playlist_row_description);
            nowPlaying = row.findViewById(R.id.playlist_row_now_playing);
            row.setOnClickListener(this);
            // The menu is the activity's context menu, so its choices reach onContextItemSelected.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is read when the event fires rather than at bind, because rows are
            // recycled and items move. NO_POSITION arrives while a layout is pending or after the
            // item is removed.
            int position = getAdapterPosition();

            if (position != RecyclerView.NO_POSITION  &&  clickListener != null) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
        {
            int position = getAdapterPosition();

            if (position != RecyclerView.NO_POSITION  &&  menuListener != null) {
                menuListener.onCreateContextMenu(menu, position);
            }
        }
    }
}
