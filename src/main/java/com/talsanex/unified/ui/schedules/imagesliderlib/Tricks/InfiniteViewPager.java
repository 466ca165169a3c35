/*
 * ViewPagerEx subclass that adds no behaviour of its own: both constructors and setAdapter only
 * forward to the parent unchanged.
 */
package com.talsanex.unified.ui.schedules.imagesliderlib.Tricks;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;

public class InfiniteViewPager extends ViewPagerEx {

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {

        // The adapter is passed straight to ViewPagerEx without wrapping, so pages and count are
        // exactly what the adapter reports.
        super.setAdapter(adapter);

    }

}
