/*
 * Adapts a Playlist to a RecyclerView: the row count and each row's item are read straight from
 * the playlist, which setPlaylist can swap or clear to null before forcing a full rebind. Each
 * RowHolder finds its two text views once, when its row is inflated, and registers itself for both
 * taps and long presses. A recycled row therefore reports the adapter position it holds at the
 * moment of the event, not the one it was first bound with. The activated row is decided during
 * binding, so it follows the playlist's current index only after the owner notifies the adapter.
 */
package com.privomex.Wisin;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The screen's track list: one row per playlist item, inflated from the given row layout, showing
 * the item's title (android:id/text1) and description (android:id/text2, hidden when empty). The
 * current track's row is activated. A tap reports the row's position, a long press opens a context
 * menu that the ContextMenuListener fills; the position is -1 for a row that is being removed.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Replaced by setPlaylist and may be null; every read below checks for that, giving zero rows
     * and null items.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new list can differ in length and order from the old one, so the whole data set is
        // reported as changed and every visible row rebinds.
        notifyDataSetChanged();
    }

    /** Null when there is no playlist or no item at the position. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        String description = item != null ? item.description : null;
        holder.title.setText(item != null ? item.title : null);
        // A row layout without android:id/text2 leaves this view null, so such layouts show only
        // the title.
        if (holder.description != null) {
            holder.description.setText(description);
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // Every bind sets the state explicitly, true or false, because a recycled row keeps the
        // state of its previous position; with current index 2, only the row at position 2 is
        // activated.
        holder.itemView.setActivated(playlist != null && position == playlist.getCurrentIndex());
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
