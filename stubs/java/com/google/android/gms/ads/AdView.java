package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the banner AdView of Google's ads SDK (play-services-ads), whose ads come from
 * Google's servers. loadAd fills the banner on the main thread with a plain placeholder: a grey
 * strip, as wide as a standard banner (320 dp), that reads "Ad".
 */
public class AdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView placeholder;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void loadAd(AdRequest adRequest) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (placeholder != null)
                    return;
                placeholder = new TextView(getContext());
                placeholder.setText("Ad");
                placeholder.setGravity(Gravity.CENTER);
                placeholder.setTextColor(Color.DKGRAY);
                placeholder.setBackgroundColor(Color.LTGRAY);
                int width = (int) (320 * getResources().getDisplayMetrics().density);
                addView(placeholder, new LayoutParams(width, LayoutParams.MATCH_PARENT));
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }
}
