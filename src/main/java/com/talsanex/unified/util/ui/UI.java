package com.talsanex.unified.util.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;

/**
 * Static view helpers: screen metrics, tap feedback and the property animations used by the
 * screens. Every animate* call runs its onEnd (when not null) once the animation is over, also
 * for a duration of 0.
 */
public class UI {
    private static final int START_ACTIVITY_DELAY_MS = 200;
    private static final int DRIVER_LICENSE_CHECKING_PANEL_PAUSE_MS = 1500;
    private static final int BOUNCE_DURATION_MS = 150;
    private static final float BOUNCE_SCALE = 0.9f;

    /**
     * 1, or 0 to turn animations off. Callers multiply durations by it, some during static init,
     * so it needs no context.
     */
    public static int getAnimationEnabled() {
        return 1;
    }

    /**
     * Delay before a tap starts the next screen, long enough for the Bounce to play.
     */
    public static long getStartActivityDelayMS() {
        return START_ACTIVITY_DELAY_MS * getAnimationEnabled();
    }

    public static int getDriverLicenseCheckingPanelPauseMS() {
        return DRIVER_LICENSE_CHECKING_PANEL_PAUSE_MS * getAnimationEnabled();
    }

    public static int DPToPixel(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidthPX(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeightPX(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Short tap feedback: shrinks the view a little and scales it back.
     */
    public static void Bounce(View view) {
        ObjectAnimator bounce = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, BOUNCE_SCALE, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, BOUNCE_SCALE, 1f));
        start(bounce, BOUNCE_DURATION_MS * getAnimationEnabled(), null, null);
    }

    /**
     * Disables the view and all its descendants, and hides the keyboard that may still be open
     * for one of them.
     */
    public static void disableView(Activity activity, View view) {
        setEnabledRecursively(view, false);
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            focused.clearFocus();
        }
    }

    private static void setEnabledRecursively(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledRecursively(group.getChildAt(i), enabled);
            }
        }
    }

    public static void animateX(View view, int from, int to, int ms, Runnable onEnd, Interpolator interpolator) {
        start(ObjectAnimator.ofFloat(view, View.X, from, to), ms, onEnd, interpolator);
    }

    public static void animateY(View view, int from, int to, int ms, Runnable onEnd) {
        animateY(view, from, to, ms, onEnd, null);
    }

    public static void animateY(View view, int from, int to, int ms, Runnable onEnd, Interpolator interpolator) {
        start(ObjectAnimator.ofFloat(view, View.Y, from, to), ms, onEnd, interpolator);
    }

    /**
     * Animates the LayoutParams width.
     */
    public static void animateWidth(View view, int from, int to, int ms, Runnable onEnd, Interpolator interpolator) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(animation -> {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = (int) animation.getAnimatedValue();
            view.setLayoutParams(params);
        });
        start(animator, ms, onEnd, interpolator);
    }

    /**
     * Animates the LayoutParams height.
     */
    public static void animateHeight(View view, int from, int to, int ms, Runnable onEnd, Interpolator interpolator) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(animation -> {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = (int) animation.getAnimatedValue();
            view.setLayoutParams(params);
        });
        start(animator, ms, onEnd, interpolator);
    }

    public static void animateAlpha(View view, float from, float to, int ms, Runnable onEnd) {
        start(ObjectAnimator.ofFloat(view, View.ALPHA, from, to), ms, onEnd, null);
    }

    /**
     * A duration of 0 or less jumps straight to the end value; end() then reports the end, and so
     * runs onEnd, before this returns.
     */
    private static void start(ValueAnimator animator, int ms, Runnable onEnd, Interpolator interpolator) {
        animator.setDuration(Math.max(ms, 0));
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        if (onEnd != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onEnd.run();
                }
            });
        }
        animator.start();
        if (ms <= 0) {
            animator.end();
        }
    }
}
