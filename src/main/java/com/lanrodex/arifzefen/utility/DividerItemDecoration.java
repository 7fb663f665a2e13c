/*
 * Draws a thin divider under each visible RecyclerView row except the last row and rows held by
 * CountViewHolder, inset from the left by a dimension resource. It also adds bottom space after
 * the last item. No offset is reserved for dividers, so each is drawn over the top edge of the
 * following row.
 */
package com.lanrodex.arifzefen.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanrodex.arifzefen.R;
import com.lanrodex.arifzefen.holder.CountViewHolder;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable drawable;
    private int paddingLeft;

    public DividerItemDecoration(Context context) {
        drawable = ContextCompat.getDrawable(context, R.drawable.bg_divider);
        // Left inset added on top of the RecyclerView's own left padding.
        paddingLeft = ContextUtil.getDimen(context, R.dimen.divider_inset);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + paddingLeft;
        int right = parent.getWidth() - parent.getPaddingRight();

        // Counts adapter items, not attached children; stopping at count - 1 skips the last item,
        // and positions not on screen return a null holder and are skipped.
        int childCount = parent.getAdapter().getItemCount();
        for (int i = 0; i < childCount - 1; i++) {
            RecyclerView.ViewHolder viewHolder = parent.findViewHolderForAdapterPosition(i);
            if (viewHolder == null || viewHolder instanceof CountViewHolder)
                continue;
            View child = viewHolder.itemView;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts just below the row's bottom margin and is as tall as the
            // drawable's intrinsic height.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + drawable.getIntrinsicHeight();
            drawable.setBounds(left, top, right, bottom);
            drawable.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);
        // Only the last adapter position gets extra bottom space, so the list ends with a gap of
        // half the content spacing.
        if (itemPosition == parent.getAdapter().getItemCount() - 1) {
            outRect.bottom = parent.getResources().getDimensionPixelSize(R.dimen.cnt_half);
        }
    }
}
