/*
 * A tab bar in which one highlight button slides under the tab titles as a horizontal scroll view
 * scrolls. Callers create tabs with newTab, add them with addTab, then call render. render waits
 * until the scroll view has a width, then sizes the button to one tab and gives it side margins
 * that widen the content so it can slide. It then builds a plain row of titles and a colored copy,
 * and scrolls to the default position. On each scroll the colored row is clipped to the button's
 * rounded shape, so only the selected title shows in color. Releasing a touch selects the tab
 * under it and notifies the listener after a delay.
 */
package com.talsanex.unified.util.ui;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnTouch;

import com.talsanex.unified.R;
import com.talsanex.unified.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends RelativeLayout {
    public static class Tab {
        private String tabTitle;
        private String tabSubtitle;
        /**
         * Color resource for this tab's title in the colored row. The one-argument constructor
         * uses a fixed default.
         */
        final int colorRes;

        public String getTabTitle() {
            return tabTitle;
        }

        public String getTabSubtitle() {
            return tabSubtitle;
        }

        Tab(String tabTitle) {
            this(tabTitle, R.color.carma_orange);
        }

        Tab(String tabTitle, int colorRes) {
            this.tabTitle = tabTitle;
            this.colorRes = colorRes;
        }
    }

    /**
     * Called only when the position actually changes, after render has run, and not for silent
     * selections.
     */
    public interface TabChangeListener {
        void onTabChange(int position);
    }

    @BindView(R.id.map_tab_button)
    View tabButton;

    @BindView(R.id.titles_container)
    LinearLayout titlesContainer;

    @BindView(R.id.selected_titles_container)
    MaskableLinearLayout selectedTitlesContainer;

    @BindView(R.id.map_horizontal_bar)
    MapTabHorizontalScrollViewNoFling horizontalScrollView;

    /**
     * A tab's index in this list is its position.
     */
    private List<Tab> tabsList = new ArrayList<>();

    /**
     * render overwrites this with the scroll view's measured width.
     */
    private int scrollBarWidth = 0;
    /**
     * Equals total width minus one tab width, on each side of the button. The scroll range is then
     * exactly this margin, which lets the button reach every tab slot.
     */
    private int tabButtonMargin = 0;
    private int tabButtonWidth = 0;
    private int tabRadius = 0;
    private int tabStroke = 0;
    private TabChangeListener listener;
    /**
     * Starts at -1 so the first selectPosition always counts as a change.
     */
    private int currentPosition = -1;
    /**
     * Read only when render lays the tabs out.
     */
    private int defaultPosition = 0;
    /**
     * Stays false until the sizes are computed, and blocks listener calls until then.
     */
    private boolean tabsReady = false;

    public TabLayout(Context context) {
        super(context);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    public void setScrollBarWidth(int width) {
        scrollBarWidth = width;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setDefaultPosition(int position) {
        defaultPosition = position;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Must run before the listener is set, because it fills horizontalScrollView.
        ButterKnife.bind(this);

        horizontalScrollView.setScrollViewListener((scrollView, x, y, oldX, oldY) -> {
            int location[] = new int[2];
            tabButton.getLocationInWindow(location);

            int parentLocation[] = new int[2];
            selectedTitlesContainer.getLocationInWindow(parentLocation);

            // The button's x inside the colored row. Both locations are in window coordinates, so
            // their difference cancels the scroll.
            final int offsetX = location[0] - parentLocation[0];

            Path p = new Path();
            // A rounded rectangle over the button. The left and top edges are inset by half the
            // stroke, and the right and bottom edges by a whole stroke.
            p.addRoundRect(new RectF(offsetX + tabStroke / 2, tabStroke / 2,
                                     offsetX + tabButtonWidth - tabStroke,
                                     getHeight() - tabStroke),
                           tabRadius, tabRadius,
                           Path.Direction.CW);
            selectedTitlesContainer.setMask(p);
            // setMask does not redraw, so the new clip needs an explicit invalidate.
            selectedTitlesContainer.invalidate();
        });
    }

    private void calculateHorizontalScrollViewWidth() {
        // The width is 0 before the first layout pass.
        scrollBarWidth = horizontalScrollView.getWidth();

        if (scrollBarWidth != 0) {
            updateButtonWidth();
        } else {
            // Waits for ViewMetrics to report a size. If the width is still 0, the whole check
            // runs again.
            ViewMetrics.getMetrics(horizontalScrollView, (width, height) -> {
                if (width == 0) {
                    calculateHorizontalScrollViewWidth();
                } else {
                    scrollBarWidth = width;
                    updateButtonWidth();
                }
            });
        }
    }

    /**
     * Returns this so calls can be chained. Tabs must be added before render, because widths are
     * divided by the tab count.
     */
    public TabLayout addTab(Tab tab) {
        tabsList.add(tab);
        return this;
    }

    public Tab newTab(String title) {
        return new Tab(title);
    }

    public Tab newTab(String title, int colorRes) {
        return new Tab(title, colorRes);
    }

    /**
     * Needs at least one tab, since updateButtonWidth divides by tabsList.size().
     */
    public void render() {
        calculateHorizontalScrollViewWidth();
    }

    private void updateButtonWidth() {
        // With a width of 300 and 3 tabs, the button is 100 wide and each margin is 200. The
        // content is then 500 wide, and the scroll range is 0 to 200.
        tabButtonWidth = scrollBarWidth / tabsList.size();
        tabButtonMargin = scrollBarWidth - tabButtonWidth;

        tabRadius = this.getContext().getResources().getDimensionPixelSize(R.dimen.tabs_radius);
        tabStroke = this.getContext().getResources().getDimensionPixelSize(R.dimen.tabs_stroke);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabButton.getLayoutParams();
        params.width = tabButtonWidth;
        params.setMargins(tabButtonMargin, 0, tabButtonMargin, 0);
        tabButton.setLayoutParams(params);

        updateTitlesContainer();

        // Posted so the scroll runs after the new layout params take effect. The bar becomes
        // visible only after this scroll, so it first appears at the default position.
        post(() -> {
            // For position p, the scroll is margin − width·p, which puts the button at p·width in
            // the viewport. In the example above, p = 2 gives a scroll of 0.
            int x = tabButtonMargin - (tabButtonWidth * defaultPosition);
            horizontalScrollView.scrollTo(x, 0);
            setVisibility(View.VISIBLE);
        });

        // Set before the posted scroll has run.
        tabsReady = true;
    }

    private void updateTitlesContainer() {
        // Both rows are cleared so that calling render again does not duplicate the titles.
        titlesContainer.removeAllViews();
        selectedTitlesContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (Tab tab : tabsList) {
            // Inflated against titlesContainer but not attached to it, so the view gets
            // LinearLayout params, which makes the cast below valid.
            RelativeLayout container = (RelativeLayout) inflater.inflate(R.layout.tab_button,
                                                                         titlesContainer, false);

            TextView title = container.findViewById(R.id.tab_title);
            title.setText(tab.getTabTitle());

            // Set tab subtitle.
            LinearLayout.LayoutParams subtitleLayoutParams = null;
            String subtitle = tab.getTabSubtitle();
            // The subtitle view's height becomes wrap content only when there is subtitle text.
            if (!StringUtils.isNullOrEmpty(subtitle)) {
                TextView subtitleTextView = container.findViewById(R.id.tab_subtitle);
                subtitleTextView.setText(subtitle);

                subtitleLayoutParams = (LinearLayout.LayoutParams)subtitleTextView.getLayoutParams();
                subtitleLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                subtitleTextView.setLayoutParams(subtitleLayoutParams);
            }

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
            // Equal weights of 1/n make the tabs share the width evenly.
            params.weight = 1f / tabsList.size();
            container.setLayoutParams(params);
            titlesContainer.addView(container);

            // A second copy for the masked row. The title uses the tab's color, and the subtitle
            // uses a fixed color.
            RelativeLayout selectedContainer = (RelativeLayout) inflater.inflate(R.layout.tab_button,
                                                                                 titlesContainer,
                                                                                 false);
            TextView selectedTitle = selectedContainer.findViewById(R.id.tab_title);
            selectedTitle.setText(tab.getTabTitle());
            selectedTitle.setTextColor(ContextCompat.getColor(getContext(), tab.colorRes));

            if (!StringUtils.isNullOrEmpty(subtitle)) {
                TextView subtitleTextView = selectedContainer.findViewById(R.id.tab_subtitle);
                subtitleTextView.setText(subtitle);
                subtitleTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.carma_orange));

                if (subtitleLayoutParams != null) {
                    // The same params object as the plain row's subtitle is reused here.
                    subtitleTextView.setLayoutParams(subtitleLayoutParams);
                }
            }

            // Shares the plain container's params object, so both rows lay out alike.
            selectedContainer.setLayoutParams(params);
            selectedTitlesContainer.addView(selectedContainer);
        }
    }

    /**
     * ButterKnife binds this to the horizontal scroll view's touches. TabLayout_ViewBinding does
     * the wiring.
     */
    @OnTouch
    public boolean onTouchListener(View v, MotionEvent e) {
        // x is relative to the scroll view, and each tab slot is one button width wide.
        int position = calculatePosition(e.getX());

        if (e.getAction() == MotionEvent.ACTION_UP) {
            selectPosition(position);
        }
        // Returning false leaves the drag to the scroll view's own handling.
        return false;
    }

    private int calculatePosition(float x) {
        int tabPosition = (int) (x / tabButtonWidth);
        // The result is clamped to the last tab. With a width of 100 and 3 tabs, x = 250 gives 2,
        // and x = 320 gives 3, which becomes 2.
        return tabPosition >= tabsList.size() ? tabsList.size() - 1 : tabPosition;
    }

    public void selectPosition(int position) {
        // The default scrolls smoothly and notifies the listener.
        selectPosition(position, true, false);
    }

    public void selectPosition(int position, boolean smooth, boolean silent) {
        // Compared before the field is overwritten.
        final boolean changed = position != this.currentPosition;
        this.currentPosition = position;

        scrollToPosition(position, smooth);

        if (changed && tabsReady && listener != null && !silent) {
            // The listener runs 200 ms later with the position captured here. A later selection
            // does not cancel an earlier pending call.
            postDelayed(() -> listener.onTabChange(position), 200);
        }
    }

    private void scrollToPosition(int position, boolean smooth) {
        int x = tabButtonMargin - (tabButtonWidth * position);
        // Posted so the scroll happens after any pending layout.
        post(() -> {
            if (smooth) {
                horizontalScrollView.smoothScrollTo(x, 0);
            } else {
                horizontalScrollView.scrollTo(x, 0);
            }
        });
    }

    /**
     * Replaces any earlier listener.
     */
    public void setOnTabChangeListener(TabChangeListener listener) {
        this.listener = listener;
    }
}
