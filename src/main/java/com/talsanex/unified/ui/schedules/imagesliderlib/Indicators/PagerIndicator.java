/*
 * Draws one dot per page of a ViewPagerEx and keeps the current page's dot highlighted.
 * setViewPager links it to the pager: the adapter observer rebuilds every dot when the page count
 * changes, and the page listener only recolors the existing dots. redraw always ends in select,
 * because new dots start without a color.
 */
package com.talsanex.unified.ui.schedules.imagesliderlib.Indicators;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.talsanex.unified.ui.schedules.imagesliderlib.Tricks.ViewPagerEx;

/**
 * A row of dots, one per page of a pager, with the current page's dot highlighted.
 */
public class PagerIndicator extends LinearLayout {

    public enum IndicatorVisibility {
        Visible,
        Invisible
    }

    private static final int DOT_SIZE_DP = 7;
    private static final int DOT_MARGIN_DP = 3;
    private static final int SELECTED_COLOR = 0xFFFFFFFF;
    private static final int UNSELECTED_COLOR = 0x88FFFFFF;

    private ViewPagerEx pager;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            redraw();
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            select(position);
        }
    };

    public PagerIndicator(Context context) {
        this(context, null);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * The pager must already have its adapter; the dots follow that adapter's page count.
     */
    public void setViewPager(ViewPagerEx pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(pageChangeListener);
        // The observer stays registered, so each notifyDataSetChanged of the adapter runs redraw.
        pager.getAdapter().registerDataSetObserver(dataSetObserver);
        redraw();
    }

    public void setIndicatorVisibility(IndicatorVisibility visibility) {
        setVisibility(visibility == IndicatorVisibility.Visible ? VISIBLE : INVISIBLE);
    }

    private void redraw() {
        // All dots are dropped and rebuilt, so the row always matches the adapter's current count,
        // and a null adapter leaves an empty row.
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter != null ? adapter.getCount() : 0;
        float density = getResources().getDisplayMetrics().density;
        // Dip to pixels; at density 2 a dot is 14 px across with 6 px margins on each side.
        int size = Math.round(DOT_SIZE_DP * density);
        int margin = Math.round(DOT_MARGIN_DP * density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            ViewCompat.setBackground(dot, shape);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            addView(dot, params);
        }
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // The cast holds because redraw gives every child a GradientDrawable background.
            GradientDrawable shape = (GradientDrawable) getChildAt(i).getBackground();
            // A position with no dot, such as 0 on an empty pager, leaves every dot in the dim
            // color.
            shape.setColor(i == position ? SELECTED_COLOR : UNSELECTED_COLOR);
        }
    }
}
