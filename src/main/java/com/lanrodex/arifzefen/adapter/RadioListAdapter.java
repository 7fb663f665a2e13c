/*
 * Arranges radio stations three to a RecyclerView row, with a single placeholder row while the
 * list is empty. Row p holds stations 3p to 3p+2, and slots past the end are null; RowViewHolder
 * fills the cards. The cards report clicks to RadioFragment and their more buttons are hidden.
 * setStations replaces the list and redraws all rows.
 */
package com.lanrodex.arifzefen.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrodex.api.model.Groupable;
import com.lanrodex.api.model.Station;
import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.fragment.RadioFragment;
import com.lanrodex.arifzefen.holder.EmptyViewHolder;
import com.lanrodex.arifzefen.holder.RowViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to display {@link com.lanrodex.api.model.Station} in {@link android.support.v7.widget.RecyclerView}
 *
 */
public class RadioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives clicks from every station card.
     */
    private RadioFragment radioFragment;
    private List<Station> stations;

    public RadioListAdapter(RadioFragment fragment) {
        this.radioFragment = fragment;
        this.stations = new ArrayList<>();

        setHasStableIds(true);
    }

    public void setStations(List<Station> stations) {
        if (stations == null) {
            throw new IllegalArgumentException("Station list cannot be null");
        }

        // The caller's list is stored as it is, so edits made to it later show up only after a
        // notify call.
        this.stations = stations;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // A row's id is its first station's id times ten; the empty placeholder row uses its
        // position, which is 0.
        return (!stations.isEmpty()) ? stations.get(position*3).getId() * 10 : position;
    }

    @Override
    public int getItemCount() {
        /*
         * If station list is empty show EmptyView
         * which will take full space which means row count is 1. Otherwise, get number of rows
         * which is calculated by divide number of stations by 3 (row column count).
         */
        return (!stations.isEmpty()) ?
                (int) Math.ceil((double) stations.size() / 3) : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Every data row shares type 0, and only the empty state uses EmptyViewHolder's type.
        return (stations.isEmpty()) ? EmptyViewHolder.TYPE : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType != EmptyViewHolder.TYPE) {
            View view = inflater.inflate(R.layout.row_cols_3, parent, false);

            vh = new RowViewHolder(view);
            RowViewHolder rowViewHolder = (RowViewHolder) vh;
            rowViewHolder.leftCardView.setOnClickListener(radioFragment);
            rowViewHolder.centerCardView.setOnClickListener(radioFragment);
            rowViewHolder.rightCardView.setOnClickListener(radioFragment);
            // The more buttons are hidden once at creation, and no listener is set on them.
            rowViewHolder.leftMoreView.setVisibility(View.GONE);
            rowViewHolder.centerMoreView.setVisibility(View.GONE);
            rowViewHolder.rightMoreView.setVisibility(View.GONE);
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

        // With 4 stations there are 2 rows, and row 1 gets index 3 plus nulls for indexes 4 and 5.
        int leftIndex = position * 3;
        int centerIndex = position * 3 + 1;
        int rightIndex = position * 3 + 2;

        // The left slot always exists, because a row is only counted when index 3p lies inside the
        // list.
        Groupable left = stations.get(leftIndex);
        Groupable center = (centerIndex < stations.size()) ? stations.get(centerIndex) : null;
        Groupable right = (rightIndex < stations.size()) ? stations.get(rightIndex) : null;

        Groupable[] groupables = {left, center, right};
        // Unlike the playlist grid, no OnBindListener is passed here, so no subtitle or image
        // callback is supplied.
        rowHolder.onBindViewHolder(groupables, null);
    }

}
