// Stand-in for Google Play services' place search server (not served for android.support); answers GeoDataApi from the address list in places.json on the classpath.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A query matches a place when every word of it (case-insensitive) occurs in the place's name or
 * address, and the place lies inside the bounds when bounds are given. At most
 * {@link #MAX_PREDICTIONS} predictions come back, in list order.
 */
final class PlacesDirectory implements GeoDataApi {

    static final int MAX_PREDICTIONS = 5;

    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_INTERNAL_ERROR = 8;
    private static final int STATUS_API_NOT_CONNECTED = 17;

    private final String resourceName;
    private List<Place> places;

    PlacesDirectory(String resourceName) {
        this.resourceName = resourceName;
    }

    /**
     * The filter argument is ignored here, whereas the Places API uses it to narrow which kinds of
     * predictions come back.
     */
    @Override
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(final GoogleApiClient client, final String query,
            final LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<AutocompletePredictionBuffer>() {
            // The search runs at once on the calling thread and may run on the main thread, unlike
            // Play services, whose await throws when called there.
            @Override
            public AutocompletePredictionBuffer await() {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                Status status = check(client);
                if (status.isSuccess()) {
                    List<String> words = words(query);
                    for (Place place : places) {
                        if (predictions.size() == MAX_PREDICTIONS) {
                            break;
                        }
                        // Places outside the bounds are dropped here, while the Places API uses
                        // the bounds only to bias the predictions.
                        if (matches(place, words) && (bounds == null || bounds.contains(place.getLatLng()))) {
                            predictions.add(new AutocompletePrediction(place, words));
                        }
                    }
                }
                return new AutocompletePredictionBuffer(status, predictions);
            }
        };
    }

    @Override
    public PendingResult<PlaceBuffer> getPlaceById(final GoogleApiClient client, final String... placeIds) {
        return new PendingResult<PlaceBuffer>() {
            @Override
            public PlaceBuffer await() {
                List<Place> found = new ArrayList<>();
                Status status = check(client);
                if (status.isSuccess()) {
                    for (String id : placeIds) {
                        for (Place place : places) {
                            if (place.getId().equals(id)) {
                                found.add(place);
                                break;
                            }
                        }
                    }
                }
                return new PlaceBuffer(status, found);
            }
        };
    }

    private Status check(GoogleApiClient client) {
        if (!client.isConnected()) {
            return new Status(STATUS_API_NOT_CONNECTED, "API_NOT_CONNECTED");
        }
        try {
            load();
        } catch (IOException | RuntimeException e) {
            return new Status(STATUS_INTERNAL_ERROR, "INTERNAL_ERROR: " + e.getMessage());
        }
        return new Status(STATUS_SUCCESS);
    }

    private synchronized void load() throws IOException {
        if (places != null) {
            return;
        }
        InputStream in = PlacesDirectory.class.getClassLoader().getResourceAsStream(resourceName);
        if (in == null) {
            throw new IOException(resourceName + " is not on the class path");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            List<Place> loaded = new Gson().fromJson(reader, new TypeToken<List<Place>>() {}.getType());
            places = Collections.unmodifiableList(loaded);
        }
    }

    private static List<String> words(String query) {
        List<String> words = new ArrayList<>();
        for (String word : Arrays.asList(query.toLowerCase(Locale.US).split("[\\s,]+"))) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static boolean matches(Place place, List<String> words) {
        String text = (place.getName() + " " + place.getAddress()).toLowerCase(Locale.US);
        for (String word : words) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }
}
