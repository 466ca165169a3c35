/*
 * Checks two parts of HomeActivity against the test backend from BookingTestBase: the next-booking
 * panel, and how a device location fix flows through the app. For the second, Robolectric's
 * location manager supplies fixes and AnsweringGeocoder replaces the platform geocoder, so each
 * fix's address is chosen by the test. A fix is followed to the map camera, to UserService's last
 * known location, and to the uploads the backend records for the member.
 */
package com.talsanex.unified.ui.home;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.MemberHome;
import com.talsanex.unified.R;
import com.talsanex.unified.model.Booking;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.ui.schedules.BookingTestBase;
import com.talsanex.unified.util.dates.TimeFormatter;
import com.talsanex.unified.util.ui.CloudinaryImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * J26: Home's next-booking panel; J36: the device's location moves the map, is reverse-geocoded,
 * stored as the last known location and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeBookingAndLocationTest extends BookingTestBase {

    @Test
    public void nextBookingPanelShowsTheFirstUpcomingBooking() throws Exception {
        member("sam@example.com", "4242424242424242", null);
        book(2, 0, "RIDER");
        // Created last, yet it is the booking the panel must show, with its time formatted by
        // TimeFormatter.toHourAndMinute.
        Booking first = book(1, 1, "RIDER");
        HomeActivity home = home();
        View panel = home.findViewById(R.id.next_booking);
        TextView time = home.findViewById(R.id.schedule_time);
        // Waits until the panel is visible and its time is filled in.
        AppTestSupport.waitUntil(() -> panel.getVisibility() == View.VISIBLE && time.getText().length() > 0);
        assertEquals(TimeFormatter.toHourAndMinute(first.getTimestamp()), time.getText().toString());
        // The panel's vehicle photo is sized by its URL, also when the photo's name has no extension.
        assertEquals("https://res.cloudinary.com/demo/image/upload/w_100,h_80,c_fit/w_100,h_80,c_crop/v1/cars/kia",
                CloudinaryImage.create("https://res.cloudinary.com/demo/image/upload/v1/cars/kia").resize(100, 80).makeFit().toUrl());
    }

    /**
     * A GPS fix with the given coordinates and time in epoch milliseconds; other fields keep
     * Location's defaults.
     */
    private static Location fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    /** The device's geocoder (every instance answers with the address list set here). */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * Static, so every shadowed Geocoder returns what the test last set; it starts empty,
         * meaning no address found.
         */
        static List<Address> answer = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // maxResults is ignored: the whole list is returned.
            return answer;
        }
    }

    @Test
    @Config(shadows = AnsweringGeocoder.class)
    public void deviceLocationMovesTheMapAndIsStoredAndUploaded() throws Exception {
        long me = member("sam@example.com", "4242424242424242", null);
        Context app = RuntimeEnvironment.getApplication();
        // Permission, an enabled GPS provider and a last known fix a minute old (60 000 ms) are
        // all in place before Home opens.
        AppTestSupport.grantLocationPermission();
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        long now = System.currentTimeMillis();
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(32.7540, -97.3300, now - 60_000));
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "400 Main St, Fort Worth, TX");
        AnsweringGeocoder.answer = Collections.singletonList(address);

        HomeActivity home = home();
        // MemberHome.mapOf exposes the activity's GoogleMap so the test can read its camera.
        GoogleMap map = MemberHome.mapOf(home);
        // The map selects the corridor whose origin is closest to the stored location.
        AppTestSupport.waitUntil(() -> new LatLng(32.7530, -97.3327).equals(map.getCameraPosition().target));
        assertEquals("400 Main St, Fort Worth, TX", UserService.getInstance().getLastKnowLocation().getAddress());
        // The upload is asynchronous, so the test waits for the backend to record one before
        // reading its address.
        AppTestSupport.waitUntil(() -> !server.state().locations(me).isEmpty());
        assertEquals("400 Main St, Fort Worth, TX", server.state().locations(me).get(0).get("address").getAsString());

        // A later fix where the geocoder finds nothing is stored and uploaded once, without an address.
        AnsweringGeocoder.answer = Collections.emptyList();
        // simulateLocation delivers the new fix to the app's registered listeners.
        locations.simulateLocation(fix(33.0700, -96.8200, now));
        AppTestSupport.waitUntil(() -> server.state().locations(me).size() > 1);
        // Waiting for the second upload alone would pass even if a duplicate came later, so the
        // test sleeps briefly and then requires exactly two.
        Thread.sleep(500);   // time for a second upload of the same fix to arrive
        List<JsonObject> uploads = server.state().locations(me);
        assertEquals(2, uploads.size());
        assertEquals(33.07, uploads.get(1).get("latitude").getAsDouble(), 1e-9);
        // With no geocoder result the address is sent and stored as an empty string, and the
        // stored location takes the new latitude.
        assertEquals("", uploads.get(1).get("address").getAsString());
        assertEquals("", UserService.getInstance().getLastKnowLocation().getAddress());
        assertEquals(33.07, UserService.getInstance().getLastKnowLocation().getLatitude(), 1e-9);
    }
}
