package com.talsanex.unified.ui.schedules.imagesliderlib.Transformers;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transformer of the slider's pager; subclasses only implement onTransform.
 */
public abstract class BaseTransformer implements ViewPager.PageTransformer {

    /**
     * position is the page's offset from the centre in page widths: 0 is the current page, -1 the
     * page to its left and 1 the page to its right.
     */
    protected abstract void onTransform(View view, float position);

    @Override
    public void transformPage(View view, float position) {
        onTransform(view, position);
    }
}
