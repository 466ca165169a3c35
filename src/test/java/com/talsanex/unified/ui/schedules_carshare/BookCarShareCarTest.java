/*
 * Drives car-share booking through Robolectric screens, using the member, corridor and booking
 * helpers of BookingTestBase. One test takes a driver with an approved licence from Home through
 * the charge dialog to the reservation-confirmed screen. The other test keeps one schedule screen
 * open, changes the member's licence state between taps, and checks the dialog each state brings.
 * It ends by feeding in a trip whose booking window is nearly over.
 */
package com.talsanex.unified.ui.schedules_carshare;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;
import com.talsanex.unified.model.CorridorTrip;
import com.talsanex.unified.ui.driverlicense.EnterDriverLicenseActivity;
import com.talsanex.unified.ui.home.CSReservationConfirmedActivity;
import com.talsanex.unified.ui.home.HomeActivity;
import com.talsanex.unified.ui.schedules.BookingTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J24/J25: a car-share car booked from the schedule Home opens, to its confirmation; the licence
 * and return-time rules before the confirm dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BookCarShareCarTest extends BookingTestBase {

    @Test
    public void approvedDriverBooksACarToItsConfirmation() throws Exception {
        // The third argument is the licence state: "OK" lets the booking reach the charge dialog,
        // while null in the next test brings the add-licence dialog.
        member("sam@example.com", "4242424242424242", "OK");
        HomeActivity home = home();
        // bookFromHome checks that the charge dialog names the last four digits of the member's
        // card, 4242. The confirmation activity is then built from the intent that booking
        // started.
        Activity confirmed = Robolectric.buildActivity(CSReservationConfirmedActivity.class, bookFromHome(home, CSSchedulesActivity.class,
                CSSchedulesActivity.createIntent(home, corridor(10)), "You will be charged $12.00 on your card ending in 4242.").intent).setup().get();
        assertTrue(((TextView) confirmed.findViewById(R.id.departure_date)).getText().toString().endsWith("from 7:00 AM (return by 9:00 PM)"));
        assertEquals("$12.00", ((TextView) confirmed.findViewById(R.id.booking_value_tripcost)).getText().toString());
        // The return-button block stays hidden on this car-share confirmation.
        assertEquals(View.GONE, confirmed.findViewById(R.id.carma_booking_return_button_wrapper).getVisibility());
    }

    /**
     * Gives the dialog text after a single tap, so the caller can compare each licence state's
     * message directly.
     */
    private static String tapFirstCar(CSSchedulesActivity schedules) {
        AppTestSupport.tap(firstSeatButton(schedules));
        return AppTestSupport.latestDialogMessage();
    }

    @Test
    public void licenceAndReturnTimeDecideBeforeTheConfirmDialog() throws Exception {
        // The member's id is kept so licence() can change the state later while the schedule
        // screen stays open.
        long me = member("sam@example.com", "4242424242424242", null);
        CSSchedulesActivity schedules = open(CSSchedulesActivity.class, CSSchedulesActivity.createIntent(home(), corridor(10)), true).get();
        firstSeatButton(schedules).performClick();
        // The licence dialog appears after the tap, so the test waits for its exact message.
        AppTestSupport.waitUntil(() -> "Add your driver license to book a car.".equals(AppTestSupport.latestDialogMessage()));
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button leads to the licence entry screen.
        assertEquals(EnterDriverLicenseActivity.class.getName(), AppTestSupport.nextStartedClass(schedules));
        // Each later tap re-reads the licence state, so PENDING and FAILED each bring their own
        // message.
        licence(me, "PENDING");
        assertEquals("We are still checking your driver license.", tapFirstCar(schedules));
        licence(me, "FAILED");
        assertEquals("A verified driver license is needed to book a car.", tapFirstCar(schedules));

        // A car whose window ends within 30 minutes is refused even to an approved driver.
        licence(me, "OK");
        // The first trip is copied through JSON so its schedule's effectiveTime can be rewritten,
        // then rebuilt as a CorridorTrip.
        Gson gson = new Gson();
        JsonObject late = gson.toJsonTree(firstTrip(schedules)).getAsJsonObject();
        // A 14-hour window in milliseconds: 14 × 3,600,000 = 50,400,000.
        long window = 14 * 3_600_000L;
        // Now minus 14 hours plus 20 minutes, so start plus window falls 20 minutes from now,
        // inside the 30-minute cutoff.
        late.getAsJsonObject("schedule").addProperty("effectiveTime", System.currentTimeMillis() - window + 20 * 60_000);
        CorridorTrip trip = gson.fromJson(late, CorridorTrip.class);
        // The altered trip is not in the list, so it is passed to the click handler directly.
        schedules.onTripClick(trip, false);
        AppTestSupport.idle();
        // The closing time shown is the trip's active-until time minus 1,800,000 ms (30 minutes),
        // formatted with the paginator's shared formatter.
        assertEquals("Booking for this car closed at " + CorridorPaginatorPageCarShare.sdf.format(
                trip.getActiveUntilTime(window) - 1_800_000) + ".", AppTestSupport.latestDialogMessage());
    }
}
