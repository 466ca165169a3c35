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
import com.talsanex.unified.util.dates.TimeFormatter;

import org.junit.After;
import org.junit.Before;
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
 * The booking cutoffs, the cutoff message and the confirm dialog chosen by licence status.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingCutoffHelperTest {

    private static final Gson GSON = new Gson();
    private final Context context = RuntimeEnvironment.getApplication();
    private TimeZone timeZone;

    @Before
    public void setUp() throws Exception {
        timeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        AppTestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
    }

    /** Local time on the given day of February 2026 (the 20th is a Friday, the 23rd a Monday). */
    private static long feb(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2026, Calendar.FEBRUARY, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    private static Corridor corridor(String day, int minutes, String driverDay, int driverMinutes) {
        return GSON.fromJson("{\"id\":2,\"bookingCutoffDay\":\"" + day + "\",\"bookingCutoffTimeOfDay\":" + minutes
                + ",\"driverBookingCutoffDay\":\"" + driverDay + "\",\"driverBookingCutoffTimeOfDay\":" + driverMinutes + "}", Corridor.class);
    }

    private static CorridorTrip trip(long effectiveTime, boolean withDriver, String days) {
        return GSON.fromJson("{\"id\":7,\"schedule\":{\"effectiveTime\":" + effectiveTime + ",\"baseEffectiveTime\":" + effectiveTime
                + ",\"daysOfOperation\":" + days + "},\"price\":{\"total\":{\"formattedAmount\":\"$4.50\"}},\"bookingsV2\":"
                + (withDriver ? "[{\"state\":\"ACCEPTED\",\"role\":\"RIDER_OR_DRIVER\"}]" : "[]") + "}", CorridorTrip.class);
    }

    private static final String WEEKDAYS = "[false,true,true,true,true,true,false]";

    @Test
    public void cutoffsCountBackFromTheTripsDayAndCloseJustAfterTheirMinute() {
        Corridor corridor = corridor("TODAY", 960, "PREV_WEEKDAY", 1200);
        // No driver yet: the driver cutoff, 20:00 on the weekday before (Friday for a Monday trip).
        CorridorTrip monday = trip(feb(23, 17, 0), false, WEEKDAYS);
        assertTrue(BookingCutoffHelper.validateBookingCutoffTime(corridor, monday, feb(20, 20, 0)));
        assertFalse(BookingCutoffHelper.validateBookingCutoffTime(corridor, monday, feb(20, 20, 0) + 1));
        // With a driver (RIDER_OR_DRIVER counts): the rider cutoff, 16:00 on the trip's day.
        CorridorTrip driven = trip(feb(23, 17, 0), true, WEEKDAYS);
        assertTrue(BookingCutoffHelper.validateBookingCutoffTime(corridor, driven, feb(23, 16, 0)));
        assertFalse(BookingCutoffHelper.validateBookingCutoffTime(corridor, driven, feb(23, 16, 1)));

        assertEquals(feb(20, 20, 0), trip(feb(22, 9, 0), false, WEEKDAYS).getCutoffTimeForTrip(Corridor.BookingCutoffDay.PREV_WEEKDAY, 1200));
        assertEquals(feb(20, 20, 0), trip(feb(21, 9, 0), false, WEEKDAYS).getCutoffTimeForTrip(Corridor.BookingCutoffDay.PREV_WEEKDAY, 1200));
        assertEquals(feb(23, 20, 0), trip(feb(24, 9, 0), false, WEEKDAYS).getCutoffTimeForTrip(Corridor.BookingCutoffDay.PREV_WEEKDAY, 1200));
        assertEquals(feb(22, 22, 30), trip(feb(23, 9, 0), false, WEEKDAYS).getCutoffTimeForTrip(Corridor.BookingCutoffDay.YESTERDAY, 1350));
        assertEquals(feb(23, 6, 0), trip(feb(23, 9, 0), false, WEEKDAYS).getCutoffTimeForTrip(null, 360));
    }

    @Test
    public void cutoffMessageNamesMorningOrEveningAndTheNextServiceDay() {
        // A Friday at least three days ahead, so neither it nor the next service day is today or tomorrow.
        Calendar friday = Calendar.getInstance();
        friday.add(Calendar.DAY_OF_YEAR, 3);
        while (friday.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) friday.add(Calendar.DAY_OF_YEAR, 1);
        friday.set(Calendar.HOUR_OF_DAY, 11);
        friday.set(Calendar.MINUTE, 59);
        Corridor corridor = corridor("TODAY", 360, "YESTERDAY", 1200);
        String closedAt = TimeFormatter.fromMinutesToHourAndMinute(360);

        assertEquals("Booking for tomorrow morning closed at " + closedAt + ". You can book a trip for next monday.",
                BookingCutoffHelper.getCutoffExceededBookingMessage(context, corridor, trip(friday.getTimeInMillis(), false, WEEKDAYS)));
        friday.set(Calendar.HOUR_OF_DAY, 12);
        friday.set(Calendar.MINUTE, 0);
        assertEquals("Booking for this evening closed at " + closedAt + ". You can book a trip for next saturday.",
                BookingCutoffHelper.getCutoffExceededBookingMessage(context, corridor,
                        trip(friday.getTimeInMillis(), false, "[true,true,true,true,true,true,true]")));
    }

    @Test
    public void confirmDialogFollowsTheDriverAndTheLicenceStatus() {
        AppState appState = AppState.getInstance(context);
        appState.login(new User());
        CorridorTrip noDriver = trip(feb(23, 17, 0), false, WEEKDAYS);
        String[] statuses = {"OK", "PENDING", "FAILED", "TIMED_OUT", "UNAVAILABLE"};
        String[] expected = {
                "Book the driver seat|This trip needs a driver. Drive it for $3.37, charged on your card ending in 4242.|I'll drive|true|false",
                "Driver needed|This trip needs a driver. Your driver license is still being checked, so you cannot book it yet.|OK|false|false",
                "Driver needed|This trip needs a driver and your driver license could not be verified, so you cannot book it.|OK|false|false",
                "Driver needed|This trip needs a driver and your driver license could not be verified, so you cannot book it.|OK|false|false",
                "Driver needed|This trip needs a driver. Apply with your driver license to book it.|Apply|false|true"};
        for (int i = 0; i < statuses.length; i++) {
            appState.updateUser(GSON.fromJson("{\"driverLicenseCheckStatus\":\"" + statuses[i] + "\"}", User.class));
            BookingCutoffHelper.BookingDialogInfo info = BookingCutoffHelper.getBookingDialogInfo(context, noDriver, "$3.37", "4242");
            assertEquals(expected[i], info.getDialogTitle() + "|" + info.getDialogBody() + "|" + info.getOkButton()
                    + "|" + info.isBookingAllowed() + "|" + info.isCheckrAllowed());
            assertEquals(i == 0 || i == 4, info.getCancelButton() != null);
        }

        // A trip that has its driver, or driver booking switched off, books a plain seat whatever the licence.
        BookingCutoffHelper.BookingDialogInfo seat = BookingCutoffHelper.getBookingDialogInfo(context, trip(feb(23, 17, 0), true, WEEKDAYS), "$4.50", "4242");
        assertEquals("Book a seat|You will be charged $4.50 on your card ending in 4242.", seat.getDialogTitle() + "|" + seat.getDialogBody());
        UserService.getInstance().getUserPersistence().featureTogglesPersistence.persist(GSON.fromJson(
                "{\"featureToggles\":[{\"featureName\":\"driverBookingRequired\",\"value\":0}]}", FeatureToggleList.class));
        seat = BookingCutoffHelper.getBookingDialogInfo(context, noDriver, "$4.50", "4242");
        assertTrue(seat.isBookingAllowed());
        assertEquals("Book a seat", seat.getDialogTitle());
    }
}
