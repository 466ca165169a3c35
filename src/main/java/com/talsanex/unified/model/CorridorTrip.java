/*
 * One scheduled instance of a corridor trip, with its vehicle, seats, prices, endpoints and the
 * bookings made on it. Its time helpers all start from the schedule's effective time: they add a
 * duration for the active-until time, step to the next operating day, or move to a cutoff hour and
 * day. The displayed amount switches to the driver price only while no booking on the trip is held
 * by a driver-capable role.
 */
package com.talsanex.unified.model;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

public class CorridorTrip implements Serializable {

    private static final String STATUS_GOING = "GOING";

    private static final String STATUS_EN_ROUTE = "EN_ROUTE";

    int id;
    TripSchedule schedule;
    Vehicle vehicle;
    int availableSeats;
    Price price;
    Price driverPrice;
    Position origin;
    Position destination;
    int corridorId;
    public Corridor corridor;
    List<Booking> bookingsV2;
    String role;
    String status;

    public int getId() {
        return id;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public int getAvailableSeats() {
        return availableSeats;
    }

    public TripSchedule getSchedule() {
        return schedule;
    }

    public Price getPrice() {
        return price;
    }

    public Price getDriverPrice() {
        return driverPrice;
    }

    public Position getOrigin() {
        return origin;
    }

    public Position getDestination() {
        return destination;
    }

    public int getCorridorId() {
        return corridorId;
    }

    public List<Booking> getBookingsV2() {
        return bookingsV2;
    }

    public String getRole() {
        return role;
    }

    public void setRole(final String role) {
        this.role = role;
    }

    public String getTotalAmount() {
        // Requires price and its total to be non-null.
        return this.price.getTotal().getFormattedAmount();
    }
    /**
     * Uses the driver price when there is one, no booking on this trip has a driver,
     * and the trip is not viewed in the rider role; otherwise uses the regular price.
     *
     * @return the total amount for display
     */
    public String getFinalAmountToDisplay() {
        if (driverPrice != null &&
                !isThereABookingWithDriver() &&
                (role == null || !role.equals(Booking.ROLE_RIDER))) {
            return driverPrice.getTotal().getFormattedAmount();
        } else {
            return price.getTotal().getFormattedAmount();
        }
    }

    /**
     * True before the effective time, and after it while the status is null or GOING.
     */
    public boolean isActive() {
        return (System.currentTimeMillis() < getSchedule().getEffectiveTime() || status == null || status.equals(STATUS_GOING));
    }

    /**
     * True from the effective time onward, or earlier once the status is EN_ROUTE.
     */
    public boolean isDeparted() {
        return (System.currentTimeMillis() >= getSchedule().getEffectiveTime() || STATUS_EN_ROUTE.equals(status));
    }

    /**
     * Effective time plus the given duration. Booking adds a 30-minute grace to this for
     * non-commute corridors.
     */
    public long getActiveUntilTime(long tripDurationMillis) {
        return getSchedule().getEffectiveTime() + tripDurationMillis;
    }

    public boolean isExpired(final long tripDurationMillis) {
        return (System.currentTimeMillis() >= getActiveUntilTime(tripDurationMillis));
    }

    /**
     * Takes the weekday of the effective time (0 for Sunday) and scans a seven-element
     * days-of-operation array forward from the next day, wrapping modulo 7. Example: a Friday trip
     * (dow 5) on a Monday-to-Friday schedule checks Saturday and Sunday, finds Monday at three
     * days, and returns the effective time plus 259,200,000 ms. If no day is set, the loop stops
     * at seven, so the result is at most one week later.
     */
    public long getNextEffectiveTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(schedule.getEffectiveTime());
        int dow = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        boolean[] days = schedule.getDaysOfOperation();
        int daysUntilNextEffective;
        for (daysUntilNextEffective = 1; !days[(dow + daysUntilNextEffective) % 7]; daysUntilNextEffective++) {
            if (daysUntilNextEffective >= 7) {
                break;
            }
        }
        // The largest product, 7 days, is 604,800,000, which still fits in an int.
        return schedule.getEffectiveTime() + (daysUntilNextEffective * 24 * 60 * 60 * 1000);
    }

    /**
     * @param cutoffDay which day the cutoff falls on, relative to the trip
     * @param cutoffMinutesIntoDay cutoff time as minutes since midnight
     * @return cutoff time for this specific trip instance
     */
    @SuppressLint("SwitchIntDef")
    public long getCutoffTimeForTrip(final Corridor.BookingCutoffDay cutoffDay, final long cutoffMinutesIntoDay) {
        // Keeps the trip's date, seconds and milliseconds, and replaces only the hour and minute,
        // so 1050 minutes becomes 17:30.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(schedule.getEffectiveTime());
        calendar.set(Calendar.HOUR_OF_DAY, (int) cutoffMinutesIntoDay / 60);
        calendar.set(Calendar.MINUTE, (int) cutoffMinutesIntoDay % 60);
        final long timeOffset;
        if (cutoffDay != null) {
            switch (cutoffDay) {
                case YESTERDAY:
                    timeOffset = -1;
                    break;
                // Steps back to Friday for a Monday trip (-3) or a Sunday trip (-2), and otherwise
                // one day, so a Saturday trip also lands on Friday.
                case PREV_WEEKDAY:
                    switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.MONDAY:
                            timeOffset = -3;
                            break;
                        case Calendar.SUNDAY:
                            timeOffset = -2;
                            break;
                        default:
                            timeOffset = -1;
                            break;
                    }
                    break;
                default:
                    timeOffset = 0;
                    break;
            }
        } else {
            timeOffset = 0;
        }
        // timeOffset is a long, so the day arithmetic is done in long.
        return calendar.getTimeInMillis() + (timeOffset * 24 * 60 * 60 * 1000);
    }

    /**
     * False for a null or empty booking list. Otherwise true as soon as one booking reports
     * ownerIsDriver, which also counts RIDER_OR_DRIVER.
     */
    public boolean isThereABookingWithDriver() {
        final boolean isThereABookingWithDriverRole;
        if (bookingsV2 == null || bookingsV2.isEmpty()) {
            isThereABookingWithDriverRole = false;
        } else {
            boolean isThereBookingWithDriverRoleLocalBinding = false;

            for (Booking booking : bookingsV2) {
                if (booking.ownerIsDriver()) {
                    isThereBookingWithDriverRoleLocalBinding = true;
                    break;
                }
            }
            isThereABookingWithDriverRole = isThereBookingWithDriverRoleLocalBinding;
        }
        return isThereABookingWithDriverRole;
    }

}
