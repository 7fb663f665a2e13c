/*
 * Crossfades two views over one duration: one fades in from zero alpha while the other fades out
 * and is then hidden.
 */
package com.lanrodex.arifzefen.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

public final class AnimationUtil {
    public static final int DEFAULT_DURATION_MEDIUM = 300;

    public static void crossfadeViews(final View viewToHide, final View viewToShow, int duration) {
        // Alpha is zeroed before the view becomes visible, so it never shows at full opacity
        // before the fade starts.
        viewToShow.setAlpha(0f);
        viewToShow.setVisibility(View.VISIBLE);
        // A null listener clears any hide-on-end listener left on this view's animator from an
        // earlier crossfade that hid it.
        viewToShow.animate().alpha(1f).setDuration(duration).setListener(null);

        viewToHide.animate().alpha(0f).setDuration(duration).setListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        viewToHide.setVisibility(View.INVISIBLE);
                    }
                }
        );
    }
}
