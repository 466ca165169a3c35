// Stand-in for Google Play services' Place (not served for android.support); one entry of the address list in places.json.
package com.google.android.gms.location.places;

import com.google.android.gms.common.data.Freezable;
import com.google.android.gms.maps.model.LatLng;

/** Filled by Gson from places.json. */
public final class Place implements Freezable<Place> {

    private String id;
    private String name;
    private String address;
    private double lat;
    private double lng;

    private Place() {
    }

    public String getId() {
        return id;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    @Override
    public Place freeze() {
        return this;
    }

    @Override
    public boolean isDataValid() {
        return true;
    }

    @Override
    public String toString() {
        return "Place{" + id + ", " + name + ", " + address + "}";
    }
}
