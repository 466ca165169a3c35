/*
 * Fetches driving directions over HTTP and decodes the route's polylines into LatLng points. It
 * can also turn that route into a signed static map URL with a start marker, an end marker and the
 * path. The public getDirections fills a caller's list on the io scheduler. The private overload
 * wraps it in a Single that emits the list once filled, and getStaticMapUrl maps that list through
 * StaticMapUrlBuilder. Routes longer than 72 points are thinned before they go into the URL.
 */
package com.talsanex.unified.service.googlemaps;

import com.talsanex.unified.CarmaRidePoolApp;
import com.talsanex.unified.service.googlemaps.utils.DouglasPeuckerReducer;
import com.talsanex.unified.service.googlemaps.utils.GoogleMapsParser;
import com.talsanex.unified.service.googlemaps.utils.GoogleMapsUrlBuilder;
import com.talsanex.unified.service.rest.HttpClientProvider;
import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GoogleMaps {

    /**
     * Points are appended to result, so anything already in the list stays ahead of them; the
     * Completable finishes only after the whole body is parsed.
     */
    public static Completable getDirections(LatLng origin, LatLng dest, List<LatLng> result) {
        return Completable.create(emitter -> {
            String url = new GoogleMapsUrlBuilder("/maps/api/directions/json?")
                    .keyValue("origin", origin.latitude + "," + origin.longitude)
                    .keyValue("destination", dest.latitude + "," + dest.longitude)
                    .signAndBuild();

            try {
                Request request = new Request.Builder()
                        .url(url)
                        .build();

                // The blocking execute is fine here because subscribeOn moves the whole create
                // block onto an io thread.
                OkHttpClient client = HttpClientProvider.defaultClient();
                // Closing the response after parsing, or after a failed parse, frees its connection.
                try (Response response = client.newCall(request).execute()) {
                    InputStream stream = response.body()
                            .byteStream();

                    GoogleMapsParser.parse(stream, result);
                }

                emitter.onComplete();
            } catch (Exception e) {
                // tryOnError drops the error if the subscriber has already disposed, so a late
                // failure is not reported as undeliverable.
                emitter.tryOnError(e);
            }

        }).subscribeOn(Schedulers.io());
    }

    public static Single<String> getStaticMapUrl(int width, int height, LatLng origin, LatLng dest) {
        return getDirections(origin, dest)
                .map(directions -> generateStaticMapUrl(width, height, origin, dest, directions));
    }

    private static Single<List<LatLng>> getDirections(LatLng origin, LatLng dest) {
        // The list is emitted only after getDirections completes, so subscribers see the full
        // route.
        List<LatLng> result = new ArrayList<>();
        return getDirections(origin, dest, result).andThen(Single.just(result));
    }

    private static String generateStaticMapUrl(int width, int height, LatLng origin, LatLng destination, List<LatLng> directions) {
        // %7C is the URL-encoded '|' that separates style and points in the Static Maps
        // parameters.
        return new StaticMapUrlBuilder()
                .marker(origin, "color:0x1FA086")
                .marker(destination, "color:0xFF5722")
                .route(directions, "color:0x0000FF%7Cweight:4")
                .size(width, height)
                .signAndBuild();
    }

    private static class StaticMapUrlBuilder extends GoogleMapsUrlBuilder {

        /**
         * Computed once at class load from the app's screen density: above 2 gives 2, otherwise 1;
         * the app instance must exist before this class is first used.
         */
        private static final int SCALE = CarmaRidePoolApp.getInstance().getResources().getDisplayMetrics().density > 2.f ?
                2 :
                1;

        StaticMapUrlBuilder() {
            super("/maps/api/staticmap?");
        }

        StaticMapUrlBuilder marker(LatLng latLng, String markerStyle) {
            keyValue("markers", markerStyle + "%7C" + latLng.latitude + "," + latLng.longitude);
            return this;
        }

        StaticMapUrlBuilder route(List<LatLng> route, String pathStyle) {
            // The path is written piece by piece rather than through keyValue, but it still needs
            // the '&' separator.
            appendAmpersand();
            stringBuilder.append("path=")
                    .append(pathStyle);

            // Each point is appended as %7Clat,lng after the style.
            for (LatLng point : shortenPath(route)) {
                stringBuilder.append("%7C")
                        .append(point.latitude)
                        .append(",")
                        .append(point.longitude);
            }
            return this;
        }

        private static List<LatLng> shortenPath(List<LatLng> points) {
            int maxSize = 72;
            // Example: 50 points pass through unchanged; 300 points are reduced starting from
            // tolerance 1, doubling to 2, 4, 8 and so on until at most 72 remain.
            if (points.size() <= maxSize) {
                return points;
            } else {
                double initTolerance = 1;
                return DouglasPeuckerReducer.reduceWithTolerance(points, initTolerance, maxSize, (tries, tolerance) -> tolerance * 2);
            }
        }

        StaticMapUrlBuilder size(int width, int height) {
            // The pixel size is divided by the scale so the image keeps the requested pixels:
            // 600x300 at SCALE 2 becomes size=300x150&scale=2; an odd 601 truncates to 300.
            keyValue("size", width / SCALE + "x" + height / SCALE);
            keyValue("scale", String.valueOf(SCALE));
            return this;
        }
    }
}
