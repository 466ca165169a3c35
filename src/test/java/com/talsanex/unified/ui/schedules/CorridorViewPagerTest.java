/*
 * Tests paging a corridor's trips one time window at a time, against a backend seeded with five
 * days of trips for a daily corridor. After sign-up the schedule opens on the first corridor. The
 * test pages it with loadNextPage and the next button, and checks that each page's window starts
 * where the previous page's next window pointed. It then checks three pull-to-refresh cases: a
 * reload replaces the day's page, a reload answer arriving after the user pages back goes to the
 * day it asked for, and a failed reload keeps the old page. Last, it opens the screen with the
 * backend stopped.
 */
package com.talsanex.unified.ui.schedules;

import com.talsanex.backend.BackendServer;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.MemberHome;
import com.talsanex.unified.R;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.service.UserService;
import com.yalantis.phoenix.PullToRefreshView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.talsanex.unified.AppTestSupport.latestDialogMessage;
import static com.talsanex.unified.AppTestSupport.pullDown;
import static com.talsanex.unified.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Paging a corridor's trips by time window, against five days of a corridor that runs daily. */
@RunWith(RobolectricTestRunner.class)
public class CorridorViewPagerTest {

    /**
     * Kept in a field so tearDown can stop the backend even when an assertion fails partway
     * through.
     */
    private BackendServer backend;

    @After
    public void tearDown() {
        // The seed and day count are JVM-wide system properties, so they are cleared for the tests
        // that run after this one.
        System.clearProperty("backend.seed");
        System.clearProperty("backend.tripDays");
        AppTestSupport.stopBackend(backend);
    }

    private static boolean spinnerShown(SchedulesActivity schedules) {
        // The spinner is looked up by id, so a null result means it is not in the view tree.
        return schedules.findViewById(R.id.spinner_indicator) != null;
    }

    @Test
    public void pagesFollowTheTimeWindowsAndSurviveFailedFetches() throws Exception {
        System.setProperty("backend.seed", "/backend/seed-shared-origin.json");
        // Both properties are set before the backend is started.
        System.setProperty("backend.tripDays", "5");
        backend = MemberHome.startBackendAndSignUp();
        Corridor corridor = UserService.getInstance().getCorridors(0, Corridor.ListDto::getCorridors).blockingGet().get(0);
        SchedulesActivity schedules = Robolectric.buildActivity(SchedulesActivity.class,
                SchedulesActivity.createIntent(RuntimeEnvironment.getApplication(), corridor)).setup().get();
        CorridorViewPager pager = schedules.findViewById(R.id.corridor_departure_pager);
        // Two pages, today and the next service day, are loaded when the screen opens.
        AppTestSupport.waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        CorridorPaginatorAdapter pages = (CorridorPaginatorAdapter) pager.getAdapter();

        // Next twice before the third day is in: the pager waits for it, then moves there.
        pager.loadNextPage();
        // The first call moves to page 1, which is already loaded. The second asks for page 2
        // before it has arrived, so the pager stays on page 1 with the spinner shown until the
        // fetch lands.
        pager.loadNextPage();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(spinnerShown(schedules));
        AppTestSupport.waitUntil(() -> pager.getCurrentItem() == 2);
        assertFalse(spinnerShown(schedules));

        // To the last day; each page starts where the one before said the next one does.
        while (pages.getItem(pager.getCurrentItem()).getNextTimeWindow() != null) {
            int next = pager.getCurrentItem() + 1;
            tap(schedules, R.id.schedule_next_corridor_imagebutton);
            AppTestSupport.waitUntil(() -> pager.getCurrentItem() == next);
            // Page n's current window must start at the next-window start that page n-1 reported.
            assertEquals(pages.getItem(next - 1).getNextTimeWindow().getFrom(), pages.getItem(next).getCurrentTimeWindow().getFrom());
        }
        int last = pager.getCurrentItem();
        tap(schedules, R.id.schedule_next_corridor_imagebutton);
        // Tapping next on the last day adds no page and shows no spinner.
        assertEquals(last + 1, pages.getCount());
        assertFalse(spinnerShown(schedules));

        // A pull reloads the day shown; offline it fails with a message and the day stays.
        Object shown = pages.getItem(last);
        PullToRefreshView pull = schedules.findViewById(R.id.schedules_pull_to_refresh);
        pullDown(pull);
        assertTrue(pull.isRefreshing());
        AppTestSupport.waitUntil(() -> !pull.isRefreshing());
        // A successful reload swaps in a new page object for the day, so the test checks object
        // identity and not equality.
        assertNotSame(shown, pages.getItem(last));
        // Paged back before the reload's answer: the answer goes to the day it was asked for.
        shown = pages.getItem(last);
        Object dayBefore = pages.getItem(last - 1);
        pullDown(pull);
        // Paging back without animation right after the pull makes the reload's answer arrive
        // while another day is shown.
        pager.setCurrentItem(last - 1, false);
        AppTestSupport.waitUntil(() -> !pull.isRefreshing());
        assertNotSame(shown, pages.getItem(last));
        // The day the pager moved to must keep its own page object untouched.
        assertSame(dayBefore, pages.getItem(last - 1));
        pager.setCurrentItem(last, false);
        shown = pages.getItem(last);
        // With the backend stopped the next pull fails. The test expects an error dialog and the
        // very same page object kept for the day.
        backend.stop();
        pullDown(pull);
        AppTestSupport.waitUntil(() -> !pull.isRefreshing());
        assertEquals("The departures could not be refreshed.", latestDialogMessage());
        assertSame(shown, pages.getItem(last));

        // Opened offline: an offline page and a message.
        SchedulesActivity offline = Robolectric.buildActivity(SchedulesActivity.class,
                SchedulesActivity.createIntent(RuntimeEnvironment.getApplication(), corridor)).setup().get();
        AppTestSupport.waitUntil(() -> "The departures could not be loaded.".equals(latestDialogMessage()));
        assertTrue(AppTestSupport.describeScreen(offline).contains("You are offline. Pull down to try again."));
    }
}
