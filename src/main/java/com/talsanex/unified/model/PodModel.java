/*
 * Describes a pod location: its address, directions, coordinates, pod code, image and a map from
 * Long keys to Integer values. It serves these through the UnifiedPod interface methods as well as
 * plain getters. Equality and hashing use podCode alone, so two pods with the same code are equal
 * whatever their other fields hold. ListDto wraps a list of these.
 */
package com.talsanex.unified.model;

import com.talsanex.unified.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class PodModel implements UnifiedPod, Serializable {
    /**
     * Maps pod-type strings to string resource ids. The three zoned on-street types and plain
     * ONSTREET all map to the same resource, so they resolve to the same text. Any other key
     * returns null from the HashMap.
     */
    private static final Map<String, Integer> POD_TYPES = new HashMap<>(10);

    static {
        POD_TYPES.put("NONE", R.string.pod_type_none);
        POD_TYPES.put("SURFACE_LOT", R.string.pod_type_surface);
        POD_TYPES.put("DRIVEWAY", R.string.pod_type_driveway);
        POD_TYPES.put("PARKING_GARAGE", R.string.pod_type_parking);
        POD_TYPES.put("RESIDENTIAL_GARAGE", R.string.pod_type_residential);
        POD_TYPES.put("DEVELOPMENT", R.string.pod_type_development);
        POD_TYPES.put("ONSTREET_ZONE1", R.string.pod_type_street);
        POD_TYPES.put("ONSTREET_ZONE2", R.string.pod_type_street);
        POD_TYPES.put("ONSTREET_ZONE3", R.string.pod_type_street);
        POD_TYPES.put("ONSTREET", R.string.pod_type_street);
    }

    CCSAddressInfo addressDisplay;
    String directions;
    String plainDirections;
    String displayName;
    long id;
    double lat;
    double lon;
    String notes;
    int podCode;
    String image1Url;
    Map<Long, Integer> vehicleTypes;

    public CCSAddressInfo getAddressDisplay() {
        return addressDisplay;
    }

    public String getDirections() {
        return directions;
    }

    public String getPlainDirections() {
        return plainDirections;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public long getId() {
        return id;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getNotes() {
        return notes;
    }

    public int getPodCode() {
        return podCode;
    }

    public Map<Long, Integer> getVehicleTypes() {
        return vehicleTypes;
    }

    /**
     * Two PodModels with the same podCode are equal even when their id, coordinates or names
     * differ. Because the check uses instanceof, subclasses of PodModel also pass it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PodModel)) return false;

        PodModel podModel = (PodModel) o;

        return podCode == podModel.podCode;
    }

    @Override
    public int hashCode() {
        return podCode;
    }

    @Override
    public String getImageUrl() {
        return image1Url;
    }

    @Override
    public double getLatitude() {
        return lat;
    }

    @Override
    public double getLongitude() {
        return lon;
    }

    // DTO holding a list of PodModel objects
    public static class ListDto {

        List<PodModel> podList;

        public List<PodModel> getPodList() {
            return podList;
        }
    }
}
