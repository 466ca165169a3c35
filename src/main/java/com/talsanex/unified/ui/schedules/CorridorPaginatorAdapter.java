/*
 * Backs a ViewPager with a list of CorridorTripList items, one page each, and inflates a
 * CorridorPaginatorPage layout for an item when the pager asks for it. Pages that are currently
 * alive are remembered by position, so replacePage can refresh a visible page in place. Items can
 * only be appended or replaced, never removed.
 */
package com.talsanex.unified.ui.schedules;

import android.app.Activity;
import android.support.annotation.LayoutRes;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.talsanex.unified.model.CorridorTripList;

import java.util.ArrayList;
import java.util.List;

public class CorridorPaginatorAdapter extends PagerAdapter {
    private final Activity activity;
    private List<CorridorTripList> corridorPaginatorTripList = new ArrayList<>();
    /**
     * Holds only the pages the pager has instantiated and not yet destroyed, keyed by position.
     */
    private SparseArray<CorridorPaginatorPage> corridorPaginatorPageList = new SparseArray<>();

    private final int pageLayoutRes;

    public CorridorPaginatorAdapter(SchedulesActivity activity, @LayoutRes int pageLayoutRes) {
        this.activity = activity;
        this.pageLayoutRes = pageLayoutRes;
    }

    /**
     * Appends to the end; notifyDataSetChanged makes the pager read getCount again.
     */
    void addPage(CorridorTripList corridorTripList) {
        corridorPaginatorTripList.add(corridorTripList);
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions are ignored; for example, position 3 with three items does nothing.
     */
    void replacePage(CorridorTripList corridorTripList, int position) {
        if (position >= 0 && position < getCount()) {
            corridorPaginatorTripList.set(position, corridorTripList);
            CorridorPaginatorPage page = corridorPaginatorPageList.get(position);
            // The page view only exists while it is instantiated by the pager
            if (page != null) {
                page.setup(corridorTripList);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null rather than throwing for a position outside 0 to getCount() minus 1.
     */
    CorridorTripList getItem(int position) {
        if (position >= 0 && position < getCount()) {
            return corridorPaginatorTripList.get(position);
        }
        return null;
    }

    @Override
    public int getCount() {
        return corridorPaginatorTripList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The layout root must be a CorridorPaginatorPage, or this cast throws. Passing false
        // stops the inflater from attaching the view, because addView does that below.
        CorridorPaginatorPage corridorPaginatorPage = (CorridorPaginatorPage)
            activity.getLayoutInflater().inflate(pageLayoutRes, container, false);

        CorridorTripList corridorTripList = corridorPaginatorTripList.get(position);
        // setup returns the page to use, and that result replaces the inflated reference.
        corridorPaginatorPage = corridorPaginatorPage.setup(corridorTripList);

        container.addView(corridorPaginatorPage);

        corridorPaginatorPageList.put(position, corridorPaginatorPage);
        // The tag lets the page view be matched back to its item.
        corridorPaginatorPage.setTag(corridorTripList);

        return corridorPaginatorPage;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        corridorPaginatorPageList.remove(position);
        container.removeView((CorridorPaginatorPage) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == object;
    }
}
