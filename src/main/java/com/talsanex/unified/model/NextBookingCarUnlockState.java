/*
 * Immutable pair of a booking id and an unlocked flag; the no-argument constructor gives id 0 and
 * false.
 */
package com.talsanex.unified.model;

public class NextBookingCarUnlockState {
    private long bookingId;
    private boolean isUnlocked;

    public long getBookingId() {
        return bookingId;
    }

    public boolean isUnlocked() {
        return isUnlocked;
    }

    public NextBookingCarUnlockState() {
    }

    public NextBookingCarUnlockState(long bookingId, boolean isUnlocked) {
        this.bookingId = bookingId;
        this.isUnlocked = isUnlocked;
    }
}
