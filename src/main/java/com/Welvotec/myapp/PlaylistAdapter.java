/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read the playlist and treat a null
 * one as empty. onBindViewHolder fills each row from its AudioItem, the shared download cache map
 * and the playlist's current index. onCreateViewHolder wires each new row once to the two
 * listeners, passing the row's position as it stands when the tap or long press happens.
 * setPlaylist swaps the data and rebinds every row.
 */
package com.Welvotec.myapp;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track in the row layout it is given (R.id.row_title,
 * R.id.row_description, R.id.row_cached). The current track's row is highlighted and a
 * downloaded track shows the cached mark. A tap goes to the ItemClickListener, a long press
 * opens the row's context menu, which the ContextMenuListener fills; its selections reach the
 * activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** The cache file that every screen selects in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Gets the adapter position of a tapped row, which may be -1 (RecyclerView.NO_POSITION) when
     * the row is leaving the list.
     */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    /**
     * Fills the context menu for the row at the given adapter position; the menu's selections go
     * to the activity, not back here.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /**
     * Any of the three views may be null when the row layout lacks its id; onBindViewHolder skips
     * a missing view.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View cached;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            cached = row.findViewById(R.id.row_cached);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, which the adapter shows as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is replaced, so every row is rebound rather than a range.
        notifyDataSetChanged();
    }

    /** The track at the playlist index, or null. */
    public AudioItem getItem(int index) {
        // Adapter positions map one to one onto playlist indexes; NO_POSITION (-1) and any index
        // past the end give null.
        return (playlist != null && index >= 0 && index < playlist.size()) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false gives the row the parent's layout params but leaves attaching it to
        // RecyclerView.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read at tap time, not when the holder is made, because a
                    // holder is reused for other positions as the list scrolls.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                if (menuListener != null) {
                    menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // An untitled track shows its uri instead, and a missing item shows an empty title.
        String title = item == null ? "" : (item.title != null && item.title.length() > 0 ? item.title : item.uri);
        if (holder.title != null) {
            holder.title.setText(title);
        }
        if (holder.description != null) {
            String description = item == null ? null : item.description;
            holder.description.setText(description);
            // An empty description is hidden so it takes no space in the row.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.cached != null) {
            // The cache map may be null, and then no row is marked as cached.
            AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILE);
            boolean isCached = item != null && cache != null && cache.isCached(item.uri);
            holder.cached.setVisibility(isCached ? View.VISIBLE : View.GONE);
        }
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // Colour 0 is transparent; it has to be set on every bind so a recycled row loses an
        // earlier highlight.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.audio_row_current) : 0);
    }
}
