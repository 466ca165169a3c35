/*
 * Computes great-circle distances in meters between latitude and longitude pairs, and converts
 * meters to miles or to rough degrees; every method is static and keeps no state.
 */
package com.talsanex.unified.util.location;

public class LocationUtils {
    /**
     * Haversine formula
     */
    public static float distFrom(float lat1, float lng1, float lat2, float lng2) {
        double earthRadius = 6371000f; // meters
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // c is the central angle in radians; for (0,0) to (0,1), c is about 0.01745, giving about
        // 111195 meters.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return (float) (earthRadius * c);
    }

    /**
     * Convert meters to mile
     */
    public static float metersToMile(float meters) {
        return meters / 1609.344f;
    }

    /**
     * Heavy approximation from meters to degrees of latitude and longitude
     */
    public static double toDegrees(double meters) {
        return meters / 111319.9;
    }
}
