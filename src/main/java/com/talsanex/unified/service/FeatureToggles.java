/*
 * Turns the stored toggle lists into typed answers for three features. Each call reads both
 * persisted lists again, so a newly saved list takes effect on the next call with no refresh here.
 */
package com.talsanex.unified.service;

import com.talsanex.unified.model.FeatureToggleList;

/**
 * Reads the toggles fetched with the user's token, else the ones fetched without login, else each
 * feature's default.
 */
public class FeatureToggles {
    private final SharedPersistence sharedPersistence;
    private final UserPersistence userPersistence;

    public FeatureToggles(SharedPersistence sharedPersistence, UserPersistence userPersistence) {
        this.sharedPersistence = sharedPersistence;
        this.userPersistence = userPersistence;
    }

    public long getLastMandatoryVersion() {
        return getValue(FeatureToggleList.Feature.MANDATORY_UPDATE);
    }

    public long getLastOptionalVersion() {
        return getValue(FeatureToggleList.Feature.OPTIONAL_UPDATE);
    }

    public boolean isDriverBookingRequired() {
        // Any nonzero value counts as required, whether it comes from either list or from the
        // default.
        return getValue(FeatureToggleList.Feature.DRIVER_BOOKING_REQUIRED) != 0;
    }

    private long getValue(FeatureToggleList.Feature feature) {
        long value = getValue(userPersistence.featureTogglesPersistence.get(), feature);
        // Example: with no user list stored, the helper gives UNDEFINED and the shared list is
        // asked; if that also gives UNDEFINED, feature.defaultValue is returned.
        if (value == FeatureToggleList.UNDEFINED) {
            value = getValue(sharedPersistence.featureTogglesPersistence.get(), feature);
        }
        return value != FeatureToggleList.UNDEFINED ? value : feature.defaultValue;
    }

    private static long getValue(FeatureToggleList list, FeatureToggleList.Feature feature) {
        if (list == null || list.getFeatureToggles() == null) {
            return FeatureToggleList.UNDEFINED;
        }
        return list.getFeatureToggleValue(feature);
    }
}
