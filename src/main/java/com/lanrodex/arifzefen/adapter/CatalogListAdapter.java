/*
 * Shows a catalog's playlists in a list whose rows hold three cards each. setCatalog swaps in the
 * catalog's playlists and refreshes the list. Row count, stable row ids and binding are all worked
 * out from the playlist index three times the row position. Every card and more button on a row
 * shares the fragment as click listener, attached once when the row view is created.
 */
package com.lanrodex.arifzefen.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.api.model.Catalog;
import com.lanrodex.api.model.Groupable;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.fragment.CatalogFragment;
import com.lanrodex.arifzefen.holder.RowViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CatalogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Playlist> playlists = new ArrayList<>();

    /**
     * Receives clicks from all six clickable views of every row, so it has to be a
     * View.OnClickListener.
     */
    private CatalogFragment catalogFragment;


    public CatalogListAdapter(CatalogFragment catalogFragment) {
        super();
        this.catalogFragment = catalogFragment;
        // Lets the list match rows across notifyDataSetChanged by the ids that getItemId returns.
        setHasStableIds(true);
    }

    public void setCatalog(Catalog catalog) {
        if (catalog == null) {
            throw new IllegalArgumentException("Catalog cannot be null");
        }
        // Rejecting null above keeps playlists non-null, and every other method reads it without a
        // check.
        playlists = catalog.getPlaylists();
        notifyDataSetChanged();
    }

    // Each row shows three playlists; the row id is the id of its first playlist
    public long getItemId(int position) {
        // The playlist id is read as an int and then widened to long.
        return !playlists.isEmpty() ? playlists.get(3 * position).getId().intValue() : -1L;
    }

    public int getItemCount() {
        // Rounds up so a partial last row still shows: 7 playlists give ceil(2.33) = 3 rows, 6
        // give 2 and none give 0.
        return (int) Math.ceil(playlists.size() / 3.0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.row_cols_3, parent, false);
        final RowViewHolder rowViewHolder = new RowViewHolder(view);
        rowViewHolder.leftCardView.setOnClickListener(catalogFragment);
        rowViewHolder.centerCardView.setOnClickListener(catalogFragment);
        rowViewHolder.rightCardView.setOnClickListener(catalogFragment);
        rowViewHolder.leftMoreView.setOnClickListener(catalogFragment);
        rowViewHolder.centerMoreView.setOnClickListener(catalogFragment);
        rowViewHolder.rightMoreView.setOnClickListener(catalogFragment);
        return rowViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RowViewHolder rowViewHolder = (RowViewHolder) holder;
        // Row r starts at playlist 3r, and slots past the end of the list are passed as null; with
        // 7 playlists, row 2 gets index 6 and two nulls.
        final int playlistPosition = 3 * position;
        rowViewHolder.onBindViewHolder(new Groupable[]{
                playlists.get(playlistPosition),
                playlistPosition + 1 < playlists.size() ? playlists.get(playlistPosition + 1) : null,
                playlistPosition + 2 < playlists.size() ? playlists.get(playlistPosition + 2) : null
        }, null);
    }

}
