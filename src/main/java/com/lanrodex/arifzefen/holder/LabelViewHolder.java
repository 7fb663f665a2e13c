/*
 * Section header row with a title and a 'more' view, both exposed so the adapter can relabel it or
 * attach a click handler.
 */
package com.lanrodex.arifzefen.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanrodex.arifzefen.R;

public class LabelViewHolder extends RecyclerView.ViewHolder {
    public static final int TYPE = 3;

    private View moreButton;
    private TextView labelText;

    public LabelViewHolder(View itemView) {
        super(itemView);
        moreButton = itemView.findViewById(R.id.label_more);
        labelText = itemView.findViewById(R.id.label_name);
        // Defaults to the highlights title; callers change it through getLabelText().
        labelText.setText(R.string.home_highlights);
    }

    public View getMoreButton() {
        return moreButton;
    }

    public TextView getLabelText() {
        return labelText;
    }
}
