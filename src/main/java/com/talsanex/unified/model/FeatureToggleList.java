/*
 * Holds a list of named feature toggles with long values and looks up a value by Feature, matching
 * on the Feature's featureName string.
 */
package com.talsanex.unified.model;

import java.util.List;

public class FeatureToggleList {

    /**
     * Returned by getFeatureToggleValue when no toggle matches; the lookup does not use
     * Feature.defaultValue in its place.
     */
    public final static long UNDEFINED = -1;

    List<FeatureToggle> featureToggles;

    public List<FeatureToggle> getFeatureToggles() {
        return featureToggles;
    }

    /**
     * Scans the toggles in order and returns the first one whose name matches. featureToggles must
     * not be null, because looping over a null list throws NullPointerException.
     */
    public long getFeatureToggleValue(Feature feature) {
        for (FeatureToggle toggle : featureToggles) {
            if (toggle.featureName.equals(feature.featureName)) {
                return toggle.getValue();
            }
        }
        return UNDEFINED;
    }

    private static class FeatureToggle {

        String featureName;
        long value;

        public long getValue() {
            return value;
        }

        public FeatureToggle(Feature feature, long value) {
            this.featureName = feature.featureName;
            this.value = value;
        }
    }

    /**
     * Each constant pairs the toggle name used for matching with a default value.
     */
    public enum Feature {

        OPTIONAL_UPDATE("carmaOptionalUpdateTsAndroid", 0),
        MANDATORY_UPDATE("carmaForceUpdateTsAndroid", 0),
        DRIVER_BOOKING_REQUIRED("driverBookingRequired", 1);

        public final String featureName;
        public final long defaultValue;

        Feature(String featureName, long defaultValue) {
            this.featureName = featureName;
            this.defaultValue = defaultValue;
        }
    }
}
