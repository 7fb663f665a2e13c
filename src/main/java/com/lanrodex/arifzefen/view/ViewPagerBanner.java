/*
 * Makes a ViewPager's height follow its measured width, using Util.getHeight52 on tablets and
 * Util.getHeight21 otherwise.
 */
package com.lanrodex.arifzefen.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.lanrodex.api.Util;
import com.lanrodex.arifzefen.utility.ContextUtil;

public class ViewPagerBanner extends ViewPager {

    public ViewPagerBanner(Context context) {
        super(context);
    }

    public ViewPagerBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measure runs first so the width is known.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = ContextUtil.isTablet(getContext()) ? Util.getHeight52(width) : Util.getHeight21(width);
        height = Math.abs(height);

        // Writing the height into the layout params as well keeps later layout passes at the
        // derived height.
        getLayoutParams().height = height;
        setMeasuredDimension(width, height);
    }

}
