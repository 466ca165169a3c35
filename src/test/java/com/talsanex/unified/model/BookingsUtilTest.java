package com.talsanex.unified.model;

import com.google.gson.Gson;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.service.UserService;

import org.junit.Before;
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

    private static final Gson GSON = new Gson();
    private static final long MINUTE = 60_000;
    private static final String COMMUTE = "{\"id\":2,\"corridorType\":\"COMMUTE\"}";
    private static final String CARSHARE = "{\"id\":10,\"corridorType\":\"CARSHARE\",\"schedule\":{\"activeFromMinutes\":420,\"activeUntilMinutes\":1260}}";

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        UserService.getInstance().getUserPersistence().corridorsPersistence.persist(
                GSON.fromJson("{\"corridors\":[" + COMMUTE + "],\"shareCorridors\":[" + CARSHARE + "]}", Corridor.ListDto.class));
    }

    /** A booking of trip id on the corridor id (looked up in the stored corridor list). */
    private static Booking booking(int id, int corridorId, long effectiveTime, String state, String paymentState) {
        return GSON.fromJson("{\"id\":" + id + ",\"state\":\"" + state + "\",\"paymentState\":\"" + paymentState
                + "\",\"trip\":{\"corridorId\":" + corridorId + ",\"schedule\":{\"effectiveTime\":" + effectiveTime + "}}}", Booking.class);
    }

    private static List<Integer> ids(List<Booking> bookings) {
        List<Integer> ids = new ArrayList<>();
        for (Booking b : bookings) ids.add(b.getId());
        return ids;
    }

    @Test
    public void upcomingKeepsConfirmedBookingsUntilTheirGracePeriodEnds() {
        long now = System.currentTimeMillis();
        long carShareDay = 14 * 60 * MINUTE;
        List<Booking> bookings = Arrays.asList(
                booking(1, 2, now + 60 * MINUTE, "ACCEPTED", "COMPLETED"),
                booking(2, 2, now + 60 * MINUTE, "ACCEPTED", "FREE"),
                booking(3, 2, now + 60 * MINUTE, "ACCEPTED", "MANUAL_CONFIRMATION_REQUIRED"),
                booking(4, 2, now + 60 * MINUTE, "ACCEPTED", "PENDING"),
                booking(5, 2, now + 60 * MINUTE, "ACCEPTED", "FAILED"),
                booking(6, 2, now + 60 * MINUTE, "CHECKED_IN", "COMPLETED"),
                booking(7, 2, now - 119 * MINUTE, "ACCEPTED", "COMPLETED"),
                booking(8, 2, now - 121 * MINUTE, "ACCEPTED", "COMPLETED"),
                booking(9, 10, now - carShareDay - 29 * MINUTE, "ACCEPTED", "COMPLETED"),
                booking(10, 10, now - carShareDay - 31 * MINUTE, "ACCEPTED", "COMPLETED"),
                booking(11, 99, now + 60 * MINUTE, "ACCEPTED", "COMPLETED"),
                GSON.fromJson("{\"id\":12,\"state\":\"ACCEPTED\",\"paymentState\":\"COMPLETED\"}", Booking.class));
        assertEquals(Arrays.asList(1, 2, 3, 7, 9), ids(BookingsUtil.filterUpcoming(bookings)));
    }

    @Test
    public void recentIsFourDaysBackToThreeHoursAheadAndOrderIsByDeparture() {
        long now = System.currentTimeMillis();
        assertTrue(booking(1, 2, now - 4 * 24 * 60 * MINUTE + MINUTE, "ACCEPTED", "COMPLETED").isRecent(now));
        assertFalse(booking(2, 2, now - 4 * 24 * 60 * MINUTE - MINUTE, "ACCEPTED", "COMPLETED").isRecent(now));
        assertTrue(booking(3, 2, now + 3 * 60 * MINUTE, "ACCEPTED", "COMPLETED").isRecent(now));
        assertFalse(booking(4, 2, now + 3 * 60 * MINUTE + 1, "ACCEPTED", "COMPLETED").isRecent(now));

        List<Booking> bookings = new ArrayList<>(Arrays.asList(
                booking(1, 2, now + 2 * MINUTE, "ACCEPTED", "COMPLETED"),
                booking(2, 2, now + MINUTE, "ACCEPTED", "COMPLETED"),
                booking(3, 2, now + 2 * MINUTE, "ACCEPTED", "COMPLETED"),
                booking(4, 2, Long.MIN_VALUE + 1, "ACCEPTED", "COMPLETED")));
        BookingsUtil.orderByTimestamp(bookings);
        assertEquals(Arrays.asList(4, 2, 1, 3), ids(bookings));
    }
}
