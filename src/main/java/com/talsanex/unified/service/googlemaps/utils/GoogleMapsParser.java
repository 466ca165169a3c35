/*
 * Streams a Directions JSON response with Gson's JsonReader and follows
 * routes[].legs[].steps[].polyline.points. It decodes each encoded polyline and appends the points
 * to the caller's list. Each nesting level is an Action that calls the next level's Action on the
 * reader they all share. Points from every route, leg and step are concatenated in document order,
 * and all other keys are skipped.
 */
package com.talsanex.unified.service.googlemaps.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.stream.JsonReader;

import io.reactivex.functions.Action;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class GoogleMapsParser {

    /**
     * The caller owns the stream and closes it; parse only reads it.
     */
    public static void parse(InputStream inputStream, List<LatLng> destination) throws Exception {
        new GoogleMapsParser(inputStream, destination).parse();
    }

    private final JsonReader reader;
    private final List<LatLng> result;

    private GoogleMapsParser(InputStream inputStream, List<LatLng> destination) {
        reader = new JsonReader(new InputStreamReader(inputStream));
        result = destination;
    }

    private void parse() throws Exception {
        // read routes
        Action parsePoints = () -> decodePoly(reader.nextString());
        Action parsePointsObject = () -> parseObjectItem("points", parsePoints);
        Action parsePolylineObject = () -> parseObjectItem("polyline", parsePointsObject);
        Action parseSteps = () -> parseArrayItem("steps", parsePolylineObject);
        Action parseLegs = () -> parseArrayItem("legs", parseSteps);
        parseArrayItem("routes", parseLegs);
    }

    /**
     * Expects the reader to be at an object. An absent key skips the object without callbacks, and
     * a key present but not an array makes beginArray throw.
     */
    private void parseArrayItem(final String arrayName, Action onArrayItem) throws Exception {
        reader.beginObject();
        while (reader.hasNext()) {
            String itemName = reader.nextName();
            if (itemName.equals(arrayName)) {
                reader.beginArray();
                while (reader.hasNext()) {
                    onArrayItem.run();
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Same walk as parseArrayItem, but the named value is passed to the callback once instead of
     * per element.
     */
    private void parseObjectItem(final String objectName, Action onObjectItem) throws Exception {
        reader.beginObject();
        while (reader.hasNext()) {
            String itemName = reader.nextName();
            if (itemName.equals(objectName)) {
                onObjectItem.run();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Google's encoded polyline format: each coordinate is a delta from the previous one,
     * sign-folded into the low bit and split into 5-bit chunks. lat and lng start at 0 on each
     * call, so every step's string is decoded on its own.
     */
    private void decodePoly(String encoded) {
        List<LatLng> list = result;
        int len = encoded.length();
        int index = 0;
        int lat = 0;
        int lng = 0;

        while (index < len) {
            int shift = 0;
            int b;
            // This local shadows the result field, which is why the list is taken into list first.
            int result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);

            // An odd value means negative: 3 gives ~1 = -2, while 4 gives 2.
            int dlat = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));

            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));

            lng += dlng;

            // Values are in units of 1e-5 degrees: a lat of 3850000 becomes 38.5.
            LatLng p = new LatLng((((double) lat / 1E5)), (((double) lng / 1E5)));
            list.add(p);
        }
    }
}
