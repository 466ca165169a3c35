/*
 * A horizontal scroll view that drops every fling request. When the finger lifts after a drag, the
 * content stays where it was released instead of coasting on. Each scroll change is also passed to
 * one optional listener, which callers set through setScrollViewListener.
 */
package com.talsanex.unified.util.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class MapTabHorizontalScrollViewNoFling extends HorizontalScrollView {

    interface ScrollViewListener {
        void onScrollChanged(MapTabHorizontalScrollViewNoFling scrollView,
                             int x, int y, int oldx, int oldy);
    }

    /**
     * Stays null until a listener is set, and onScrollChanged checks for null before it calls out.
     */
    private ScrollViewListener scrollViewListener = null;

    public MapTabHorizontalScrollViewNoFling(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MapTabHorizontalScrollViewNoFling(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapTabHorizontalScrollViewNoFling(Context context) {
        super(context);
    }

    /**
     * Replaces any earlier listener. Passing null stops the callbacks.
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The listener gets the new and old offsets only after the base class has handled the
        // change.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /**
     * The base class calls fling on release after a fast enough drag. An empty body means the
     * scroll gets no momentum.
     */
    @Override
    public void fling(int velocityX) {
        // do nothing here
        // don't let children fling
    }
}
