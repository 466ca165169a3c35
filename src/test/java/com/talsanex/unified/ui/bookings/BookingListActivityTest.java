package com.talsanex.unified.ui.bookings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talsanex.backend.BackendServer;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;
import com.talsanex.unified.model.Booking;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.CorridorTrip;
import com.talsanex.unified.model.CorridorTripList;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import static com.talsanex.unified.ui.schedules.BookCommuteSeatTest.corridor;
import static com.talsanex.unified.ui.schedules.BookCommuteSeatTest.home;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * J27/J28: My bookings from Home's drawer lists the upcoming bookings, refreshes on a pull, cancels
 * a rider's booking and sends a confirmed driver to the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingListActivityTest {

    private BackendServer server;
    private TimeZone timeZone;

    @Before
    public void setUp() throws Exception {
        timeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        server = AppTestSupport.startBackend();
        AppTestSupport.installPicassoProvider();
        AppTestSupport.signUpMemberWithCard(server, "sam@example.com", "4242424242424242");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend(server);
        TimeZone.setDefault(timeZone);
    }

    /** Books the index-th trip of the page-th schedule page of corridor 2 in the given role. */
    public static Booking book(int page, int index, String role) {
        UserService userService = UserService.getInstance();
        Corridor corridor = corridor(2);
        CorridorTripList list = userService.getCorridorTrips(corridor, 0).blockingGet();
        for (int i = 0; i < page; i++) {
            list = userService.getCorridorTrips(corridor, list.getNextTimeWindow().getFrom(), list.getNextTimeWindow().getTo()).blockingGet();
        }
        CorridorTrip trip = list.getTrips().get(index);
        trip.setRole(role);
        return userService.createBooking(trip, true, false).blockingGet();
    }

    private static BookingListActivity openFromDrawer() {
        HomeActivity home = homeQuietly();
        ((NavigationView) home.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.bookings, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(BookingListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BookingListActivity.class, intent).setup().get();
    }

    private static HomeActivity homeQuietly() {
        try {
            return home();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static View card(BookingListActivity list, int position) {
        RecyclerView cards = list.findViewById(R.id.cardlist_view);
        cards.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return cards.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int cardCount(BookingListActivity list) {
        return ((RecyclerView) list.findViewById(R.id.cardlist_view)).getAdapter().getItemCount();
    }

    private static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        float[] ys = {10, 60, 400};
        for (int i = 0; i < ys.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, ys[i], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    @Test
    public void upcomingBookingsAreListedRefreshedAndCancelled() throws Exception {
        book(1, 0, "RIDER");
        Booking driver = book(2, 0, "DRIVER");
        BookingListActivity list = openFromDrawer();
        assertEquals(2, cardCount(list));

        Booking later = book(1, 1, "RIDER");
        pullDown(list.findViewById(R.id.pull_to_refresh));
        AppTestSupport.waitUntil(() -> cardCount(list) == 3);

        card(list, 0).findViewById(R.id.booking_cancel_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Do you want to cancel this booking?", AppTestSupport.latestDialogMessage());
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitUntil(() -> cardCount(list) == 2);
        List<Booking> left = UserService.getInstance().getUpcomingBookings().blockingGet();
        assertEquals(Arrays.asList(later.getId(), driver.getId()), Arrays.asList(left.get(0).getId(), left.get(1).getId()));

        // A driver's commute booking is cancelled by phone.
        card(list, 1).findViewById(R.id.booking_cancel_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A driver is confirmed for this trip. Please call us to cancel.", AppTestSupport.latestDialogMessage());
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent dial = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+12145550100", dial.getDataString());
        assertEquals(2, cardCount(list));
    }

    @Test
    public void lateCancelWarnsOfTheChargeAndARefusedCancelOffersTheCall() throws Exception {
        System.setProperty("backend.refundCutoffMinutes", String.valueOf(30 * 24 * 60));
        Booking driver;
        try {
            AppTestSupport.stopBackend(server);
            server = AppTestSupport.startBackend();
            AppTestSupport.signUpMemberWithCard(server, "sam@example.com", "4242424242424242");
            driver = book(1, 0, "DRIVER");
        } finally {
            System.clearProperty("backend.refundCutoffMinutes");
        }
        // As stored before the server started to refuse it in the app (say a driver took over).
        Gson gson = new Gson();
        JsonObject json = gson.toJsonTree(driver).getAsJsonObject();
        json.addProperty("cancellationMethod", "AUTOMATIC");
        json.remove("vehicleUnlockToken");
        UserService.getInstance().getUserPersistence().zoomBookingsPersistence.persist(
                Collections.singletonList(gson.fromJson(json, Booking.class)));
        BookingListActivity list = Robolectric.buildActivity(BookingListActivity.class).setup().get();

        card(list, 0).findViewById(R.id.booking_cancel_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This trip departs within 720 hours. If you cancel now you will still be charged. Cancel anyway?",
                AppTestSupport.latestDialogMessage());
        // The server answers once the confirm dialog is gone, as over a real network: an
        // OkCancelDialog closing after the next one is built clears that one's text.
        synchronized (server.state()) {
            AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        AppTestSupport.waitUntil(() -> "A driver is confirmed for this trip. Please call us to cancel.".equals(AppTestSupport.latestDialogMessage()));
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:+12145550100", shadowOf(list).getNextStartedActivity().getDataString());
        assertEquals(1, cardCount(list));
    }
}
