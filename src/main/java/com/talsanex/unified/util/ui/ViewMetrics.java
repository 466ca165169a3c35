package com.talsanex.unified.util.ui;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewTreeObserver;

import io.reactivex.Single;

/**
 * A view's measured size, reported once the view has been laid out.
 */
public class ViewMetrics {
    public int width;
    public int height;

    public interface MetricsListener {
        void onMetrics(int width, int height);
    }

    private ViewMetrics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Reports at once for a view that is laid out with a non-zero width, otherwise once after the
     * next layout pass. The size reported then may still be 0, e.g. for a GONE view.
     */
    public static void getMetrics(View view, MetricsListener listener) {
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested() && view.getWidth() > 0) {
            listener.onMetrics(view.getWidth(), view.getHeight());
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                listener.onMetrics(view.getWidth(), view.getHeight());
            }
        });
    }

    public static Single<ViewMetrics> onMetricsReady(View view) {
        return Single.create(emitter ->
                getMetrics(view, (width, height) -> emitter.onSuccess(new ViewMetrics(width, height))));
    }
}
