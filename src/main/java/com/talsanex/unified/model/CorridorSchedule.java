/*
 * Holds the active-from and active-until minute values that Corridor subtracts to get a trip
 * duration.
 */
package com.talsanex.unified.model;

import java.io.Serializable;

public class CorridorSchedule implements Serializable {

    private int activeFromMinutes;

    private int activeUntilMinutes;

    public int getActiveFromMinutes() {
        return activeFromMinutes;
    }

    public int getActiveUntilMinutes() {
        return activeUntilMinutes;
    }
}
