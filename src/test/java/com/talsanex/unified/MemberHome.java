package com.talsanex.unified;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.talsanex.backend.BackendServer;
import com.talsanex.unified.ui.home.HomeActivity;

import org.robolectric.Robolectric;

import static com.talsanex.unified.AppTestSupport.text;

/** A member signed up as the sign-up screens do it, Home opened from the launcher, its map read. */
public final class MemberHome {

    private MemberHome() {
    }

    /**
     * Starts the backend stand-in; then location allowed and a complete member signed up
     * (AppTestSupport.signUpCompleteMember) as ada@mail.example. Returns the backend.
     */
    public static BackendServer startBackendAndSignUp() throws Exception {
        BackendServer backend = AppTestSupport.startBackend();
        AppTestSupport.installPicassoProvider();
        AppTestSupport.grantLocationPermission();
        AppTestSupport.signUpCompleteMember(backend, "ada@mail.example", "Secret123", "Ada", "Rider", "2145550123");
        return backend;
    }

    /** Home from the launcher. */
    public static HomeActivity openHome() {
        return Robolectric.buildActivity(HomeActivity.class, AppTestSupport.launcherIntent()).setup().get();
    }

    public static GoogleMap mapOf(HomeActivity home) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppTestSupport.waitUntil(() -> map[0] != null);
        return map[0];
    }

    public static Marker markerAt(GoogleMap map, double lat, double lng) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().equals(new LatLng(lat, lng))) {
                return marker;
            }
        }
        throw new AssertionError("no marker at " + lat + "," + lng + " in " + map.getMarkers());
    }

    /** "title | subtitle | button" of the open info window. */
    public static String infoWindowText(GoogleMap map) {
        View window = map.getInfoWindowView();
        return text(window, R.id.infoWindowTitleTextView) + " | " + text(window, R.id.infoWindowSubtitleTextView)
                + " | " + text(window, R.id.infoWindowButton);
    }
}
