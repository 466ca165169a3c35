/*
 * A linear layout whose children can be clipped to any path. setMask only stores the path, and
 * dispatchDraw applies it to the canvas before the children draw.
 */
package com.talsanex.unified.util.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaskableLinearLayout extends LinearLayout {

    /**
     * Null means the children draw unclipped.
     */
    private Path path = null;

    public MaskableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MaskableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskableLinearLayout(Context context) {
        super(context);
    }

    /**
     * Does not redraw by itself, so callers must invalidate afterwards.
     */
    public void setMask(Path p) {
        path = p;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (path != null) {
            // The clip is set before the children draw, so it limits the children only.
            canvas.clipPath(path);
        }
        super.dispatchDraw(canvas);
    }
}
