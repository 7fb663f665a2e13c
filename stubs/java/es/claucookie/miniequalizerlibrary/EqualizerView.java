package es.claucookie.miniequalizerlibrary;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the unserved mini-equalizer library (es.claucookie:miniequalizerlibrary): a row of
 * bars that bounce while animated and rest when stopped. The bounce runs a fixed number of times,
 * so no endless animation keeps the main looper busy.
 */
public class EqualizerView extends LinearLayout {
    private static final int BAR_COUNT = 3;
    private static final long[] DURATIONS = {400, 300, 500};
    private static final int REPEATS = 20;
    private static final float REST = 0.2f;

    private final View[] bars = new View[BAR_COUNT];
    private final Animator[] animators = new Animator[BAR_COUNT];
    private boolean animating;

    public EqualizerView(Context context) {
        super(context);
        init(context);
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EqualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int color = a.getColor(0, Color.GRAY);
        a.recycle();
        int gap = Math.round(2 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < BAR_COUNT; i++) {
            View bar = new View(context);
            bar.setBackgroundColor(color);
            bar.setScaleY(REST);
            LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            lp.setMargins(gap, 0, gap, 0);
            addView(bar, lp);
            bars[i] = bar;
        }
    }

    /**
     * Starts the bounce. Does nothing while it already runs.
     */
    public void animateBars() {
        if (animating) {
            return;
        }
        animating = true;
        for (int i = 0; i < BAR_COUNT; i++) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(bars[i], View.SCALE_Y, REST, 1f, 0.5f, 0.8f, REST);
            animator.setDuration(DURATIONS[i]);
            animator.setRepeatCount(REPEATS);
            animator.start();
            animators[i] = animator;
        }
    }

    /**
     * Stops the bounce and puts the bars at rest. Does nothing while they already rest.
     */
    public void stopBars() {
        if (!animating) {
            return;
        }
        animating = false;
        for (int i = 0; i < BAR_COUNT; i++) {
            if (animators[i] != null) {
                animators[i].cancel();
                animators[i] = null;
            }
            bars[i].setScaleY(REST);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The bars grow from the bottom.
        for (View bar : bars) {
            bar.setPivotY(bar.getHeight());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopBars();
        super.onDetachedFromWindow();
    }
}
