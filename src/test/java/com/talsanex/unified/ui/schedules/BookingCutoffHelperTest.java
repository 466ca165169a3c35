/*
 * Tests how booking cutoffs are worked out for corridor trips, and which confirm dialog is chosen
 * from a trip's driver booking and the member's licence status. Trips and corridors are built from
 * JSON through Gson rather than by hand, so each case states only the fields it needs. The first
 * test checks two things: which cutoff applies to a trip, and how getCutoffTimeForTrip counts back
 * over weekends. The second test logs a user into a freshly reset AppState. It then swaps the
 * licence status on that user, and finally persists a feature toggle that lifts the driver
 * requirement.
 */
package com.talsanex.unified.ui.schedules;

import android.content.Context;

import com.google.gson.Gson;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.model.AppState;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.CorridorTrip;
import com.talsanex.unified.model.FeatureToggleList;
import com.talsanex.unified.model.User;
import com.talsanex.unified.service.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Booking cutoffs, and the confirm dialog chosen by driver and licence status.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingCutoffHelperTest {

    private static final Gson GSON = new Gson();
    /**
     * Seven day flags with the first and last false and the five middle ones true; the assertions
     * below treat the 21st and 22nd as non-service days.
     */
    private static final String WEEKDAYS = "[false,true,true,true,true,true,false]";
    private final Context context = RuntimeEnvironment.getApplication();

    /** Dallas time on a day of February 2026 (the 20th is a Friday, the 23rd a Monday). */
    private static long feb(int day, int hour, int minute) {
        // clear() zeroes the seconds and milliseconds that getInstance fills from the clock.
        // Without it these values would not compare exactly with cutoff times or with the
        // one-millisecond steps below.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago"));
        calendar.clear();
        calendar.set(2026, Calendar.FEBRUARY, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    private static CorridorTrip trip(long effectiveTime, boolean withDriver, String days) {
        // An empty bookingsV2 array means no driver has booked; one booking with role
        // RIDER_OR_DRIVER stands for a booked driver.
        return GSON.fromJson("{\"schedule\":{\"effectiveTime\":" + effectiveTime + ",\"daysOfOperation\":" + days
                + "},\"bookingsV2\":[" + (withDriver ? "{\"role\":\"RIDER_OR_DRIVER\"}" : "") + "]}", CorridorTrip.class);
    }

    @Test
    public void cutoffsCountBackFromTheTripsDayAndCloseJustAfterTheirMinute() {
        // Cutoff times of day are minutes after midnight: 960 is 16:00 and 1200 is 20:00.
        Corridor corridor = GSON.fromJson("{\"bookingCutoffDay\":\"TODAY\",\"bookingCutoffTimeOfDay\":960,"
                + "\"driverBookingCutoffDay\":\"PREV_WEEKDAY\",\"driverBookingCutoffTimeOfDay\":1200}", Corridor.class);
        // No driver yet: the driver cutoff, 20:00 on the weekday before (Friday for a Monday trip).
        CorridorTrip monday = trip(feb(23, 17, 0), false, WEEKDAYS);
        // The cutoff is inclusive: booking at exactly 20:00 Friday is still allowed, and one
        // millisecond later it is refused.
        assertTrue(BookingCutoffHelper.validateBookingCutoffTime(corridor, monday, feb(20, 20, 0)));
        assertFalse(BookingCutoffHelper.validateBookingCutoffTime(corridor, monday, feb(20, 20, 0) + 1));
        // A driver booked (RIDER_OR_DRIVER counts): the rider cutoff, 16:00 on the trip's day.
        CorridorTrip driven = trip(feb(23, 17, 0), true, WEEKDAYS);
        assertTrue(BookingCutoffHelper.validateBookingCutoffTime(corridor, driven, feb(23, 16, 0)));
        // The rider cutoff also closes inside its minute: 16:00 passes and 16:01 fails.
        assertFalse(BookingCutoffHelper.validateBookingCutoffTime(corridor, driven, feb(23, 16, 1)));

        Corridor.BookingCutoffDay prevWeekday = Corridor.BookingCutoffDay.PREV_WEEKDAY;
        // A Sunday trip with PREV_WEEKDAY skips back over Saturday to Friday 20:00. A Saturday
        // trip also lands on that Friday, and a Tuesday trip lands on Monday.
        assertEquals(feb(20, 20, 0), trip(feb(22, 9, 0), false, WEEKDAYS).getCutoffTimeForTrip(prevWeekday, 1200));
        assertEquals(feb(20, 20, 0), trip(feb(21, 9, 0), false, WEEKDAYS).getCutoffTimeForTrip(prevWeekday, 1200));
        assertEquals(feb(23, 20, 0), trip(feb(24, 9, 0), false, WEEKDAYS).getCutoffTimeForTrip(prevWeekday, 1200));
        // YESTERDAY ignores the day flags: a Monday trip with 1350 minutes gets Sunday 22:30.
        assertEquals(feb(22, 22, 30), trip(feb(23, 9, 0), false, WEEKDAYS).getCutoffTimeForTrip(Corridor.BookingCutoffDay.YESTERDAY, 1350));
        // With no cutoff day, the cutoff is on the trip's own day, here 360 minutes, which is
        // 6:00.
        assertEquals(feb(23, 6, 0), trip(feb(23, 9, 0), false, WEEKDAYS).getCutoffTimeForTrip(null, 360));
    }

    @Test
    public void confirmDialogFollowsTheDriverAndTheLicenceStatus() throws Exception {
        // Clears the singletons so AppState and the user left by earlier tests do not leak into
        // the dialog choice.
        AppTestSupport.resetSingletons();
        AppState appState = AppState.getInstance(context);
        appState.login(new User());
        CorridorTrip noDriver = trip(feb(23, 17, 0), false, WEEKDAYS);
        String[] statuses = {"OK", "PENDING", "FAILED", "TIMED_OUT", "UNAVAILABLE"};
        // Each expected string is title|ok button|booking allowed|licence check allowed|cancel
        // button present. Only OK lets a member book the driver seat, and only UNAVAILABLE offers
        // to apply with a cancel button.
        String[] expected = {"Book the driver seat|I'll drive|true|false|true", "Driver needed|OK|false|false|false",
                "Driver needed|OK|false|false|false", "Driver needed|OK|false|false|false", "Driver needed|Apply|false|true|true"};
        for (int i = 0; i < statuses.length; i++) {
            // The whole user is replaced with one that carries just a licence status, so each
            // status in the loop is judged on its own.
            appState.updateUser(GSON.fromJson("{\"driverLicenseCheckStatus\":\"" + statuses[i] + "\"}", User.class));
            BookingCutoffHelper.BookingDialogInfo info = BookingCutoffHelper.getBookingDialogInfo(context, noDriver, "$3.37", "4242");
            assertEquals(expected[i], info.getDialogTitle() + "|" + info.getOkButton() + "|" + info.isBookingAllowed()
                    + "|" + info.isCheckrAllowed() + "|" + (info.getCancelButton() != null));
        }
        // A trip with its driver, or driver booking switched off, books a plain seat whatever the licence.
        BookingCutoffHelper.BookingDialogInfo seat = BookingCutoffHelper.getBookingDialogInfo(context, trip(feb(23, 17, 0), true, WEEKDAYS), "$4.50", "4242");
        // The body puts the price and the card's last digits passed to getBookingDialogInfo into
        // the charge sentence.
        assertEquals("Book a seat|You will be charged $4.50 on your card ending in 4242.", seat.getDialogTitle() + "|" + seat.getDialogBody());
        UserService.getInstance().getUserPersistence().featureTogglesPersistence.persist(GSON.fromJson(
                "{\"featureToggles\":[{\"featureName\":\"driverBookingRequired\",\"value\":0}]}", FeatureToggleList.class));
        // The loop left the licence at UNAVAILABLE, which on its own gave a dialog that does not
        // allow booking, so the allowed booking here comes from the toggle's value of 0.
        assertTrue(BookingCutoffHelper.getBookingDialogInfo(context, noDriver, "$4.50", "4242").isBookingAllowed());
    }
}
