/*
 * A RecyclerView whose scrolling is switched off by setEnabled(false): it then stops intercepting
 * touches and declines new touch-down events, so gestures cannot start a scroll. Enabling it again
 * restores normal handling.
 */
package com.talsanex.unified.util.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LockableRecyclerView extends RecyclerView {
    private boolean isScrollable = true;

    public LockableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableRecyclerView(Context context) {
        super(context);
    }

    @Override
    public void setEnabled(boolean enabled) {
        isScrollable = enabled;
        super.setEnabled(enabled);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (isScrollable) {
                    return super.onTouchEvent(ev);
                } else {
                    // Declining ACTION_DOWN refuses the gesture, so its later events are not
                    // delivered here.
                    return false;
                }

            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked nothing is intercepted, so child views still receive touches.
        return isScrollable && super.onInterceptTouchEvent(ev);
    }
}
