/*
 * Books commute seats through the schedules screen against the backend. The first test books a
 * driver seat from Home and follows the confirmation to the return trip. The second has another
 * member take the driver seat just before this member confirms. Two tests leave a pending payment
 * that the polling service resolves to a decline, shown as a dialog or, once the screen is gone,
 * as a notification. The last checks the order of the checks on a trip tap. Members and the Home
 * and schedules screens come from BookingTestBase, and results between screens are fed back with
 * receiveResult.
 */
package com.talsanex.unified.ui.schedules;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.Booking;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.CorridorTrip;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.home.CarmaReservationConfirmedActivity;
import com.talsanex.unified.ui.home.HomeActivity;
import com.talsanex.unified.ui.payments.PaymentsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J23/J25: a commute seat booked from the schedule Home opens, to the confirmation and the return
 * trip; a driver seat taken meanwhile (7007); a pending payment polled to its failure; the checks
 * before the confirm dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BookCommuteSeatTest extends BookingTestBase {

    /**
     * Opening of the confirm text; each test appends the last four digits of the member's card and
     * a full stop.
     */
    private static final String DRIVE = "This trip needs a driver. Drive it for $3.37, charged on your card ending in ";

    @Test
    public void memberBooksADriverSeatThenTheReturnTrip() throws Exception {
        member("sam@example.com", "4242424242424242", "OK");
        HomeActivity home = home();
        // Returns the confirmation screen as Home started it for a result; the expected confirm
        // text ends with the card's last four digits, 4242.
        ShadowActivity.IntentForResult confirmation = bookFromHome(home, SchedulesActivity.class,
                SchedulesActivity.createIntent(home, corridor(2)), DRIVE + "4242.");
        // The confirmation uses request code 1970, while the return schedules below use 1969.
        assertEquals(1970, confirmation.requestCode);
        Booking booking = (Booking) confirmation.intent.getSerializableExtra("carma_booking_intent_key");
        assertEquals("DRIVER", booking.getRole());
        // The new booking is the first of the member's upcoming bookings.
        assertEquals(booking.getId(), UserService.getInstance().getUpcomingBookings().blockingGet().get(0).getId());
        Activity confirmed = Robolectric.buildActivity(CarmaReservationConfirmedActivity.class, confirmation.intent).setup().get();
        // The confirmation shows the same $3.37 as the confirm text.
        assertEquals("$3.37", ((TextView) confirmed.findViewById(R.id.booking_value_tripcost)).getText().toString());
        confirmed.findViewById(R.id.carma_booking_return_button).performClick();
        AppTestSupport.waitUntil(confirmed::isFinishing);

        // Feeding the confirmation's result to Home makes it start the schedules for the return
        // trip.
        shadowOf(home).receiveResult(confirmation.intent, Activity.RESULT_OK, shadowOf(confirmed).getResultIntent());
        ShadowActivity.IntentForResult back = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1969, back.requestCode);
        // The return schedules get corridor 1 and the booked trip's timestamp, and their first
        // trip comes after that timestamp.
        assertEquals(1, ((Corridor) back.intent.getSerializableExtra("schedules_intent_extras_key")).getId());
        assertEquals(booking.getTimestamp(), back.intent.getLongExtra("schedules_intent_extras_key_timestamp", 0));
        CorridorTrip returnTrip = firstTrip(open(SchedulesActivity.class, back.intent, false).get());
        assertEquals(1, returnTrip.getCorridorId());
        assertTrue(returnTrip.getSchedule().getEffectiveTime() > booking.getTimestamp());

        // A return corridor that can't be loaded: Return says so and the screen stays usable.
        Corridor noReturn = (Corridor) confirmation.intent.getSerializableExtra("carma_corridor_intent_key");
        // A reverse corridor id of 99, which the backend can't load.
        noReturn.setReverseCorridorId(99);
        Activity stranded = Robolectric.buildActivity(CarmaReservationConfirmedActivity.class,
                new Intent(confirmation.intent).putExtra("carma_corridor_intent_key", noReturn)).setup().get();
        stranded.findViewById(R.id.carma_booking_return_button).performClick();
        AppTestSupport.waitUntil(() -> AppTestSupport.latestDialogMessage() != null);
        assertFalse(stranded.isFinishing());
        // The spinner view is gone once the failure is shown.
        assertNull(stranded.findViewById(R.id.spinner_indicator));
    }

    @Test
    public void driverSeatTakenMeanwhileIsBookedAsRider() throws Exception {
        // The first member's id and token are kept before logging out, so the test can later book
        // as that member directly over HTTP.
        long other = member("alex@example.com", "4242424242424242", null);
        String otherToken = AppState.getInstance(RuntimeEnvironment.getApplication()).getUser().getDenaliOAuthAccessToken();
        UserService.getInstance().logout();
        member("sam@example.com", "4242424242424242", "OK");
        SchedulesActivity schedules = open(SchedulesActivity.class, SchedulesActivity.createIntent(home(), corridor(2)), true).get();
        CorridorTrip trip = firstTrip(schedules);
        // Another member's app takes the driver seat while this page is shown.
        HttpURLConnection post = (HttpURLConnection) new URL(server.getBaseUrl() + "api/member/" + other + "/zoombookings").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "Bearer " + otherToken);
        post.setRequestProperty("Content-Type", "application/json");
        // The body names the shown trip and the driver role and is sent with the other member's
        // bearer token; 200 means the seat is now taken.
        post.getOutputStream().write(("{\"tripId\":" + trip.getId() + ",\"role\":\"DRIVER\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());

        bookFirstTrip(schedules, DRIVE + "4242.");
        // Booking the driver seat now meets the conflict and offers a rider seat at $4.50.
        // Accepting books it, and the screen finishes with the booking under BOOKING.
        AppTestSupport.waitUntil(() -> "Someone else just booked the driver seat. Book a rider seat for $4.50 instead?"
                .equals(AppTestSupport.latestDialogMessage()));
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitUntil(schedules::isFinishing);
        Booking booking = (Booking) shadowOf(schedules).getResultIntent().getSerializableExtra("BOOKING");
        assertEquals("RIDER", booking.getRole());
        assertEquals(trip.getId(), booking.getTrip().getId());
    }

    /** A booking whose payment the backend declines after a while; the polling service is started, not run. */
    private ActivityController<SchedulesActivity> bookWithADeclinedPendingPayment() throws Exception {
        // Set before the backend restarts so the new server reads a 700 ms payment delay; clearing
        // it in finally keeps it from reaching other tests even if the restart fails.
        System.setProperty("backend.paymentDelayMillis", "700");
        try {
            stopBackend();
            startBackend();
        } finally {
            System.clearProperty("backend.paymentDelayMillis");
        }
        // The confirm text then ends with this card's last four digits, 0002.
        member("sam@example.com", "4000000000000002", "OK");
        ActivityController<SchedulesActivity> schedules = open(SchedulesActivity.class, SchedulesActivity.createIntent(home(), corridor(2)), true);
        bookFirstTrip(schedules.get(), DRIVE + "0002.");
        // Waits until the polling service's start has been recorded on the application.
        AppTestSupport.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        return schedules;
    }

    private static void runPollingService() {
        // Builds the service from the recorded intent and delivers one start command with no flags
        // and start id 1.
        Robolectric.buildService(BookingPaymentStatePollingService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void pendingPaymentIsPolledUntilItFails() throws Exception {
        SchedulesActivity schedules = bookWithADeclinedPendingPayment().get();
        runPollingService();
        // With the schedules screen still alive, the decline arrives as a dialog and the screen
        // stays open.
        AppTestSupport.waitUntil(() -> "Your card was declined. Please use another card.".equals(AppTestSupport.latestDialogMessage()));
        assertFalse(schedules.isFinishing());
    }

    @Test
    public void aPaymentResultAfterTheScheduleClosedIsANotification() throws Exception {
        // The schedules screen is destroyed before the service runs, so no screen is left to show
        // the result.
        bookWithADeclinedPendingPayment().pause().stop().destroy();
        runPollingService();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The decline then appears as notification 101, titled Booking failed.
        AppTestSupport.waitUntil(() -> shadowOf(notifications).getNotification(101) != null);
        assertEquals("Booking failed", shadowOf(notifications).getNotification(101).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /**
     * Calls the tap handler directly with the trip and the existing-booking flag, runs posted work
     * and returns the message of the dialog it shows.
     */
    private static String tap(SchedulesActivity schedules, CorridorTrip trip, boolean existBooking) {
        schedules.onTripClick(trip, existBooking);
        AppTestSupport.idle();
        return AppTestSupport.latestDialogMessage();
    }

    @Test
    public void checksBeforeTheConfirmDialogComeInOrder() throws Exception {
        // A member without a card, so the tap can reach the payment check.
        member("sam@example.com", null, null);
        // A corridor whose driver cutoff (midnight the day before) has passed for any trip of today.
        Gson gson = new Gson();
        JsonObject closed = gson.toJsonTree(corridor(2)).getAsJsonObject();
        // Both cutoff fields are overwritten in the corridor's JSON before it is turned back into
        // a Corridor.
        closed.addProperty("driverBookingCutoffDay", "YESTERDAY");
        closed.addProperty("driverBookingCutoffTimeOfDay", 0);
        ActivityController<SchedulesActivity> controller = open(SchedulesActivity.class,
                SchedulesActivity.createIntent(RuntimeEnvironment.getApplication(), gson.fromJson(closed, Corridor.class)), false);
        SchedulesActivity schedules = controller.get();
        // The first trip is copied through JSON without its corridor and moved to ten minutes from
        // now, 600000 ms.
        JsonObject soon = gson.toJsonTree(firstTrip(schedules)).getAsJsonObject();
        soon.remove("corridor");
        JsonObject schedule = soon.getAsJsonObject("schedule");
        schedule.addProperty("effectiveTime", System.currentTimeMillis() + 600_000);
        schedule.addProperty("baseEffectiveTime", System.currentTimeMillis() + 600_000);
        CorridorTrip trip = gson.fromJson(soon, CorridorTrip.class);
        // The same JSON is parsed twice. trip keeps a base time ten minutes ahead, while departed
        // gets a base time of now and so counts as departed, though its effective time is still
        // ahead.
        schedule.addProperty("baseEffectiveTime", System.currentTimeMillis());
        CorridorTrip departed = gson.fromJson(soon, CorridorTrip.class);

        // The existing-booking check comes first and wins even for a departed trip. Without it the
        // departure check answers, and a trip still ahead then meets the missing card.
        assertEquals("You already have a booking on this day.", tap(schedules, departed, true));
        assertEquals("This trip has already departed. Please choose another one.", tap(schedules, departed, false));
        assertEquals("Please add a payment card before booking.", tap(schedules, trip, false));
        // Accepting the card prompt opens the payments screen.
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PaymentsActivity.class.getName(), AppTestSupport.nextStartedClass(schedules));

        // Back from the payments screen with a card: the cards are fetched again, a tap made
        // meanwhile waits for them, then meets the cutoff.
        AppTestSupport.addDefaultCard("4242424242424242");
        // Pausing and resuming fetches the cards again, and the tap right after must wait for
        // them.
        controller.pause().resume();
        schedules.onTripClick(trip, false);
        // String.valueOf turns a missing message into the text null, so the wait can poll before
        // any dialog is shown.
        AppTestSupport.waitUntil(() -> String.valueOf(AppTestSupport.latestDialogMessage()).startsWith("Booking for "));
    }
}
