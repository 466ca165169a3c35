/*
 * Drives the bookings list screen in Robolectric against the test backend that BookingTestBase
 * sets up, creating a member and bookings there before the screen opens. Each test opens the list
 * from Home's drawer intent or directly, reaches a card by adapter position through tapCancel, and
 * reads the text of the dialog the tap opens. Cancels are checked on screen by counting adapter
 * items and in UserService's upcoming bookings, whose order matches the card positions. The last
 * test exercises OkCancelDialog alone on a bare Activity.
 */
package com.talsanex.unified.ui.bookings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;
import com.talsanex.unified.model.Booking;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.home.HomeActivity;
import com.talsanex.unified.ui.schedules.BookingTestBase;
import com.talsanex.unified.util.ui.OkCancelDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * J27/J28: My bookings from Home's drawer lists the upcoming bookings, refreshes on a pull, cancels
 * with the refund message, and sends a confirmed driver (CALL_VALET, or a refusal 7018) to the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingListActivityTest extends BookingTestBase {

    /**
     * Message for a cancel that must go by phone; the second test waits for it after the server
     * refuses the in-app cancel.
     */
    private static final String CALL = "A driver is confirmed for this trip. Please call us to cancel.";

    /**
     * Scrolls first so the RecyclerView binds a holder for the position;
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so the
     * idle after the scroll must come before the tap. Returns the text of the dialog the cancel
     * button opened.
     */
    private static String tapCancel(BookingListActivity list, int position) {
        RecyclerView cards = list.findViewById(R.id.cardlist_view);
        cards.scrollToPosition(position);
        AppTestSupport.idle();
        AppTestSupport.tap(cards.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.booking_cancel_view));
        return AppTestSupport.latestDialogMessage();
    }

    /**
     * Counts the adapter's items rather than visible children, so cards scrolled out of view are
     * counted too.
     */
    private static int cardCount(BookingListActivity list) {
        return ((RecyclerView) list.findViewById(R.id.cardlist_view)).getAdapter().getItemCount();
    }

    @Test
    public void upcomingBookingsAreListedRefreshedAndCancelled() throws Exception {
        member("sam@example.com", "4242424242424242", null);
        book(1, 0, "RIDER");
        Booking driver = book(2, 0, "DRIVER");
        HomeActivity home = home();
        // The drawer tap yields the intent Home would start; the test builds the list from it
        // because Robolectric only records started activities.
        BookingListActivity list = Robolectric.buildActivity(BookingListActivity.class,
                AppTestSupport.tapDrawerItem(home, R.id.bookings)).setup().get();
        assertEquals(2, cardCount(list));

        // Created after the screen loaded, so only the pull to refresh can bring the count from 2
        // to 3.
        Booking later = book(1, 1, "RIDER");
        AppTestSupport.pullDown(list.findViewById(R.id.pull_to_refresh));
        AppTestSupport.waitUntil(() -> cardCount(list) == 3);

        // Position 0 holds the first rider booking; once it is cancelled, the service's first
        // upcoming booking is the one added later, so the server's list has lost it too.
        assertEquals("Do you want to cancel this booking?", tapCancel(list, 0));
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitUntil(() -> cardCount(list) == 2);
        assertEquals(later.getId(), UserService.getInstance().getUpcomingBookings().blockingGet().get(0).getId());

        // A driver's commute booking is cancelled by phone.
        assertEquals(CALL, tapCancel(list, 1));
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Here the positive button opens the dialer instead of cancelling: the intent carries the
        // number as a tel: URI, and the driver booking is still second in the upcoming list.
        Intent dial = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+12145550100", dial.getDataString());
        assertEquals(driver.getId(), UserService.getInstance().getUpcomingBookings().blockingGet().get(1).getId());
    }

    @Test
    public void lateCancelWarnsOfTheChargeAndARefusedCancelOffersTheCall() throws Exception {
        // 30 × 24 × 60 = 43200 minutes, which the warning below shows as 720 hours; the backend is
        // restarted while the property is set, and clearing it in finally keeps it out of later
        // tests even if the restart throws.
        System.setProperty("backend.refundCutoffMinutes", String.valueOf(30 * 24 * 60));
        try {
            stopBackend();
            startBackend();
        } finally {
            System.clearProperty("backend.refundCutoffMinutes");
        }
        member("sam@example.com", "4242424242424242", null);
        // A driver's booking as stored before the server began to refuse its cancelling in the app.
        Gson gson = new Gson();
        // Serialises a fresh driver booking to JSON, marks it AUTOMATIC and drops its
        // vehicleUnlockToken, then writes the result straight into the bookings persistence so the
        // screen loads this stored form.
        JsonObject stored = gson.toJsonTree(book(1, 0, "DRIVER")).getAsJsonObject();
        stored.addProperty("cancellationMethod", "AUTOMATIC");
        stored.remove("vehicleUnlockToken");
        UserService.getInstance().getUserPersistence().zoomBookingsPersistence.persist(
                Collections.singletonList(gson.fromJson(stored, Booking.class)));
        // Built without the drawer intent; its single card is the stored booking.
        BookingListActivity list = Robolectric.buildActivity(BookingListActivity.class).setup().get();

        assertEquals("This trip departs within 720 hours. If you cancel now you will still be charged. Cancel anyway?", tapCancel(list, 0));
        // The server answers after the confirm dialog has closed, as over a real network: an
        // OkCancelDialog that closes after the next one is built clears that one's text.
        synchronized (server.state()) {
            AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        // The refusal arrives asynchronously; its dialog's positive button dials the same number,
        // and the card stays because nothing was cancelled.
        AppTestSupport.waitUntil(() -> CALL.equals(AppTestSupport.latestDialogMessage()));
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:+12145550100", shadowOf(list).getNextStartedActivity().getDataString());
        assertEquals(1, cardCount(list));
    }

    /** The confirm dialog these screens use: rotations keep it, and a button runs its callback alone. */
    @Test
    public void confirmDialogOutlivesRotationAndRunsOnlyThePressedButton() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        List<String> calls = new ArrayList<>();
        new OkCancelDialog(screen.get(), "Cancel booking", "Cancel it?", "Confirm", "Not now",
                (dialog, which) -> calls.add("confirm"), (dialog, which) -> calls.add("not now")).show();
        // Two recreations in a row check that the dialog survives being restored from an already
        // restored instance; idling first lets each one settle.
        for (int i = 0; i < 2; i++) {
            AppTestSupport.idle();
            screen.recreate();
        }
        AppTestSupport.idle();
        assertEquals("Cancel it?", AppTestSupport.latestDialogMessage());
        // No callback may run during the rotations; the positive click then runs the confirm
        // callback and no other.
        assertEquals(Collections.emptyList(), calls);
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("confirm"), calls);
    }
}
