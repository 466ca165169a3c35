/*
 * Pages through a corridor's trip lists one time window at a time, fetching each next window from
 * UserService and appending it to CorridorPaginatorAdapter. setup adds the initial page and
 * prefetches the window after it. A later fetch starts when the user lands on the last page, drags
 * left past it, or calls loadNextPage. requestDone appends the result and, when the user asked to
 * move on, advances to it. fetchingNext allows only one fetch at a time, updateAfterFetch
 * remembers a pending move, and onMeasure sizes the pager from the current page's trip count,
 * never below a minimum taken from the enclosing layout.
 */
package com.talsanex.unified.ui.schedules;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talsanex.unified.R;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.CorridorTripList;
import com.talsanex.unified.service.UserService;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class CorridorViewPager extends ViewPager {

    private final UserService userService = UserService.getInstance();
    private Corridor corridor;
    private CorridorPaginatorAdapter corridorPaginatorAdapter;
    private SchedulesActivity activity;
    /**
     * True from the start of a fetch until requestDone runs; while it is set, further fetch
     * requests are ignored.
     */
    private boolean fetchingNext = false;
    /**
     * Set when the user wants to move past the last page before its successor exists. requestDone
     * uses it to advance once and then clears it.
     */
    private boolean updateAfterFetch = false;
    /**
     * Start timestamp used by reloadViewPager when the current page has no time window.
     */
    private long corridorFromTimestamp;
    /**
     * Computed once in onMeasure; zero means it is not yet known.
     */
    private int minHeight = 0;
    /**
     * Set by the touch listener: -1 after a leftward finger movement, towards later pages, and 1
     * after a rightward one.
     */
    private int swipeDirection;
    private float startDragX;

    /**
     * When false, both touch hooks return false, so swipes are ignored while setCurrentItem still
     * works.
     */
    boolean isScrollingEnabled = true;

    public void setScrollingEnabled(boolean isEnabled) {
        isScrollingEnabled = isEnabled;
    }

    private int rowHeightPixel = 0;
    private int lastRowHeightPixel = 0;

    public CorridorViewPager(Context context) {
        super(context);
    }

    public CorridorViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The activity field comes from the inflation context, not from setup's parameter, so the
        // pager must be inflated in a SchedulesActivity; setup uses its activity argument only for
        // resources.
        activity = (SchedulesActivity) getContext();
    }

    public void setup(Corridor corridor, CorridorPaginatorAdapter adapter,
                      CorridorTripList initialPage, Activity activity, long corridorFromTimestamp) {
        final Resources resources = activity.getResources();
        // These heights are read here for onMeasure, which uses zero until setup runs.
        rowHeightPixel = resources.getDimensionPixelSize(R.dimen.schedules_row_height);
        lastRowHeightPixel = resources.getDimensionPixelSize(R.dimen.schedules_fill_space_row_min_height);
        this.corridor = corridor;
        this.corridorFromTimestamp = corridorFromTimestamp;
        corridorPaginatorAdapter = adapter;
        setAdapter(corridorPaginatorAdapter);
        // The initial page is added first, then the page listener is set up, then the following
        // window is prefetched so it is usually ready before the user swipes.
        corridorPaginatorAdapter.addPage(initialPage);
        setupPageListener();

        fetchCorridorPage(corridor, initialPage.getNextTimeWindow());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isScrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isScrollingEnabled && super.onTouchEvent(ev);
    }

    public void setupPageListener() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                // Fires only on a drag that starts on the last page after a leftward move, and not
                // while a move is already pending. swipeDirection is reset so the same gesture
                // does not fire again.
                if (state == ViewPager.SCROLL_STATE_DRAGGING && !updateAfterFetch
                        && getCurrentItem() + 1 == corridorPaginatorAdapter.getCount()
                        && swipeDirection == -1) {
                    swipeDirection = 0;
                    updateAfterFetch = true;
                    activity.showSpinner();

                    // If a fetch is already running, its result will honour updateAfterFetch.
                    if (!fetchingNext) {
                        final CorridorTripList page = corridorPaginatorAdapter.getItem(corridorPaginatorAdapter.getCount() - 1);
                        fetchCorridorPage(corridor, page
                                .getNextTimeWindow());
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                final CorridorTripList page = corridorPaginatorAdapter.getItem(position);
                if (page == null) {
                    return;
                }

                // Arriving on the last page prefetches the next window; fetchCorridorPage ignores
                // the call if a fetch is in flight.
                if (position + 1 == corridorPaginatorAdapter.getCount()) {
                    fetchCorridorPage(corridor, page
                            .getNextTimeWindow());
                }
                activity.onPageSelected();
                // Forces a new measure so the height follows the selected page's trip count.
                requestLayout();
            }

        });

        setOnTouchListener((v, event) -> {
            float currentX = event.getX();
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    startDragX = currentX;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if ((event.getX()) > startDragX) {
                        //right direction
                        swipeDirection = 1;
                    } else if ((event.getX()) < startDragX) {
                        //left direction
                        swipeDirection = -1;
                    }
                    break;
            }
            // Returning false leaves the event to the pager's own touch handling; this listener
            // only records the direction.
            return false;
        });
    }

    /**
     * A null window, meaning there is no further page, goes straight to requestDone(null), which
     * hides the spinner and drops any pending move. Failures are handled the same way, so an error
     * simply adds no page.
     */
    public void fetchCorridorPage(Corridor corridor, CorridorTripList.TimeWindow timeWindow) {
        if (fetchingNext) {
            return;
        }

        if (timeWindow == null) {
            requestDone(null);
            return;
        }
        fetchingNext = true;
        // The request is composed with the activity's bindToLifecycle transformer and delivered on
        // the main thread, where the adapter is changed.
        userService.getCorridorTrips(corridor, timeWindow.getFrom(), timeWindow.getTo())
                .compose(activity.bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::requestDone, (e) -> requestDone(null));
    }

    public void showFirstPage() {
        if (getCurrentItem() > 0) {
            setCurrentItem(0, true);
        }
    }

    /**
     * On the last page this shows the spinner and asks for the next window, moving there once it
     * arrives; on any other page it just moves one page forward.
     */
    public void loadNextPage() {
        if (getCurrentItem() + 1 == corridorPaginatorAdapter.getCount()) {
            updateAfterFetch = true;
            activity.showSpinner();

            if (!fetchingNext) {
                final CorridorTripList page = corridorPaginatorAdapter.getItem(corridorPaginatorAdapter.getCount() - 1);
                fetchCorridorPage(corridor, page.getNextTimeWindow());
            }
        } else {
            setCurrentItem(getCurrentItem() + 1, true);
        }
    }

    public void loadPreviousPage() {
        if (getCurrentItem() == 0) {
            return;
        }
        // Hides any spinner a pending forward move showed, then moves back one page.
        activity.hideSpinner();
        setCurrentItem(getCurrentItem() - 1, true);
    }

    /**
     * Runs on success, on error and when there is no window, and returns early once the activity
     * is destroyed.
     */
    private void requestDone(CorridorTripList nextPage) {
        if (activity.isDestroyed()) {
            return;
        }
        activity.hideSpinner();
        fetchingNext = false;
        if (nextPage != null) {
            corridorPaginatorAdapter.addPage(nextPage);

            // Advances only if the user is still on the page that was last before the add. For
            // example, with 3 pages and the user on index 2, a fourth page makes 2 + 2 equal 4, so
            // the pager moves to the end.
            if (updateAfterFetch && getCurrentItem() + 2 == corridorPaginatorAdapter.getCount()) {
                setCurrentItem(corridorPaginatorAdapter.getCount(), true);
            }
        }
        // Cleared even when nothing was added, so a later page arrival does not move the pager by
        // itself.
        updateAfterFetch = false;
    }

    /**
     * Refetches the current page's window, or corridorFromTimestamp when it has none. The result
     * replaces the page it was fetched for, even if another page is shown when it arrives.
     */
    public void reloadViewPager() {
        final int currentPosition = getCurrentItem();
        final CorridorTripList corridorTripList = corridorPaginatorAdapter.getItem(currentPosition);
        final Single<CorridorTripList> corridorTripListObservable;

        if (corridorTripList.getCurrentTimeWindow() != null) {
            corridorTripListObservable = userService.getCorridorTrips(corridor, corridorTripList.getCurrentTimeWindow().getFrom(), corridorTripList.getCurrentTimeWindow().getTo());
        } else {
            corridorTripListObservable = userService.getCorridorTrips(corridor, corridorFromTimestamp);
        }
        corridorTripListObservable
                .compose(activity.bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(refreshedCorridorTripList -> {
                    corridorPaginatorAdapter.replacePage(refreshedCorridorTripList, currentPosition);
                    activity.hideSpinner();
                }, e -> {
                    activity.hideSpinner();
                    activity.handleError(e, R.string.schedules_error_refreshing);
                });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The minimum is the grandparent's height less the slider height and the top margin,
        // computed once. While the grandparent reports 0 it stays 0 and is retried on the next
        // measure.
        if (minHeight == 0) {
            minHeight = ((ViewGroup) getParent().getParent()).getHeight();
            if (minHeight != 0) {
                Resources resources = getResources();
                int offset = resources.getDimensionPixelSize(R.dimen.schedules_activity_slider_height) +
                        resources.getDimensionPixelSize(R.dimen.schedules_activity_viewpager_top_margin);
                minHeight = minHeight - offset;
            }
        }

        int height = minHeight;
        if (corridorPaginatorAdapter != null && corridorPaginatorAdapter.getItem(getCurrentItem()) != null &&
                corridorPaginatorAdapter.getItem(getCurrentItem()).getTrips() != null) {

            int tripCount = corridorPaginatorAdapter.getItem(getCurrentItem()).getTrips().size();

            // Example: 4 trips with 80px rows and a 120px filler row give 440px; if the minimum is
            // 600px, 600px is used instead.
            int calculatedHeight = tripCount * rowHeightPixel + lastRowHeightPixel;
            if (calculatedHeight < minHeight) {
                calculatedHeight = minHeight;
            }
            height = calculatedHeight;
        }
        // EXACTLY forces this height whatever size the parent offered.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
