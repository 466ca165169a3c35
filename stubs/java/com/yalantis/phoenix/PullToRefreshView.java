// Stand-in for the Phoenix library's PullToRefreshView (not served for android.support); a ViewGroup around one scrollable child that calls onRefresh when pulled down far enough.
package com.yalantis.phoenix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Dragging down while the child is scrolled to its top moves the child down (at half the finger's
 * distance). Let go past the refresh distance and the view starts refreshing: the child stays
 * lowered, a spinning arc shows above it and the listener's onRefresh is called. setRefreshing(false)
 * moves the child back up.
 */
public class PullToRefreshView extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int REFRESH_DISTANCE_DP = 72;
    private static final int MAX_DRAG_DP = 120;
    private static final float DRAG_RATE = 0.5f;
    private static final int RETURN_DURATION_MS = 200;

    private final int touchSlop;
    private final int refreshDistance;
    private final int maxDrag;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean beingDragged;
    private float initialY;
    private float spinAngle;

    public PullToRefreshView(Context context) {
        this(context, null);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshDistance = (int) (REFRESH_DISTANCE_DP * density);
        maxDrag = (int) (MAX_DRAG_DP * density);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(3 * density);
        arcPaint.setColor(0xff808080);
        setWillNotDraw(false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Changes the indicator only; onRefresh is called for a pull, not for this. */
    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing) {
            return;
        }
        this.refreshing = refreshing;
        moveTargetTo(refreshing ? refreshDistance : 0);
        invalidate();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    private View getTarget() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("PullToRefreshView can host only one direct child");
        }
        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View target = getTarget();
        if (target == null) {
            return;
        }
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        target.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(height, 0), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View target = getTarget();
        if (target == null) {
            return;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        target.layout(left, top, left + target.getMeasuredWidth(), top + target.getMeasuredHeight());
    }

    private boolean canStartPull() {
        View target = getTarget();
        return isEnabled() && !refreshing && target != null && !target.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canStartPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && ev.getY() - initialY > touchSlop) {
                    beingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
            default:
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!canStartPull()) {
                    return false;
                }
                initialY = ev.getY();
                beingDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - initialY;
                if (!beingDragged) {
                    if (dy <= touchSlop || !canStartPull()) {
                        return true;
                    }
                    beingDragged = true;
                }
                float offset = Math.max(0f, Math.min(dy * DRAG_RATE, maxDrag));
                getTarget().setTranslationY(offset);
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!beingDragged) {
                    return false;
                }
                beingDragged = false;
                boolean pulledFarEnough = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && getTarget().getTranslationY() >= refreshDistance;
                if (pulledFarEnough) {
                    refreshing = true;
                    moveTargetTo(refreshDistance);
                    invalidate();
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else {
                    moveTargetTo(0);
                }
                return true;
            }
            default:
                return beingDragged;
        }
    }

    private void moveTargetTo(int offset) {
        View target = getTarget();
        if (target != null) {
            target.animate().cancel();
            target.animate().translationY(offset).setDuration(RETURN_DURATION_MS).start();
        }
    }

    /** A progress arc above the lowered child: it grows with the pull and spins while refreshing. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // This stub draws only a plain gray arc here, sized by the pull and spun by re-posting
        // frames while refreshing, where Phoenix shows its animated sun-and-city refresh drawable.
        super.dispatchDraw(canvas);
        View target = getTarget();
        float offset = target == null ? 0 : target.getTranslationY();
        if (offset <= 0) {
            return;
        }
        float radius = Math.min(offset, refreshDistance) / 4f;
        float cx = getWidth() / 2f;
        float cy = getPaddingTop() + offset / 2f;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        if (refreshing) {
            spinAngle = (spinAngle + 12f) % 360f;
            canvas.drawArc(arcBounds, spinAngle, 270f, false, arcPaint);
            postInvalidateOnAnimation();
        } else {
            canvas.drawArc(arcBounds, -90f, 360f * Math.min(1f, offset / refreshDistance), false, arcPaint);
        }
    }
}
