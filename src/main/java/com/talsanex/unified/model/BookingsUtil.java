/*
 * Static helpers over booking lists: one sorts a list in place by trip time, and the other keeps
 * only the bookings confirmed at the moment of the call.
 */
package com.talsanex.unified.model;

import io.reactivex.Observable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookingsUtil {

    /**
     * Orders by trip time, earliest first.
     */
    public static void orderByTimestamp(final List<Booking> bookings) {
        // Sorts the caller's list in place. Every booking needs a trip with a schedule, since
        // getTimestamp dereferences both.
        Collections.sort(bookings, new Comparator<Booking>() {
            @Override
            public int compare(Booking b1, Booking b2) {
                if (b1.getTimestamp() < b2.getTimestamp()) {
                    return -1;
                } else if (b1.getTimestamp() > b2.getTimestamp()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    public static List<Booking> filterUpcoming(final List<Booking> bookings) {
        // Read once, so every booking is judged against the same instant.
        final long currentTime = System.currentTimeMillis();
        // blockingGet returns the filtered list synchronously, and an empty input gives an empty
        // list.
        return Observable.fromIterable(bookings)
                .filter((booking) -> booking.isConfirmed(currentTime))
                .toList()
                .blockingGet();
    }
}
