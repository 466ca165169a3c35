package com.talsanex.unified.model;

import android.util.Base64;

import java.io.Serializable;

/**
 * The key that opens a booked car over Bluetooth, with the id of the car it belongs to.
 */
public class UnlockToken implements Serializable {
    int vehicleId;
    /**
     * Base64 of the key bytes.
     */
    String token;

    public int getVehicleId() {
        return vehicleId;
    }

    /**
     * A fresh copy on every call, because the lock command overwrites its first byte.
     */
    public byte[] getTokenBytes() {
        return Base64.decode(token, Base64.DEFAULT);
    }
}
