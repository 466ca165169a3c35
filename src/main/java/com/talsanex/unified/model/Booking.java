/*
 * Holds one booking of a corridor trip with its role, booking state and payment state, and derives
 * from them whether the booking still counts as confirmed and whether its trip time is recent.
 * Both checks read the time from the trip's schedule. isConfirmed also asks the UserService
 * singleton for the trip's corridor and picks its time window by corridor type.
 */
package com.talsanex.unified.model;

import com.talsanex.unified.service.UserService;

import java.io.Serializable;

public class Booking implements Serializable {

    /**
     * A commute booking stays valid until two hours (7,200,000 ms) after the trip's effective
     * time.
     */
    private static final long BOOKING_GRACE_PERIOD_MS = 1000L * 60 * 60 * 2;
    /**
     * A non-commute booking stays valid until 30 minutes (1,800,000 ms) after the trip's
     * active-until time.
     */
    private static final long BOOKING_CARSHARE_GRACE_PERIOD_MS = 1000L * 60 * 30;

    public static final String ROLE_DRIVER = "DRIVER";
    public static final String ROLE_RIDER = "RIDER";
    /**
     * Counts as a driver role in ownerIsDriver but not in canUnlock.
     */
    private static final String ROLE_EITHER = "RIDER_OR_DRIVER";

    public static final String PAYMENT_PENDING = "PENDING";
    private static final String PAYMENT_COMPLETED = "COMPLETED";
    public static final String PAYMENT_FAILED = "FAILED";
    public static final String PAYMENT_FREE = "FREE";
    public static final String PAYMENT_TAKING_LONG = "PAYMENT_TAKING_LONG";

    private static final String PAYMENT_MANUAL_CONFIRMATION_REQUIRED = "MANUAL_CONFIRMATION_REQUIRED";

    public static final String BOOKING_ACCEPTED = "ACCEPTED";
    public static final String BOOKING_CHECKED_IN = "CHECKED_IN";

    int id;
    String phone;
    CorridorTrip trip;
    User user;
    Price price;
    String state;
    String role;
    String paymentState;
    String paymentFailureCode;
    CancellationMethod cancellationMethod;
    long cancellationRefundCutoffTimestamp;
    UnlockToken vehicleUnlockToken;

    public int getId() {
        return id;
    }

    public String getState() {
        return state;
    }

    public CorridorTrip getTrip() {
        return trip;
    }

    public Price getPrice() {
        return price;
    }

    public String getPaymentState() {
        return paymentState;
    }

    public void setPaymentState(String paymentState) {
        this.paymentState = paymentState;
    }

    public String getPaymentFailureCode() {
        return paymentFailureCode;
    }

    public void setPaymentFailureCode(String paymentFailureCode) {
        this.paymentFailureCode = paymentFailureCode;
    }

    public String getPhone() {
        return phone;
    }

    public User getUser() {
        return user;
    }

    public String getRole() {
        return role;
    }

    public CancellationMethod getCancellationMethod() {
        return cancellationMethod;
    }

    public long getCancellationRefundCutoffTimestamp() {
        return cancellationRefundCutoffTimestamp;
    }

    public UnlockToken getVehicleUnlockToken() {
        return vehicleUnlockToken;
    }

    /**
     * Throws NullPointerException when the trip or its schedule is null, unlike isConfirmed and
     * isRecent, which return false in that case.
     */
    public long getTimestamp() {
        return getTrip().getSchedule().getEffectiveTime();
    }

    /**
     * Returns false when the trip, its schedule or its corridor is missing. Otherwise the state
     * must be ACCEPTED, the payment state must be COMPLETED, MANUAL_CONFIRMATION_REQUIRED or FREE,
     * and the current time must fall inside the window. For a trip at 10:00 on a COMMUTE corridor,
     * the booking is confirmed until 12:00. On a carshare corridor with a 120-minute schedule
     * span, it is confirmed until 12:30.
     */
    boolean isConfirmed(long currentTime) {

        final CorridorTrip trip = getTrip();

        if (trip == null) {
            return false;
        } else {
            final TripSchedule tripSchedule = trip.getSchedule();
            if (tripSchedule == null) {
                return false;
            } else {
                // The corridor is resolved through the UserService singleton, and a null result is
                // treated as not confirmed.
                final Corridor corridor = UserService.getInstance().getCorridor(trip);
                if (corridor == null) {
                    return false;
                } else {
                    final boolean isValidTime;
                    if (corridor.getCorridorType() == Corridor.Type.COMMUTE) {
                        isValidTime = currentTime <= tripSchedule.getEffectiveTime() + BOOKING_GRACE_PERIOD_MS;
                    } else {
                        isValidTime = currentTime <= trip.getActiveUntilTime(corridor.getTripDurationMillis()) + BOOKING_CARSHARE_GRACE_PERIOD_MS;
                    }
                    return BOOKING_ACCEPTED.equals(state) &&
                            (PAYMENT_COMPLETED.equals(paymentState) ||
                                    PAYMENT_MANUAL_CONFIRMATION_REQUIRED.equals(paymentState) ||
                                    PAYMENT_FREE.equals(paymentState)) &&
                            isValidTime;
                }
            }

        }
    }

    /**
     * Four days (345,600,000 ms) back from now.
     */
    private static final long MIN_RECENT_TIMESTAMP_MS = 1000L * 60 * 60 * 24 * 4;
    /**
     * Three hours (10,800,000 ms) ahead of now.
     */
    private static final long MAX_RECENT_TIMESTAMP_MS = 1000L * 60 * 60 * 3;

    /**
     * True when the trip's effective time lies in the closed range from four days before
     * currentTime to three hours after it. A missing trip or schedule gives false.
     */
    public boolean isRecent(long currentTime) {

        final CorridorTrip trip = getTrip();

        if (trip == null) {
            return false;
        } else {
            final TripSchedule tripSchedule = trip.getSchedule();
            if (tripSchedule == null) {
                return false;
            } else {
                return tripSchedule.getEffectiveTime() >= (currentTime - MIN_RECENT_TIMESTAMP_MS) && tripSchedule.getEffectiveTime() <= (currentTime + MAX_RECENT_TIMESTAMP_MS);
            }

        }
    }

    public Long getBookingId() { return (long)id; }
    public Vehicle getVehicle() {
        final CorridorTrip trip = getTrip();
        return trip != null ? trip.getVehicle() : null;
    }

    public boolean canUnlock() {
        return Booking.ROLE_DRIVER.equals(role);
    }

    /**
     * Null-safe, and true for both the DRIVER and RIDER_OR_DRIVER roles.
     * CorridorTrip.isThereABookingWithDriver relies on this.
     */
    public boolean ownerIsDriver() {
        return role != null && (role.equals(Booking.ROLE_DRIVER) || role.equals(Booking.ROLE_EITHER));
    }

    public enum CancellationMethod {
        CALL_VALET,
        AUTOMATIC
    }
}
