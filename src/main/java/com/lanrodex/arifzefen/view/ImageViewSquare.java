/*
 * Image view that forces its height to match its measured width and reports each new bitmap to an
 * optional listener. onMeasure lets ImageView measure first, then copies the measured width into
 * both the layout params and the measured size. setImageDrawable passes the bitmap of a
 * BitmapDrawable to the listener set through setOnBitmapChangeListener.
 */
package com.lanrodex.arifzefen.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Custom image view that automatically set its height equals to width.
 */
public class ImageViewSquare extends ImageView {
    /**
     * Optional; while it is null, setImageDrawable only sets the drawable and reports nothing.
     */
    private OnBitmapChangeListener bitmapChangeListener;

    public ImageViewSquare(Context context) {
        super(context);
    }

    public ImageViewSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewSquare(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ImageViewSquare(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Make image view square.
        int size = getMeasuredWidth();
        // Writing the width into the layout params keeps later layout passes at the same height; a
        // 300 px wide measure gives a 300 by 300 view.
        getLayoutParams().height = size;
        // Then set the measured dimension to the square size.
        setMeasuredDimension(size, size);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        // Null drawables and drawables that are not BitmapDrawable are shown but not reported,
        // since there is no bitmap to pass on.
        if (bitmapChangeListener != null
                && drawable != null
                && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            bitmapChangeListener.onBitmapChange(this, bitmap);
        }
    }

    public void setOnBitmapChangeListener(OnBitmapChangeListener bitmapChangeListener) {
        this.bitmapChangeListener = bitmapChangeListener;
    }

    public interface OnBitmapChangeListener {
        void onBitmapChange(ImageView imageView, Bitmap bitmap);
    }
}
