/*
 * Lays out featured playlists three to a row, and shows one placeholder row while the list is
 * empty. Three methods work together on the empty state: getItemCount returns one row,
 * getItemViewType gives it the empty holder type, and onBindViewHolder skips it. Once setPlaylists
 * supplies playlists, the normal three-card rows take over. Each row holder wires its cards and
 * more buttons to the fragment as click listener when it is created.
 */
package com.lanrodex.arifzefen.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.api.model.Groupable;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.fragment.FeaturedFragment;
import com.lanrodex.arifzefen.holder.EmptyViewHolder;
import com.lanrodex.arifzefen.holder.RowViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FeaturedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts as an empty list and never becomes null, because setPlaylists rejects null.
     */
    private List<Playlist> playlists;

    private FeaturedFragment featuredFragment;

    public FeaturedListAdapter(FeaturedFragment featuredFragment) {
        super();
        this.featuredFragment = featuredFragment;
        playlists = new ArrayList<>();
        setHasStableIds(true);
    }

    public void setPlaylists(List<Playlist> playlists) {
        if (playlists == null) {
            throw new IllegalArgumentException("Station list cannot be null");
        }
        // The caller's list is kept as it is, with no copy made here.
        this.playlists = playlists;
        notifyDataSetChanged();
    }

    public long getItemId(int position) {
        // A row's id is its first playlist's id times ten; while the list is empty, the single
        // placeholder row gets its position, 0, as its id.
        return !playlists.isEmpty() ? playlists.get(3 * position).getId().intValue() * 10 : position;
    }

    // A single placeholder row is shown while the list is empty
    public int getItemCount() {
        int rowCount = 1;
        if (!playlists.isEmpty()) {
            // For example, 4 playlists make ceil(1.33) = 2 rows.
            rowCount = (int) Math.ceil(playlists.size() / 3.0);
        }
        return rowCount;
    }

    public int getItemViewType(int position) {
        // While the list is empty, every position gets the placeholder type, which matches the one
        // row getItemCount returns then.
        return playlists.isEmpty() ? EmptyViewHolder.TYPE : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType != EmptyViewHolder.TYPE) {
            final View view = layoutInflater.inflate(R.layout.row_cols_3, parent, false);
            final RowViewHolder rowViewHolder = new RowViewHolder(view);
            rowViewHolder.leftCardView.setOnClickListener(featuredFragment);
            rowViewHolder.centerCardView.setOnClickListener(featuredFragment);
            rowViewHolder.rightCardView.setOnClickListener(featuredFragment);
            rowViewHolder.leftMoreView.setOnClickListener(featuredFragment);
            rowViewHolder.centerMoreView.setOnClickListener(featuredFragment);
            rowViewHolder.rightMoreView.setOnClickListener(featuredFragment);
            viewHolder = rowViewHolder;
        } else {
            final View view = layoutInflater.inflate(R.layout.row_empty, parent, false);
            final EmptyViewHolder emptyViewHolder = new EmptyViewHolder(view);
            // The placeholder text is set once, at creation, because binding leaves this holder
            // untouched.
            emptyViewHolder.setText(R.string.loading_empty);
            viewHolder = emptyViewHolder;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == EmptyViewHolder.TYPE) {
            // The placeholder has no playlist to bind, and reading index 0 of the empty list would
            // throw.
            return;
        }
        final RowViewHolder rowViewHolder = (RowViewHolder) holder;
        // With 4 playlists, row 1 starts at index 3, and its center and right slots get null.
        final int playlistPosition = 3 * position;
        rowViewHolder.onBindViewHolder(new Groupable[]{
                playlists.get(playlistPosition),
                playlistPosition + 1 < playlists.size() ? playlists.get(playlistPosition + 1) : null,
                playlistPosition + 2 < playlists.size() ? playlists.get(playlistPosition + 2) : null
        }, null);
    }

}
