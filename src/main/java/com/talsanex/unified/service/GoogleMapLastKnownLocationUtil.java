package com.talsanex.unified.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

/**
 * The user's location for the map: the newest last known fix of the enabled providers, then
 * every update. Asks for the location permission first when it is missing and starts over once it
 * is granted.
 */
public class GoogleMapLastKnownLocationUtil {
    /**
     * Must differ from the host activity's other request codes (102, 103, 1969-1971) and from
     * BluetoothLockUnlock's.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 4721;
    private static final long MIN_UPDATE_INTERVAL_MS = 10 * 1000;
    private static final float MIN_UPDATE_DISTANCE_M = 10;

    private final Activity activity;
    private final LocationManager locationManager;
    private final PublishSubject<Boolean> permissionGranted = PublishSubject.create();

    public GoogleMapLastKnownLocationUtil(Activity activity) {
        this.activity = activity;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Never completes on its own; disposing it stops the updates.
     */
    public Observable<Location> getLastKnownLocation() {
        return permissionGranted
                .startWith(Boolean.TRUE)
                .switchMap(ignored -> {
                    if (hasPermission()) {
                        return locationUpdates();
                    }
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_CODE_LOCATION_PERMISSION);
                    return Observable.<Location>empty();
                });
    }

    /**
     * No activity is started for a result here, so only a result with this class's own code
     * counts as handled.
     */
    public boolean onActivityResult(int requestCode, int resultCode) {
        return requestCode == REQUEST_CODE_LOCATION_PERMISSION;
    }

    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionGranted.onNext(Boolean.TRUE);
        }
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("MissingPermission")
    private Observable<Location> locationUpdates() {
        return Observable.create(emitter -> {
            List<String> providers = locationManager.getProviders(true);

            Location newest = null;
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            if (newest != null) {
                emitter.onNext(newest);
            }

            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    emitter.onNext(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // The passive provider passes on the other providers' fixes, which would arrive twice.
            for (String provider : providers) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                locationManager.requestLocationUpdates(provider, MIN_UPDATE_INTERVAL_MS, MIN_UPDATE_DISTANCE_M,
                        listener, Looper.getMainLooper());
            }
            emitter.setCancellable(() -> locationManager.removeUpdates(listener));
        });
    }
}
