/*
 * Lays out playlists three to a RecyclerView row, with a single placeholder row while the list is
 * empty. Row p covers playlists 3p, 3p+1 and 3p+2, and slots past the end are null.
 * onBindViewHolder gathers those three and hands them to RowViewHolder, which calls back into this
 * adapter through OnBindListener for each card's subtitle and image URL. Every card and its more
 * button report clicks to ManageFragment, and setPlaylists swaps the list and redraws all rows.
 */
package com.lanrodex.arifzefen.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.api.API;
import com.lanrodex.api.model.Groupable;
import com.lanrodex.api.model.Playlist;
import com.lanrodex.api.model.Track;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.fragment.ManageFragment;
import com.lanrodex.arifzefen.holder.EmptyViewHolder;
import com.lanrodex.arifzefen.holder.RowViewHolder;
import com.lanrodex.common.Global;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to display {@link com.lanrodex.api.model.Playlist} in {@link android.support.v7.widget.RecyclerView}
 *
 */
public class ManageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        RowViewHolder.OnBindListener {

    /**
     * Click target for all cards and more buttons, and the source of Resources for the plural
     * track-count string.
     */
    private ManageFragment manageFragment;
    private List<Playlist> playlists;

    public ManageListAdapter(ManageFragment manageFragment) {
        this.playlists = new ArrayList<>();
        this.manageFragment = manageFragment;

        setHasStableIds(true);
    }

    /**
     * Set playlists adapter should display
     *
     * @param playlists New list of playlists
     */
    public void setPlaylists(List<Playlist> playlists) {
        if (playlists == null) {
            throw new IllegalArgumentException("Playlist list cannot be null");
        }

        // The caller's list is stored as it is, so edits made to it later show up only after a
        // notify call.
        this.playlists = playlists;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // A row's id is its first playlist's id times ten; for example, row 1 whose playlist at
        // index 3 has id 7 gets 70. The empty placeholder row uses its position, which is 0.
        return (!playlists.isEmpty()) ? playlists.get(position * 3).getId() * 10 : position;
    }

    @Override
    public int getItemCount() {
        /*
         * If playlist list is empty show EmptyView
         * which will take full space which means row count is 1. Otherwise, get number of rows
         * which is calculated by divide number of playlists by 3 (row column count).
         */
        return (!playlists.isEmpty()) ?
                (int) Math.ceil((double) playlists.size() / 3) : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Every data row shares type 0, and only the empty state uses EmptyViewHolder's type.
        return (playlists.isEmpty()) ? EmptyViewHolder.TYPE : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // All six listeners are attached once here, so binding never needs to touch them.
        if (viewType != EmptyViewHolder.TYPE) {
            View view = inflater.inflate(R.layout.row_cols_3, parent, false);

            vh = new RowViewHolder(view);
            RowViewHolder rowViewHolder = (RowViewHolder) vh;
            rowViewHolder.leftCardView.setOnClickListener(manageFragment);
            rowViewHolder.centerCardView.setOnClickListener(manageFragment);
            rowViewHolder.rightCardView.setOnClickListener(manageFragment);
            rowViewHolder.leftMoreView.setOnClickListener(manageFragment);
            rowViewHolder.centerMoreView.setOnClickListener(manageFragment);
            rowViewHolder.rightMoreView.setOnClickListener(manageFragment);
        } else {
            View view = inflater.inflate(R.layout.row_empty, parent, false);

            vh = new EmptyViewHolder(view);
            ((EmptyViewHolder) vh).setText(R.string.loading_empty);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The placeholder row got its text when it was created, so there is nothing to bind.
        if (getItemViewType(position) == EmptyViewHolder.TYPE) {
            return;
        }

        RowViewHolder rowHolder = (RowViewHolder) holder;

        // With 7 playlists there are 3 rows, and row 2 gets index 6 plus nulls for indexes 7 and
        // 8, so the last row is only partly filled.
        int leftIndex = position * 3;
        int centerIndex = position * 3 + 1;
        int rightIndex = position * 3 + 2;

        // The left slot always exists, because a row is only counted when index 3p lies inside the
        // list.
        Groupable left = playlists.get(leftIndex);
        Groupable center = (centerIndex < playlists.size()) ? playlists.get(centerIndex) : null;
        Groupable right = (rightIndex < playlists.size()) ? playlists.get(rightIndex) : null;

        Groupable[] groupables = {left, center, right};
        // Passing this adapter lets the holder fetch each card's subtitle and image through the
        // two callbacks below.
        rowHolder.onBindViewHolder(groupables, this);
    }

    @Override
    public String onBindSubtitle(Groupable groupable) {
        // The cast holds because only Playlist items are placed in the row's groupables.
        Playlist playlist = (Playlist) groupable;
        // A thumblist shows its own subtitle text; any other playlist shows a pluralised count of
        // its songs.
        if (playlist.isThumblist()) {
            return playlist.getSubtitle();
        } else {
            int count = playlist.getSongsCount();
            return manageFragment.getResources().getQuantityString(
                    R.plurals.tracks_count, count, count);
        }
    }

    @Nullable
    @Override
    public String onBindImageUrl(Groupable groupable) {
        Playlist playlist = (Playlist) groupable;
        // The image is the cover of the playlist's first song, looked up in the local database; an
        // empty playlist, or a first song missing from the database, yields null.
        if (playlist.getSongsCount() > 0) {
            Track track = Global.getDatabaseManager().getTrack(playlist.getFirstSongId());
            if (track != null) {
                return API.getInstance().getImageEndpoint(
                        API.ImageType.COVER, track.getAlbumId(), track.getArtistId());
            }
        }
        return null;
    }

}
