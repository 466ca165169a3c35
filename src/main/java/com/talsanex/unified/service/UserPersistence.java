/*
 * Gathers the per-user keys, all prefixed "user.", over the given KeyValuePersistence. Seven
 * objects are stored as JSON through public ObjectPersistence fields, and three flags plus one
 * timestamp are read and written directly with defaults. Callers use each field's get and persist
 * themselves. clear() removes every key in one edit, after which all objects read as null, the
 * flags as false and the timestamp as 0. A new key has to join USER_KEYS, or it outlives clear()
 * and the next user reads it.
 */
package com.talsanex.unified.service;

import com.talsanex.unified.model.Booking;
import com.talsanex.unified.model.Corridor;
import com.talsanex.unified.model.FeatureToggleList;
import com.talsanex.unified.model.LastKnownLocation;
import com.talsanex.unified.model.NextBookingCarUnlockState;
import com.talsanex.unified.model.RefreshToken;
import com.talsanex.unified.model.User;
import com.talsanex.unified.persistence.KeyValuePersistence;
import com.talsanex.unified.persistence.ObjectPersistence;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;

/**
 * Data of the logged-in user. Every key is listed in USER_KEYS, so clear() leaves nothing of the
 * user behind.
 */
public class UserPersistence {
    private static final String KEY_USER = "user.user";
    private static final String KEY_REFRESH_TOKEN = "user.refreshToken";
    private static final String KEY_LAST_KNOWN_LOCATION = "user.lastKnownLocation";
    private static final String KEY_ZOOM_BOOKINGS = "user.zoomBookings";
    private static final String KEY_NEXT_BOOKING_CAR_UNLOCK_STATE = "user.nextBookingCarUnlockState";
    private static final String KEY_CORRIDORS = "user.corridors";
    /**
     * Same suffix as the shared toggles key, but the prefix keeps the two lists apart;
     * FeatureToggles asks this one first.
     */
    private static final String KEY_FEATURE_TOGGLES = "user.featureToggles";
    private static final String KEY_SKIPPED_SIGNUP_CREDIT_CARD = "user.skippedSignupCreditCard";
    private static final String KEY_SKIPPED_SIGNUP_DRIVER_LICENSE = "user.skippedSignupDriverLicense";
    private static final String KEY_DRIVER_LICENSE_APPROVED_SHOWN = "user.driverLicenseApprovedShown";
    private static final String KEY_OPTIONAL_UPDATE_LAST_SHOWN = "user.optionalUpdateLastShown";

    /**
     * All eleven keys above; order does not matter, since clear() removes them together.
     */
    private static final List<String> USER_KEYS = Arrays.asList(
            KEY_USER, KEY_REFRESH_TOKEN, KEY_LAST_KNOWN_LOCATION, KEY_ZOOM_BOOKINGS,
            KEY_NEXT_BOOKING_CAR_UNLOCK_STATE, KEY_CORRIDORS, KEY_FEATURE_TOGGLES,
            KEY_SKIPPED_SIGNUP_CREDIT_CARD, KEY_SKIPPED_SIGNUP_DRIVER_LICENSE,
            KEY_DRIVER_LICENSE_APPROVED_SHOWN, KEY_OPTIONAL_UPDATE_LAST_SHOWN);

    private final KeyValuePersistence keyValuePersistence;

    /**
     * get() parses a new User on every call, so a change made to the returned object is lost
     * unless it is passed to persist().
     */
    public final ObjectPersistence<User> userPersistence;
    public final ObjectPersistence<RefreshToken> refreshTokenPersistence;
    public final ObjectPersistence<LastKnownLocation> lastKnownLocationPersistence;
    /**
     * Upcoming bookings only.
     */
    public final ObjectPersistence<List<Booking>> zoomBookingsPersistence;
    public final ObjectPersistence<NextBookingCarUnlockState> nextBookingCarUnlockStatePersistence;
    public final ObjectPersistence<Corridor.ListDto> corridorsPersistence;
    /**
     * The toggles fetched with the user's token.
     */
    public final ObjectPersistence<FeatureToggleList> featureTogglesPersistence;

    public UserPersistence(KeyValuePersistence keyValuePersistence) {
        this.keyValuePersistence = keyValuePersistence;
        userPersistence = new ObjectPersistence<>(keyValuePersistence, KEY_USER, User.class);
        refreshTokenPersistence = new ObjectPersistence<>(keyValuePersistence, KEY_REFRESH_TOKEN, RefreshToken.class);
        lastKnownLocationPersistence = new ObjectPersistence<>(keyValuePersistence, KEY_LAST_KNOWN_LOCATION, LastKnownLocation.class);
        // A TypeToken keeps the Booking element type, which a plain List class would lose;
        // Corridor.ListDto below needs none, being a class of its own.
        zoomBookingsPersistence = new ObjectPersistence<>(keyValuePersistence, KEY_ZOOM_BOOKINGS,
                new TypeToken<List<Booking>>() {}.getType());
        nextBookingCarUnlockStatePersistence = new ObjectPersistence<>(keyValuePersistence, KEY_NEXT_BOOKING_CAR_UNLOCK_STATE, NextBookingCarUnlockState.class);
        corridorsPersistence = new ObjectPersistence<>(keyValuePersistence, KEY_CORRIDORS, Corridor.ListDto.class);
        featureTogglesPersistence = new ObjectPersistence<>(keyValuePersistence, KEY_FEATURE_TOGGLES, FeatureToggleList.class);
    }

    /**
     * False until the setter runs, and false again after clear().
     */
    public boolean userSkippedSignupCreditCard() {
        return keyValuePersistence.getBoolean(KEY_SKIPPED_SIGNUP_CREDIT_CARD, false);
    }

    /**
     * Nothing here sets this back to false; only clear() does.
     */
    public void setUserSkippedSignupCreditCard() {
        keyValuePersistence.putBoolean(KEY_SKIPPED_SIGNUP_CREDIT_CARD, true);
    }

    public boolean userSkippedSignupDriverLicense() {
        return keyValuePersistence.getBoolean(KEY_SKIPPED_SIGNUP_DRIVER_LICENSE, false);
    }

    public void setUserSkippedSignupDriverLicense() {
        keyValuePersistence.putBoolean(KEY_SKIPPED_SIGNUP_DRIVER_LICENSE, true);
    }

    public boolean driverLicenseApprovedShown() {
        return keyValuePersistence.getBoolean(KEY_DRIVER_LICENSE_APPROVED_SHOWN, false);
    }

    public void setDriverLicenseApprovedShown() {
        keyValuePersistence.putBoolean(KEY_DRIVER_LICENSE_APPROVED_SHOWN, true);
    }

    /**
     * Epoch ms, 0 if never shown.
     */
    public long getOptionalUpdateLastShown() {
        return keyValuePersistence.getLong(KEY_OPTIONAL_UPDATE_LAST_SHOWN, 0);
    }

    /**
     * Written with putLong to match getLong above; an int under this key would make that read
     * throw.
     */
    public void persistOptionalUpdateLastShown(long timestamp) {
        keyValuePersistence.putLong(KEY_OPTIONAL_UPDATE_LAST_SHOWN, timestamp);
    }

    public void clear() {
        // Example: after this call, userPersistence.get() returns null and
        // driverLicenseApprovedShown() returns false, as for a user never stored.
        keyValuePersistence.remove(USER_KEYS);
    }
}
