/*
 * Shows a single tally line for tracks, artists or albums; the root view itself is the TextView,
 * and each setter writes either a zero string or a plural string into it.
 */
package com.lanrodex.arifzefen.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanrodex.arifzefen.R;

public class CountViewHolder extends RecyclerView.ViewHolder {
    public static final int TYPE = 2;

    private TextView countText;

    public CountViewHolder(View itemView) {
        super(itemView);
        countText = (TextView) itemView;
    }

    public void setTracksCount(int count) {
        // All three setters follow the same pattern: 0 uses the dedicated zero string, and any
        // other count goes through getQuantityString with count as both quantity and format
        // argument, so 12 yields the plural form for 12 with 12 in it.
        if (count == 0) {
            countText.setText(itemView.getContext().getString(R.string.tracks_count_zero));
        } else
            countText.setText(itemView.getResources().getQuantityString(R.plurals.tracks_count, count, count));
    }

    public void setArtistsCount(int count) {
        if (count == 0) {
            countText.setText(itemView.getContext().getString(R.string.artists_count_zero));
        } else
            countText.setText(itemView.getResources().getQuantityString(R.plurals.artists_count, count, count));
    }

    public void setAlbumsCount(int count) {
        if (count == 0) {
            countText.setText(itemView.getContext().getString(R.string.albums_count_zero));
        } else
            countText.setText(itemView.getResources().getQuantityString(R.plurals.albums_count, count, count));
    }
}
