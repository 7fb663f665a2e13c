/*
 * An ImageView whose height follows its own width: after the normal measure, the height comes from
 * Util.getHeight43 applied to the measured width. The height set in the layout is replaced.
 */
package com.lanrodex.arifzefen.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanrodex.api.Util;

public class ImageViewBanner extends ImageView {

    public ImageViewBanner(Context context) {
        super(context);
    }

    public ImageViewBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ImageViewBanner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        // The height derives from the width alone, so the incoming height spec has no effect on
        // the result.
        int height = Util.getHeight43(width);

        // abs keeps the height from being negative, whatever the helper returns.
        height = Math.abs(height);
        // The height is also stored in the layout params so the parent lays the view out with it
        // on later passes.
        getLayoutParams().height = height;
        setMeasuredDimension(width, height);
    }
}
