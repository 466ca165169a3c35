package com.talsanex.unified.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;

import com.talsanex.backend.BackendServer;
import com.talsanex.unified.AppTestSupport;
import com.talsanex.unified.R;
import com.talsanex.unified.model.Booking;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.service.bluetooth.BluetoothCarStandIn;
import com.talsanex.unified.ui.bookings.BookingListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Lock and unlock through the first card of My bookings, against the booking the backend stand-in
 * issues with an unlock token and the car stand-in under rxandroidble.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLockUnlockTest {

    private BackendServer server;
    private Booking booking;
    private BluetoothCarStandIn car;
    private BookingListActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startBackendAtNoon();
        booking = AppTestSupport.signUpAndBookCarShareCar();
        car = new BluetoothCarStandIn("C4:4F:33:6B:21:07", booking.getVehicleUnlockToken().getVehicleId());
    }

    @After
    public void tearDown() {
        AppTestSupport.stopBackend(server);
    }

    private void phoneReady() {
        AppTestSupport.grantLocationPermission();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        car.advertise();
    }

    private Button openMyBookings() {
        activity = Robolectric.buildActivity(BookingListActivity.class).setup().get();
        AppTestSupport.idle();
        return button();
    }

    private Button button() {
        return activity.findViewById(R.id.lock_unlock_button);
    }

    /** The frame the car got: header, length, command, then the token after its first byte. */
    private void assertFrame(byte[] frame, char command) {
        byte[] token = booking.getVehicleUnlockToken().getTokenBytes();
        assertEquals("CARMA\0\u00011", new String(frame, 0, 8));
        assertEquals(token.length, frame[8]);
        assertEquals(command, frame[9]);
        assertArrayEquals(Arrays.copyOfRange(token, 1, token.length), Arrays.copyOfRange(frame, 10, frame.length));
    }

    @Test
    public void unlocksTheCarFromTheFirstBookingCard() throws Exception {
        phoneReady();
        Button button = openMyBookings();
        assertEquals("Unlock car", button.getText().toString());

        button.performClick();
        AppTestSupport.waitUntil(() -> "Lock car".contentEquals(button().getText()) && button().isEnabled());
        assertEquals(1, car.frames().size());
        assertFrame(car.frames().get(0), '1');
        assertTrue(UserService.getInstance().getBookingUnlockState(booking.getBookingId()));
    }

    @Test
    public void locksAnUnlockedCarFromTheFirstBookingCard() throws Exception {
        phoneReady();
        UserService.getInstance().persistUnlockState(booking.getBookingId(), true);
        Button button = openMyBookings();
        assertEquals("Lock car", button.getText().toString());

        button.performClick();
        AppTestSupport.waitUntil(() -> "Unlock car".contentEquals(button().getText()) && button().isEnabled());
        assertFrame(car.frames().get(0), '2');
        assertFalse(UserService.getInstance().getBookingUnlockState(booking.getBookingId()));
    }

    @Test
    public void asksForTheLocationPermissionAndBluetoothThenCarriesOn() throws Exception {
        car.advertise();
        Button button = openMyBookings();
        button.performClick();
        ShadowActivity shadowActivity = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        AppTestSupport.grantLocationPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent enable = shadowActivity.getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowActivity.receiveResult(enable, Activity.RESULT_OK, null);
        AppTestSupport.waitUntil(() -> "Lock car".contentEquals(button().getText()));
        assertEquals(1, car.frames().size());
    }

    private String dialogMessage() throws Exception {
        AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && button().isEnabled());
        return AppTestSupport.latestDialogMessage();
    }

    @Test
    public void aFatalAnswerShowsAnErrorAndKeepsTheState() throws Exception {
        phoneReady();
        car.answer(0x05);
        openMyBookings().performClick();
        assertEquals(activity.getString(R.string.error_default), dialogMessage());
        assertEquals("Unlock car", button().getText().toString());
        assertEquals(1, car.frames().size());
    }

    @Test
    public void aCarNotSeenFor15SecondsIsReportedNotFound() throws Exception {
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            AppTestSupport.grantLocationPermission();
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            openMyBookings().performClick();
            clock.advanceTimeBy(15, TimeUnit.SECONDS);
            assertEquals(activity.getString(R.string.lock_unlock_error_car_not_found), dialogMessage());
            assertEquals("Unlock car", button().getText().toString());
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
    }
}
