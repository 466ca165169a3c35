package com.talsanex.unified.ui.schedules.imagesliderlib.Tricks;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The slider's pager. A plain ViewPager: its page transformer is ViewPager.PageTransformer, and
 * SliderLayout swaps its scroller for a FixedSpeedScroller.
 */
public class ViewPagerEx extends ViewPager {

    public ViewPagerEx(Context context) {
        super(context);
    }

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
