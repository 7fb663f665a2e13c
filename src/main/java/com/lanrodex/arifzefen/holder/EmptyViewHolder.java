/*
 * Row shown in place of content when a list is empty; setText takes a string resource id and puts
 * it in the empty_text view.
 */
package com.lanrodex.arifzefen.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanrodex.arifzefen.R;

public class EmptyViewHolder extends RecyclerView.ViewHolder {
    public static final int TYPE = -1;

    private TextView emptyText;

    public EmptyViewHolder(View itemView) {
        super(itemView);

        emptyText = itemView.findViewById(R.id.empty_text);
    }

    public void setText(int titleResId) {
        emptyText.setText(titleResId);
    }
}
