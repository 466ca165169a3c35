package com.talsanex.unified.model;

import java.io.Serializable;

public class TripSchedule implements Serializable {
    /**
     * Epoch ms of this occurrence. Boxed because callers compare it with compareTo.
     */
    Long effectiveTime;
    long baseEffectiveTime;
    /**
     * Seven entries, Sunday first.
     */
    boolean[] daysOfOperation;

    public Long getEffectiveTime() {
        return effectiveTime;
    }

    public long getBaseEffectiveTime() {
        return baseEffectiveTime;
    }

    public boolean[] getDaysOfOperation() {
        return daysOfOperation;
    }
}
