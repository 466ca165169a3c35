/*
 * Result of a trip query: the trip list, the current and next time windows (each a from/to pair of
 * longs), and a settable offline flag.
 */
package com.talsanex.unified.model;

import java.util.List;

public class CorridorTripList {


    // Denotes if this data is offline and may not be up to date.
    boolean isOffline = false;
    /**
     * Has no initializer, so it stays null until filled in.
     */
    List<CorridorTrip> trips;
    TimeWindow currentTimeWindow;
    TimeWindow nextTimeWindow;

    public boolean isOffline() {
        return isOffline;
    }

    public void setOffline(boolean offline) {
        isOffline = offline;
    }

    public List<CorridorTrip> getTrips() {
        return trips;
    }

    public TimeWindow getNextTimeWindow() {
        return nextTimeWindow;
    }

    public TimeWindow getCurrentTimeWindow() {
        return currentTimeWindow;
    }

    public static class TimeWindow {

        long from;
        long to;

        public long getFrom() {
            return from;
        }

        public long getTo() {
            return to;
        }

    }
}
