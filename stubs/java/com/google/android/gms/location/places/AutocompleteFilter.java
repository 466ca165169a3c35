// Stand-in for Google Play services' AutocompleteFilter (not served for android.support); the stand-in search takes no filter, so it has no settings.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    private AutocompleteFilter() {
    }
}
