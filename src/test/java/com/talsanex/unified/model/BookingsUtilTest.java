/*
 * Builds bookings from JSON through Gson, the way server data arrives, and checks three things:
 * BookingsUtil's upcoming filter against a corridor list persisted through UserService, the edges
 * of isRecent's window, and orderByTimestamp's order. The upcoming test depends on that persisted
 * list, since booking 11 points at a corridor absent from it and booking 12 has no trip at all.
 */
package com.talsanex.unified.model;

import com.google.gson.Gson;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.service.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Which bookings count as upcoming (Home's panel, My bookings) or recent, and their order.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingsUtilTest {

    private static final long MINUTE = 60_000;

    /** A booking on corridor 2 (commute) or 10 (car share, 14 h window); others are unknown. */
    private static Booking booking(int id, int corridorId, long effectiveTime, String state, String paymentState) {
        return new Gson().fromJson("{\"id\":" + id + ",\"state\":\"" + state + "\",\"paymentState\":\"" + paymentState
                + "\",\"trip\":{\"corridorId\":" + corridorId + ",\"schedule\":{\"effectiveTime\":" + effectiveTime + "}}}", Booking.class);
    }

    private static List<Integer> ids(List<Booking> bookings) {
        List<Integer> ids = new ArrayList<>();
        for (Booking b : bookings) ids.add(b.getId());
        return ids;
    }

    @Test
    public void upcomingKeepsConfirmedBookingsUntilTheirGracePeriodEnds() throws Exception {
        // Singletons are cleared first, so the filter knows only the corridors persisted next.
        AppTestSupport.resetSingletons();
        UserService.getInstance().getUserPersistence().corridorsPersistence.persist(new Gson().fromJson(
                "{\"corridors\":[{\"id\":2,\"corridorType\":\"COMMUTE\"}],\"shareCorridors\":[{\"id\":10,\"corridorType\":\"CARSHARE\","
                        + "\"schedule\":{\"activeFromMinutes\":420,\"activeUntilMinutes\":1260}}]}", Corridor.ListDto.class));
        long soon = System.currentTimeMillis() + 60 * MINUTE;
        long carShareStarted = System.currentTimeMillis() - 14 * 60 * MINUTE;
        List<Booking> bookings = Arrays.asList(
                booking(1, 2, soon, "ACCEPTED", "COMPLETED"),
                booking(2, 2, soon, "ACCEPTED", "FREE"),
                booking(3, 2, soon, "ACCEPTED", "MANUAL_CONFIRMATION_REQUIRED"),
                booking(4, 2, soon, "ACCEPTED", "PENDING"),
                booking(5, 2, soon, "ACCEPTED", "FAILED"),
                booking(6, 2, soon, "CHECKED_IN", "COMPLETED"),
                booking(7, 2, soon - 179 * MINUTE, "ACCEPTED", "COMPLETED"),
                booking(8, 2, soon - 181 * MINUTE, "ACCEPTED", "COMPLETED"),
                booking(9, 10, carShareStarted - 29 * MINUTE, "ACCEPTED", "COMPLETED"),
                booking(10, 10, carShareStarted - 31 * MINUTE, "ACCEPTED", "COMPLETED"),
                booking(11, 99, soon, "ACCEPTED", "COMPLETED"),
                new Gson().fromJson("{\"id\":12,\"state\":\"ACCEPTED\",\"paymentState\":\"COMPLETED\"}", Booking.class));
        // Kept: ACCEPTED bookings paid COMPLETED, FREE or MANUAL_CONFIRMATION_REQUIRED. For
        // commute grace, soon is now + 60 min, so booking 7 left 119 min ago and stays while 8
        // left 121 min ago and goes. For car share, 9 started 14 h 29 min ago and stays, while 10
        // at 14 h 31 min goes. Pending, failed, checked-in, unknown-corridor and trip-less
        // bookings drop out.
        assertEquals(Arrays.asList(1, 2, 3, 7, 9), ids(BookingsUtil.filterUpcoming(bookings)));
    }

    @Test
    public void recentIsFourDaysBackToThreeHoursAheadAndOrderIsByDeparture() {
        long now = System.currentTimeMillis();
        long fourDays = 4 * 24 * 60 * MINUTE;
        // Both edges are inclusive: exactly four days back and exactly 180 minutes ahead count,
        // but one millisecond further does not.
        assertTrue(booking(1, 2, now - fourDays, "ACCEPTED", "COMPLETED").isRecent(now));
        assertFalse(booking(2, 2, now - fourDays - 1, "ACCEPTED", "COMPLETED").isRecent(now));
        assertTrue(booking(3, 2, now + 180 * MINUTE, "ACCEPTED", "COMPLETED").isRecent(now));
        assertFalse(booking(4, 2, now + 180 * MINUTE + 1, "ACCEPTED", "COMPLETED").isRecent(now));

        List<Booking> bookings = new ArrayList<>(Arrays.asList(booking(1, 2, now + 2, "ACCEPTED", "COMPLETED"),
                booking(2, 2, now + 1, "ACCEPTED", "COMPLETED"), booking(3, 2, now + 2, "ACCEPTED", "COMPLETED"),
                booking(4, 2, Long.MIN_VALUE + 1, "ACCEPTED", "COMPLETED")));
        BookingsUtil.orderByTimestamp(bookings);
        // Ascending by departure; bookings 1 and 3 tie at now + 2 and keep their input order.
        assertEquals(Arrays.asList(4, 2, 1, 3), ids(bookings));
    }
}
