/*
 * Adds a gap of R.dimen.cnt_tiny before the first item and after the last item of a RecyclerView:
 * on the left and right for horizontal lists, or on top and bottom for vertical ones. Items in
 * between get no offset.
 */
package com.lanrodex.arifzefen.utility;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanrodex.arifzefen.R;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private boolean isHorizontal;

    public SpacingItemDecoration(boolean isHorizontal) {
        this.isHorizontal = isHorizontal;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        boolean isFirstItem   = parent.getChildAdapterPosition(view) == 0;
        // In a single-item list the item is both first and last, so it gets the gap on both ends.
        boolean isLastItem    = parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1;

        if (isFirstItem) {
            if (isHorizontal) {
                // Only this one side is set, so the other sides of outRect keep the values they
                // came in with.
                outRect.left = parent.getResources().getDimensionPixelSize(R.dimen.cnt_tiny);
            } else {
                outRect.top = parent.getResources().getDimensionPixelSize(R.dimen.cnt_tiny);
            }
        }

        if (isLastItem) {
            if (isHorizontal) {
                outRect.right = parent.getResources().getDimensionPixelSize(R.dimen.cnt_tiny);
            } else {
                outRect.bottom = parent.getResources().getDimensionPixelSize(R.dimen.cnt_tiny);
            }
        }
    }
}
