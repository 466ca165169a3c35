package com.talsanex.unified.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id for this installation, made on first use and kept until the app's data is cleared.
 */
public class DeviceUuidFactory {
    private static final String PREFERENCES_NAME = "device_id";
    private static final String KEY_DEVICE_UUID = "device_uuid";

    public static synchronized String getDeviceUUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String uuid = preferences.getString(KEY_DEVICE_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_UUID, uuid).apply();
        }
        return uuid;
    }
}
