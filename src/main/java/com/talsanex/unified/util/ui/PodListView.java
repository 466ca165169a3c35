package com.talsanex.unified.util.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class PodListView extends ListView {

    public PodListView(Context context) {
        super(context);
    }

    public PodListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PodListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * While row 0 (the map header) is visible, a gesture that starts inside its on-screen bounds is
     * refused outright, so neither the list nor the row sees it. Returning false from the first
     * event also stops the rest of that gesture. Raw coordinates and getLocationOnScreen share screen
     * space, and the edges count as inside.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // should disable scrolling if the map header is displaying
        if (getFirstVisiblePosition() == 0) {
            View map = getChildAt(0);
            int[] mapPosition = new int[2];
            map.getLocationOnScreen(mapPosition);
            int mapWidth = map.getWidth();
            int mapHeight = map.getHeight();

            float x = ev.getRawX();
            float y = ev.getRawY();

            // very simple case for hiding map, it's workable for map so far
            // if future we have any other usage, we should find someway to enhance it
            boolean touchOnMap = mapPosition[0] <= x && x <= (mapPosition[0] + mapWidth);
            touchOnMap = touchOnMap && mapPosition[1] <= y && y <= (mapPosition[1] + mapHeight);

            // Only a gesture that starts on the map is refused; one that starts below it keeps
            // all of its events.
            if (touchOnMap && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                return false;
            }
        }

        return super.dispatchTouchEvent(ev);
    }
}
