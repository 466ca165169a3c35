package com.talsanex.unified.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stored as plain coordinates; the LatLng is built on demand.
 */
public class LastKnownLocation {
    double lat;
    double lng;
    String address;

    public LastKnownLocation() {
    }

    public LastKnownLocation(LatLng latLng, String address) {
        this.lat = latLng.latitude;
        this.lng = latLng.longitude;
        this.address = address;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lng;
    }

    /**
     * May be null or empty when the location could not be geocoded.
     */
    public String getAddress() {
        return address;
    }

    public LatLng getLatLngObject() {
        return new LatLng(lat, lng);
    }
}
