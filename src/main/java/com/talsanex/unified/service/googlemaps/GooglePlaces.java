/*
 * Wraps the blocking Places GeoDataApi calls in RxJava Singles that run on the io scheduler.
 * search returns autocomplete predictions within a fixed bounding box, and getPlaceById returns
 * the first matching place. Each call waits up to 60 s for its result. A failed status becomes a
 * RuntimeException. Successful buffers are frozen into plain objects before the buffer is
 * released, so emitted values outlive it.
 */
package com.talsanex.unified.service.googlemaps;

import com.talsanex.unified.util.DebugLog;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class GooglePlaces {

    /**
     * The box from 25.82,-124.39 to 49.38,-66.94, passed as the bounds of every autocomplete
     * query.
     */
    private LatLngBounds usBounds = new LatLngBounds(new LatLng(25.82, -124.39), new LatLng(49.38, -66.94));

    private final GoogleApiClient googleApiClient;

    public GooglePlaces(GoogleApiClient googleApiClient) {
        this.googleApiClient = googleApiClient;
    }

    public Single<List<AutocompletePrediction>> search(final String query) {
        // The connection is checked when search is called, not at subscription, and a disconnected
        // client yields an immediately failing Single.
        if (!googleApiClient.isConnected()) return Single.error(new RuntimeException("google api client not connected"));
        DebugLog.i("PLACES", "Starting autocomplete query for: " + query);

        return Single.<List<AutocompletePrediction>>create(emitter -> {
            AutocompletePredictionBuffer predictions = Places.GeoDataApi
                    .getAutocompletePredictions(googleApiClient, query, usBounds, null)
                    .await(60, TimeUnit.SECONDS);

            final Status status = predictions.getStatus();

            if (!status.isSuccess()) {
                emitter.onError(new RuntimeException("Error contacting API: " + status.toString()));
                // The buffer is released on the error path too, since nothing else holds it.
                predictions.release();
                return;
            } else {
                DebugLog.i("PLACES", "Received " + predictions.getCount() + " predictions.");
                // freezeAndClose copies each prediction into a frozen list and closes the buffer,
                // so the emitted list is independent of it.
                emitter.onSuccess(DataBufferUtils.freezeAndClose(predictions));
            }
        }).subscribeOn(Schedulers.io());
    }

    public Single<Place> getPlaceById(final String placeId) {
        // Unlike search, no connection check is made here; await reports any failure through the
        // status.
        return Single.<Place>create(emitter -> {
            PlaceBuffer places = Places.GeoDataApi
                    .getPlaceById(googleApiClient, placeId)
                    .await(60, TimeUnit.SECONDS);

            final Status status = places.getStatus();

            if (!status.isSuccess()) {
                emitter.onError(new RuntimeException("Error contacting API: " + status.toString()));
                places.release();
                return;
            }

            // Only the first result is emitted, frozen so that it outlives the buffer. On an empty
            // buffer get(0) throws, and create turns that into an error; the buffer is released
            // either way.
            try {
                Place place = places.get(0).freeze();
                emitter.onSuccess(place);
            } finally {
                places.release();
            }
        }).subscribeOn(Schedulers.io());
    }
}
