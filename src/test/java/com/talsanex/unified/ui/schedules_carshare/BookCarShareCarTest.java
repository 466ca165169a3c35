package com.talsanex.unified.ui.schedules_carshare;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talsanex.backend.BackendServer;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;
import com.talsanex.unified.model.Booking;
import com.talsanex.unified.model.CorridorTrip;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.driverlicense.EnterDriverLicenseActivity;
import com.talsanex.unified.ui.home.CSReservationConfirmedActivity;
import com.talsanex.unified.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.TimeZone;

import static com.talsanex.unified.ui.schedules.BookCommuteSeatTest.bookFirstTrip;
import static com.talsanex.unified.ui.schedules.BookCommuteSeatTest.corridor;
import static com.talsanex.unified.ui.schedules.BookCommuteSeatTest.firstSeatButton;
import static com.talsanex.unified.ui.schedules.BookCommuteSeatTest.firstTrip;
import static com.talsanex.unified.ui.schedules.BookCommuteSeatTest.home;
import static com.talsanex.unified.ui.schedules.BookCommuteSeatTest.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * J24/J25: booking a car-share car from its schedule, opened from Home, to the car-share
 * confirmation screen; the licence and time rules before the confirm dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BookCarShareCarTest {

    private BackendServer server;
    private TimeZone timeZone;
    private long me;

    @Before
    public void setUp() throws Exception {
        timeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        server = AppTestSupport.startBackend();
        AppTestSupport.installPicassoProvider();
        me = AppTestSupport.signUpMemberWithCard(server, "sam@example.com", "4242424242424242");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend(server);
        TimeZone.setDefault(timeZone);
    }

    private void licence(String status) {
        server.state().setDriverLicenseStatus(me, status);
        UserService.getInstance().getOwnUser().blockingGet();
    }

    @Test
    public void approvedDriverBooksACarToItsConfirmation() throws Exception {
        licence("OK");
        HomeActivity home = home();
        home.startActivityForResult(CSSchedulesActivity.createIntent(home, corridor(10)), 1969);
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        CSSchedulesActivity schedules = open(CSSchedulesActivity.class, opened.intent, true).get();
        assertEquals("Book car", firstSeatButton(schedules).getText().toString());
        bookFirstTrip(schedules, "You will be charged $12.00 on your card ending in 4242.");
        AppTestSupport.waitUntil(schedules::isFinishing);
        Intent result = shadowOf(schedules).getResultIntent();
        assertEquals("DRIVER", ((Booking) result.getSerializableExtra("BOOKING")).getRole());

        shadowOf(home).receiveResult(opened.intent, 1969, result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShadowActivity.IntentForResult confirmation = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CSReservationConfirmedActivity.class.getName(), confirmation.intent.getComponent().getClassName());
        Activity confirmed = Robolectric.buildActivity(CSReservationConfirmedActivity.class, confirmation.intent).setup().get();
        String departure = ((TextView) confirmed.findViewById(R.id.departure_date)).getText().toString();
        assertEquals(true, departure.endsWith("from 7:00 AM (return by 9:00 PM)"));
        assertEquals("$12.00", ((TextView) confirmed.findViewById(R.id.booking_value_tripcost)).getText().toString());
        assertEquals(View.GONE, confirmed.findViewById(R.id.carma_booking_return_button_wrapper).getVisibility());
    }

    @Test
    public void licenceAndReturnTimeDecideBeforeTheConfirmDialog() throws Exception {
        CSSchedulesActivity schedules = open(CSSchedulesActivity.class,
                CSSchedulesActivity.createIntent(home(), corridor(10)), true).get();
        firstSeatButton(schedules).performClick();
        AppTestSupport.waitUntil(() -> "Add your driver license to book a car.".equals(AppTestSupport.latestDialogMessage()));
        AppTestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(EnterDriverLicenseActivity.class.getName(), AppTestSupport.nextStartedClass(schedules));

        licence("PENDING");
        firstSeatButton(schedules).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("We are still checking your driver license.", AppTestSupport.latestDialogMessage());
        licence("FAILED");
        firstSeatButton(schedules).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A verified driver license is needed to book a car.", AppTestSupport.latestDialogMessage());

        // A car whose window ends within 30 minutes is refused even to an approved driver.
        licence("OK");
        Gson gson = new Gson();
        JsonObject late = gson.toJsonTree(firstTrip(schedules)).getAsJsonObject();
        long duration = (21 - 7) * 3_600_000L;
        late.getAsJsonObject("schedule").addProperty("effectiveTime", System.currentTimeMillis() - duration + 20 * 60_000);
        CorridorTrip trip = gson.fromJson(late, CorridorTrip.class);
        schedules.onTripClick(trip, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Booking for this car closed at " + CorridorPaginatorPageCarShare.sdf.format(
                trip.getActiveUntilTime(duration) - 1_800_000) + ".", AppTestSupport.latestDialogMessage());
    }
}
