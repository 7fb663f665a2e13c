/*
 * Defaults a LinearLayoutManager to horizontal, non-reversed layout when built with only a
 * context; the other constructors pass their arguments through unchanged.
 */
package com.lanrodex.arifzefen.utility;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

public class HorizontalLinearLayoutManager extends LinearLayoutManager {
    public HorizontalLinearLayoutManager(Context context) {
        super(context, LinearLayoutManager.HORIZONTAL, false);
    }

    public HorizontalLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * This signature is the one RecyclerView uses when the manager is named in XML, so orientation
     * then comes from the attributes.
     */
    public HorizontalLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
