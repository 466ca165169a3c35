package com.talsanex.unified.model;

/**
 * Anything shown as a pod on the map and in the pod list.
 */
public interface UnifiedPod {
    String getDisplayName();

    /**
     * May be null; the list then shows its default image.
     */
    String getImageUrl();

    double getLatitude();

    double getLongitude();
}
