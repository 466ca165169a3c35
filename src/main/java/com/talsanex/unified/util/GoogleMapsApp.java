/*
 * Builds a view URI from coordinates (a geo: URI for one point, or a maps directions web URL for a
 * route) and passes it to startView, which fires an ACTION_VIEW intent and drops
 * ActivityNotFoundException.
 */
package com.talsanex.unified.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

/**
 * Hands a place or a route to whatever maps app is installed. With none, nothing happens.
 */
public class GoogleMapsApp {

    /**
     * Shows a pin at the place.
     */
    public static void open(Context context, double latitude, double longitude) {
        // Locale.US keeps the decimal separator a dot whatever the device locale, so 52.5 is
        // written 52.500000 (six decimals from %f) and not with a comma.
        startView(context, String.format(Locale.US, "geo:%1$f,%2$f?q=%1$f,%2$f", latitude, longitude));
    }

    public static void openDirections(Context context, double fromLatitude, double fromLongitude,
                                      double toLatitude, double toLongitude) {
        startView(context, String.format(Locale.US,
                "https://www.google.com/maps/dir/?api=1&origin=%f,%f&destination=%f,%f",
                fromLatitude, fromLongitude, toLatitude, toLongitude));
    }

    private static void startView(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
