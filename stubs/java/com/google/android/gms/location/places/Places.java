// Stand-in for Google Play services' Places (not served for android.support); entry point of the place search over places.json.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {

    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");

    public static final GeoDataApi GeoDataApi = new PlacesDirectory("places.json");

    private Places() {
    }
}
