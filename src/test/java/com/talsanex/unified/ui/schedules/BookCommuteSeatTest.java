package com.talsanex.unified.ui.schedules;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talsanex.backend.BackendServer;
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
import com.stripe.android.model.Card;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J23/J25: booking a commute seat from a corridor's schedule, as Home opens it, to the
 * confirmation screen and the return trip; the payment states, a driver seat taken meanwhile and
 * the checks made before the confirm dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BookCommuteSeatTest {

    private static final Gson GSON = new Gson();
    private BackendServer server;
    private TimeZone timeZone;

    @Before
    public void setUp() throws Exception {
        timeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        server = AppTestSupport.startBackend();
        AppTestSupport.installPicassoProvider();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend(server);
        System.clearProperty("backend.paymentDelayMillis");
        TimeZone.setDefault(timeZone);
    }

    public static Corridor corridor(int id) {
        for (Corridor c : UserService.getInstance().getCorridors(System.currentTimeMillis(), list -> {
            List<Corridor> all = new ArrayList<>(list.getCorridors());
            all.addAll(list.getShareCorridors());
            return all;
        }).blockingGet()) {
            if (c.getId() == id) return c;
        }
        throw new AssertionError("no corridor " + id);
    }

    /** Home from the launcher; on resume it loads (and stores) the member's upcoming bookings. */
    public static HomeActivity home() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup().get();
        AppTestSupport.waitUntil(() -> UserService.getInstance().getUserPersistence().zoomBookingsPersistence.get() != null);
        return home;
    }

    /** Opens the schedule and, with nextDay, pages to the next service day (after today, so before every cutoff). */
    public static <T extends SchedulesActivity> ActivityController<T> open(Class<T> type, Intent intent, boolean nextDay) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CorridorViewPager pager = controller.get().findViewById(R.id.corridor_departure_pager);
        AppTestSupport.waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() >= 2);
        if (nextDay) {
            controller.get().findViewById(R.id.schedule_next_corridor_imagebutton).performClick();
            AppTestSupport.waitUntil(() -> pager.getCurrentItem() == 1);
        }
        return controller;
    }

    /** The first trip of the page shown, and its seat button. */
    public static CorridorTrip firstTrip(SchedulesActivity schedules) {
        CorridorViewPager pager = schedules.findViewById(R.id.corridor_departure_pager);
        return ((CorridorPaginatorAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getTrips().get(0);
    }

    public static TextView firstSeatButton(SchedulesActivity schedules) {
        CorridorViewPager pager = schedules.findViewById(R.id.corridor_departure_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getTag() == ((CorridorPaginatorAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())) {
                ViewGroup rows = pager.getChildAt(i).findViewById(R.id.schedules_list_container);
                return rows.getChildAt(0).findViewById(R.id.available_seats_button);
            }
        }
        throw new AssertionError("page not shown");
    }

    /** Taps the seat, waits for the confirm dialog, checks its text and confirms. */
    public static void bookFirstTrip(SchedulesActivity schedules, String dialogText) throws Exception {
        firstSeatButton(schedules).performClick();
        AppTestSupport.waitUntil(() -> AppTestSupport.latestDialogMessage() != null);
        assertEquals(dialogText, AppTestSupport.latestDialogMessage());
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void memberBooksADriverSeatThenTheReturnTrip() throws Exception {
        long me = AppTestSupport.signUpMemberWithCard(server, "sam@example.com", "4242424242424242");
        server.state().setDriverLicenseStatus(me, "OK");
        UserService.getInstance().getOwnUser().blockingGet();

        HomeActivity home = home();
        home.startActivityForResult(SchedulesActivity.createIntent(home, corridor(2)), 1969);
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        SchedulesActivity schedules = open(SchedulesActivity.class, opened.intent, true).get();
        bookFirstTrip(schedules, "This trip needs a driver. Drive it for $3.37, charged on your card ending in 4242.");
        AppTestSupport.waitUntil(schedules::isFinishing);
        assertEquals(1969, shadowOf(schedules).getResultCode());
        Intent result = shadowOf(schedules).getResultIntent();
        Booking booking = (Booking) result.getSerializableExtra("BOOKING");
        assertEquals("DRIVER", booking.getRole());
        assertEquals(booking.getId(), UserService.getInstance().getUpcomingBookings().blockingGet().get(0).getId());

        shadowOf(home).receiveResult(opened.intent, 1969, result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShadowActivity.IntentForResult confirmation = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1970, confirmation.requestCode);
        Activity confirmed = Robolectric.buildActivity(CarmaReservationConfirmedActivity.class, confirmation.intent).setup().get();
        assertEquals("$3.37", ((TextView) confirmed.findViewById(R.id.booking_value_tripcost)).getText().toString());
        confirmed.findViewById(R.id.carma_booking_return_button).performClick();
        AppTestSupport.waitUntil(confirmed::isFinishing);

        shadowOf(home).receiveResult(confirmation.intent, Activity.RESULT_OK, shadowOf(confirmed).getResultIntent());
        ShadowActivity.IntentForResult back = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1969, back.requestCode);
        assertEquals(1, ((Corridor) back.intent.getSerializableExtra("schedules_intent_extras_key")).getId());
        assertEquals(booking.getTimestamp(), back.intent.getLongExtra("schedules_intent_extras_key_timestamp", 0));
    }

    @Test
    public void driverSeatTakenMeanwhileIsBookedAsRider() throws Exception {
        long other = AppTestSupport.signUpMemberWithCard(server, "alex@example.com", "4242424242424242");
        String otherToken = AppState.getInstance(RuntimeEnvironment.getApplication()).getUser().getDenaliOAuthAccessToken();
        UserService.getInstance().logout();
        long me = AppTestSupport.signUpMemberWithCard(server, "sam@example.com", "4242424242424242");
        server.state().setDriverLicenseStatus(me, "OK");
        UserService.getInstance().getOwnUser().blockingGet();

        SchedulesActivity schedules = open(SchedulesActivity.class, SchedulesActivity.createIntent(RuntimeEnvironment.getApplication(), corridor(2)), true).get();
        CorridorTrip trip = firstTrip(schedules);
        HttpURLConnection post = (HttpURLConnection) new URL(server.getBaseUrl() + "api/member/" + other + "/zoombookings").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "Bearer " + otherToken);
        post.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = post.getOutputStream()) {
            out.write(("{\"tripId\":" + trip.getId() + ",\"role\":\"DRIVER\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());

        bookFirstTrip(schedules, "This trip needs a driver. Drive it for $3.37, charged on your card ending in 4242.");
        AppTestSupport.waitUntil(() -> "Someone else just booked the driver seat. Book a rider seat for $4.50 instead?"
                .equals(AppTestSupport.latestDialogMessage()));
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitUntil(schedules::isFinishing);
        Booking booking = (Booking) shadowOf(schedules).getResultIntent().getSerializableExtra("BOOKING");
        assertEquals("RIDER", booking.getRole());
        assertEquals(trip.getId(), booking.getTrip().getId());
    }

    @Test
    public void pendingPaymentIsPolledUntilItFails() throws Exception {
        System.setProperty("backend.paymentDelayMillis", "700");
        AppTestSupport.stopBackend(server);
        server = AppTestSupport.startBackend();
        long me = AppTestSupport.signUpMemberWithCard(server, "sam@example.com", "4000000000000002");
        server.state().setDriverLicenseStatus(me, "OK");
        UserService.getInstance().getOwnUser().blockingGet();

        HomeActivity home = home();
        SchedulesActivity schedules = open(SchedulesActivity.class, SchedulesActivity.createIntent(home, corridor(2)), true).get();
        bookFirstTrip(schedules, "This trip needs a driver. Drive it for $3.37, charged on your card ending in 0002.");
        AppTestSupport.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent polling = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(BookingPaymentStatePollingService.class, polling).create().startCommand(0, 1);
        AppTestSupport.waitUntil(() -> "Your card was declined. Please use another card.".equals(AppTestSupport.latestDialogMessage()));
        assertTrue(!schedules.isFinishing());
    }

    @Test
    public void checksBeforeTheConfirmDialogComeInOrder() throws Exception {
        AppTestSupport.signUpMemberWithCard(server, "sam@example.com", null);
        // A corridor whose driver cutoff (midnight the day before) has passed for any trip of today.
        JsonObject closed = GSON.toJsonTree(corridor(2)).getAsJsonObject();
        closed.addProperty("driverBookingCutoffDay", "YESTERDAY");
        closed.addProperty("driverBookingCutoffTimeOfDay", 0);
        ActivityController<SchedulesActivity> controller = open(SchedulesActivity.class, SchedulesActivity.createIntent(
                RuntimeEnvironment.getApplication(), GSON.fromJson(closed, Corridor.class)), false);
        SchedulesActivity schedules = controller.get();
        JsonObject soon = GSON.toJsonTree(firstTrip(schedules)).getAsJsonObject();
        soon.remove("corridor");
        long inTenMinutes = System.currentTimeMillis() + 600_000;
        soon.getAsJsonObject("schedule").addProperty("effectiveTime", inTenMinutes);
        soon.getAsJsonObject("schedule").addProperty("baseEffectiveTime", inTenMinutes);
        CorridorTrip trip = GSON.fromJson(soon, CorridorTrip.class);
        soon.getAsJsonObject("schedule").addProperty("baseEffectiveTime", System.currentTimeMillis());
        CorridorTrip departed = GSON.fromJson(soon, CorridorTrip.class);

        schedules.onTripClick(departed, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You already have a booking on this day.", AppTestSupport.latestDialogMessage());
        schedules.onTripClick(departed, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This trip has already departed. Please choose another one.", AppTestSupport.latestDialogMessage());
        schedules.onTripClick(trip, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please add a payment card before booking.", AppTestSupport.latestDialogMessage());
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PaymentsActivity.class.getName(), AppTestSupport.nextStartedClass(schedules));

        // Back from the payments screen with a card: the cards are fetched again and a tap made
        // meanwhile waits for them, then meets the cutoff.
        UserService.getInstance().addCreditCard(new Card("4242424242424242", 12, 30, "123"), true).blockingGet();
        controller.pause().resume();
        schedules.onTripClick(trip, false);
        AppTestSupport.waitUntil(() -> AppTestSupport.latestDialogMessage() != null
                && AppTestSupport.latestDialogMessage().startsWith("Booking for "));
    }
}
