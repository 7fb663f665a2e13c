/*
 * An ImageView that sets its height from its measured width, using Util.getHeight52 on tablets (as
 * judged by ContextUtil.isTablet) and Util.getHeight21 otherwise. The result is written into both
 * the layout params and the measured size.
 */
package com.lanrodex.arifzefen.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanrodex.api.Util;
import com.lanrodex.arifzefen.utility.ContextUtil;

public class ImageViewCover extends ImageView {

    public ImageViewCover(Context context) {
        super(context);
    }

    public ImageViewCover(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewCover(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ImageViewCover(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height;
        // The device check runs on every measure, so tablet and phone heights come from different
        // helpers for the same width.
        if (ContextUtil.isTablet(getContext())) {
            height = Util.getHeight52(width);
        }
        else {
            height = Util.getHeight21(width);
        }

        // abs keeps the height from being negative. Storing it in the layout params makes the
        // parent's next pass use it too.
        height = Math.abs(height);
        getLayoutParams().height = height;
        setMeasuredDimension(width, height);
    }
}
