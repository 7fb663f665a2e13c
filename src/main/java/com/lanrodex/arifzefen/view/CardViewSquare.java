/*
 * A CardView that measures itself square: after the normal measure it takes the smaller of the
 * measured width and height for both sides, so a card measured at 300 by 400 ends up 300 by 300.
 */
package com.lanrodex.arifzefen.view;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

public class CardViewSquare extends CardView {

    public CardViewSquare(Context context) {
        super(context);
    }

    public CardViewSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardViewSquare(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Use the smaller measured side for both dimensions to make a square
        int measuredDim = Math.min(getMeasuredWidth(), getMeasuredHeight());
        // The side is also written into the layout params, so the parent asks for this height on
        // the next pass instead of the one from the layout file.
        getLayoutParams().height = measuredDim;
        setMeasuredDimension(measuredDim, measuredDim);
    }
}
