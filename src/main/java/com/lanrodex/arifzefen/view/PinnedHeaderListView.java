package com.lanrodex.arifzefen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List view that keeps the header of the section at the top pinned over the list. The section
 * data comes from the adapter currently set, when that adapter is a PinnedHeaderAdapter.
 */
public class PinnedHeaderListView extends ListView {

    /**
     * Supplies the pinned header's state and content for the first visible position.
     */
    public interface PinnedHeaderAdapter {
        /**
         * 0 hides the header, 1 shows it at the top, 2 lets the next section push it up.
         */
        int getPinnedHeaderState(int position);

        /**
         * The alpha runs from 0 (gone) to 1 (opaque), as View.setAlpha takes it.
         */
        void configurePinnedHeader(View header, int position, float alpha);
    }

    private static final int PINNED_HEADER_GONE = 0;
    private static final int PINNED_HEADER_VISIBLE = 1;
    private static final int PINNED_HEADER_PUSHED_UP = 2;

    private PinnedHeaderAdapter adapter;
    private View headerView;
    private boolean headerViewVisible;
    private int headerViewWidth;
    private int headerViewHeight;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The header is measured and laid out by this list, so it needs no parent of its own.
     */
    public void setPinnedHeaderView(View view) {
        headerView = view;
        // The header covers the top edge, so the fading edge there is turned off.
        if (headerView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    /**
     * Any adapter is accepted. One that is not a PinnedHeaderAdapter shows no header.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerViewWidth = headerView.getMeasuredWidth();
            headerViewHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) {
            headerView.layout(0, 0, headerViewWidth, headerViewHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /**
     * Called with the first visible position on every scroll. Example: with a 40 px header and
     * the last row of a section ending 30 px below the top, the header sits at -10 px with alpha
     * 0.75.
     */
    public void configureHeaderView(int position) {
        if (headerView == null || adapter == null) {
            return;
        }

        switch (adapter.getPinnedHeaderState(position)) {
            case PINNED_HEADER_GONE: {
                headerViewVisible = false;
                break;
            }
            case PINNED_HEADER_VISIBLE: {
                adapter.configurePinnedHeader(headerView, position, 1f);
                if (headerView.getTop() != 0) {
                    headerView.layout(0, 0, headerViewWidth, headerViewHeight);
                }
                headerViewVisible = true;
                break;
            }
            case PINNED_HEADER_PUSHED_UP: {
                View firstView = getChildAt(0);
                // Before the first layout there are no rows to measure against.
                if (firstView == null) {
                    break;
                }
                int bottom = firstView.getBottom();
                int headerHeight = headerView.getHeight();
                int y;
                float alpha;
                if (bottom < headerHeight) {
                    y = bottom - headerHeight;
                    alpha = (headerHeight + y) / (float) headerHeight;
                } else {
                    y = 0;
                    alpha = 1f;
                }
                adapter.configurePinnedHeader(headerView, position, alpha);
                if (headerView.getTop() != y) {
                    headerView.layout(0, y, headerViewWidth, headerViewHeight + y);
                }
                headerViewVisible = true;
                break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerViewVisible) {
            drawChild(canvas, headerView, getDrawingTime());
        }
    }
}
