// Stand-in for Google Play services' GoogleMap (not served for android.support); an in-memory map keeping markers, polylines, camera and listeners, with taps a test can make.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be used on the main thread. Camera animations end on a later turn of the main looper:
 * the camera then takes its new position, the animation's callback gets onFinish and the idle
 * listener is called. A new move first cancels a running animation (its callback gets onCancel).
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        /** Returning false lets the map centre on the marker and open its info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final MarkerHost markerHost = new MarkerHost();
    private int nextId;

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM, 0f, 0f);
    private Runnable runningAnimation;
    private CancelableCallback runningCallback;

    private int mapType = MAP_TYPE_NORMAL;
    private boolean buildingsEnabled = true;

    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    private InfoWindowAdapter infoWindowAdapter;

    private Marker infoWindowMarker;
    private View infoWindowView;

    public GoogleMap() {
    }

    // ---- settings

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public int getMapType() {
        return mapType;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // ---- listeners

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ---- shapes

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markerHost, "m" + (nextId++), options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline("pl" + (nextId++), options);
        polylines.add(polyline);
        return polyline;
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The lines on the map (removed ones are dropped), in the order they were added. */
    public List<Polyline> getPolylines() {
        List<Polyline> shown = new ArrayList<>();
        for (Polyline polyline : polylines) {
            if (!polyline.isRemoved()) {
                shown.add(polyline);
            }
        }
        polylines.retainAll(shown);
        return shown;
    }

    // ---- camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        cameraPosition = update.applyTo(cameraPosition);
        mainHandler.post(this::notifyCameraIdle);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        cancelAnimation();
        final CameraPosition target = update.applyTo(cameraPosition);
        runningCallback = callback;
        runningAnimation = new Runnable() {
            @Override
            public void run() {
                if (runningAnimation != this) {
                    return;
                }
                CancelableCallback finished = runningCallback;
                runningAnimation = null;
                runningCallback = null;
                cameraPosition = target;
                if (finished != null) {
                    finished.onFinish();
                }
                notifyCameraIdle();
            }
        };
        mainHandler.post(runningAnimation);
    }

    private void cancelAnimation() {
        if (runningAnimation == null) {
            return;
        }
        mainHandler.removeCallbacks(runningAnimation);
        CancelableCallback cancelled = runningCallback;
        runningAnimation = null;
        runningCallback = null;
        if (cancelled != null) {
            cancelled.onCancel();
        }
    }

    private void notifyCameraIdle() {
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    // ---- what a user does on the map

    /** A tap on the map away from markers: closes the open info window, then tells the listener. */
    public void performMapClick(LatLng latLng) {
        closeInfoWindow();
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }

    /**
     * A tap on a marker. Unless the listener consumes it, the map centres on the marker and opens
     * its info window. Returns false when the marker is not on this map or is hidden.
     */
    public boolean performMarkerClick(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible()) {
            return false;
        }
        boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
        return true;
    }

    /** A tap on the open info window. Returns false when no window is open. */
    public boolean performInfoWindowClick() {
        if (infoWindowMarker == null) {
            return false;
        }
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
        return true;
    }

    /** The view of the open info window, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    private void closeInfoWindow() {
        infoWindowMarker = null;
        infoWindowView = null;
    }

    private class MarkerHost implements Marker.Host {

        @Override
        public void onRemove(Marker marker) {
            markers.remove(marker);
        }

        /**
         * The adapter's window wins, then its contents. With neither (and markers without a
         * title) nothing opens.
         */
        @Override
        public void showInfoWindow(Marker marker) {
            View view = null;
            if (infoWindowAdapter != null) {
                view = infoWindowAdapter.getInfoWindow(marker);
                if (view == null) {
                    view = infoWindowAdapter.getInfoContents(marker);
                }
            }
            if (view == null) {
                closeInfoWindow();
                return;
            }
            infoWindowMarker = marker;
            infoWindowView = view;
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (infoWindowMarker == marker) {
                closeInfoWindow();
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }
    }
}
