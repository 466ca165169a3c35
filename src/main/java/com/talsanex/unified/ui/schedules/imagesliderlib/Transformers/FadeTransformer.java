package com.talsanex.unified.ui.schedules.imagesliderlib.Transformers;

import android.view.View;

public class FadeTransformer extends BaseTransformer {

    @Override
    protected void onTransform(View view, float position) {
        if (position < -1)     // [-Infinity,-1)
        {
            // This page is way off-screen to the left.
            view.setAlpha(0.6f);
        } else if (position <= 0)    // [-1,0]
        {
            // From -1 to 0 alpha rises from 0 to 1, so -0.25 gives 0.75.
            view.setAlpha(position <= 0 ? 1 + position : 1 - position);
        } else if (position <= 1)    // (0,1]
        {
            // Mirrors the left side: 0.5 gives 0.5, fading to 0 at the right edge.
            view.setAlpha(1 - position);
        } else if (position > 1)    // (1,+Infinity]
        {
            // This page is way off-screen to the right.
            view.setAlpha(0.6f);
        } else if (position == 0) {
            view.setAlpha(1.0f);
        }
    }
}
