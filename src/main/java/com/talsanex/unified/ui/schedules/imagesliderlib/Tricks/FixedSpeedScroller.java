/*
 * Scroller whose scroll animations always run for the duration given at construction, ignoring any
 * duration a caller passes. The private two-argument constructor only forwards to Scroller, so
 * callers must use the public one and supply that duration.
 */
package com.talsanex.unified.ui.schedules.imagesliderlib.Tricks;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FixedSpeedScroller extends Scroller {

    private int mDuration = 1000;

    private FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public FixedSpeedScroller(Context context, Interpolator interpolator, int duration) {
        this(context, interpolator);
        mDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The caller's duration argument is discarded, so every scroll takes mDuration
        // milliseconds no matter who starts it.
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

}
