package com.talsanex.unified.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;

import com.talsanex.herbielib.HerbieService;
import com.talsanex.unified.R;
import com.talsanex.unified.model.UnlockToken;
import com.talsanex.unified.model.Vehicle;
import com.talsanex.unified.service.UserService;
import com.talsanex.unified.service.bluetooth.BLECarContainer;
import com.talsanex.unified.util.DebugLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Locks and unlocks a booking's car over Bluetooth. While started it scans for the car's beacon;
 * a click first gets Bluetooth switched on and the location permission granted if needed, then
 * finds the car, sends the booking's unlock token and persists the new lock state.
 */
public class BluetoothLockUnlock {
    private static final String TAG = "BluetoothLockUnlock";

    private static final int REQUEST_ENABLE_BLUETOOTH = 4401;
    private static final int REQUEST_LOCATION_PERMISSION = 4402;

    /**
     * A connection attempt can wait long and a transient failure is retried, so the whole command
     * is bounded.
     */
    private static final long LOCK_UNLOCK_TIMEOUT_S = 30;

    /**
     * Booking whose lock or unlock is running; its buttons stay disabled until it ends. Static
     * because updateLockUnlockButton is.
     */
    private static Long runningBookingId;

    private final CarmaActivity activity;
    private final UserService userService = UserService.getInstance();
    private HerbieService herbieService;

    private UnlockToken unlockToken;
    private Long bookingId;
    private Runnable onStateChanged;
    private BLECarContainer carContainer;

    private Disposable scanDisposable;
    private Disposable lockUnlockDisposable;

    public BluetoothLockUnlock(CarmaActivity activity) {
        this.activity = activity;
    }

    /**
     * The label follows the persisted state: an unlocked car offers "Lock", any other "Unlock".
     * The button is disabled without a vehicle and while a lock or unlock of the booking runs.
     */
    public static void updateLockUnlockButton(Button button, Long bookingId, Vehicle vehicle) {
        boolean unlocked = bookingId != null && UserService.getInstance().getBookingUnlockState(bookingId);
        boolean running = bookingId != null && bookingId.equals(runningBookingId);
        button.setText(unlocked ? R.string.lock_car : R.string.unlock_car);
        button.setEnabled(vehicle != null && !running);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Starts scanning for the token's vehicle. Starting again for the same booking keeps the
     * running command and the cars already seen, so a resume after a permission or Bluetooth
     * dialog does not cut a click short.
     */
    public void start(UnlockToken unlockToken, Long bookingId, Runnable onStateChanged) {
        if (!bookingId.equals(this.bookingId) || carContainer == null
                || carContainer.getVehicleId() != unlockToken.getVehicleId()) {
            disposeLockUnlock();
            disposeScan();
            carContainer = new BLECarContainer(unlockToken.getVehicleId());
        }
        this.unlockToken = unlockToken;
        this.bookingId = bookingId;
        this.onStateChanged = onStateChanged;

        if (getHerbieService().getState() == HerbieService.State.READY) {
            startScanning();
        }
    }

    /**
     * Stops scanning and cancels a running command. The booking is kept, so a later click or
     * start can carry on.
     */
    public void stop() {
        disposeScan();
        disposeLockUnlock();
    }

    public void onLockUnlockButtonClicked() {
        if (unlockToken == null || isLockUnlockRunning()) {
            return;
        }

        HerbieService.State state = getHerbieService().getState();
        switch (state) {
            case READY:
                lockUnlock();
                break;
            case BLUETOOTH_NOT_ENABLED:
                activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
                break;
            case LOCATION_PERMISSION_NOT_GRANTED:
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_LOCATION_PERMISSION);
                break;
            case LOCATION_SERVICES_NOT_ENABLED:
                activity.handleError(new IllegalStateException(state.name()), R.string.lock_unlock_error_location_services);
                break;
            default:
                activity.handleError(new IllegalStateException(state.name()), R.string.lock_unlock_error_bluetooth_not_available);
                break;
        }
    }

    /**
     * Returns true for the Bluetooth enable request; once Bluetooth is on, the click carries on.
     */
    public boolean onActivityResult(int requestCode, int resultCode) {
        if (requestCode != REQUEST_ENABLE_BLUETOOTH) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            onLockUnlockButtonClicked();
        }
        return true;
    }

    /**
     * Once the location permission is granted, the click carries on.
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onLockUnlockButtonClicked();
        }
    }

    private HerbieService getHerbieService() {
        if (herbieService == null) {
            herbieService = new HerbieService(activity);
        }
        return herbieService;
    }

    private void startScanning() {
        if (scanDisposable != null && !scanDisposable.isDisposed()) {
            return;
        }
        BLECarContainer container = carContainer;
        scanDisposable = getHerbieService().scanHerbieDevices()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(container::onHerbieScanned,
                        error -> DebugLog.d(TAG, "Scan stopped: " + error.getMessage()));
    }

    /**
     * An unlocked car is locked, any other unlocked. The command waits for the car to be seen,
     * for up to 15 s.
     */
    private void lockUnlock() {
        final Long commandBookingId = bookingId;
        final Runnable commandOnStateChanged = onStateChanged;
        final boolean lock = userService.getBookingUnlockState(commandBookingId);
        final byte[] token = unlockToken.getTokenBytes();
        final HerbieService herbie = getHerbieService();

        startScanning();
        runningBookingId = commandBookingId;
        commandOnStateChanged.run();

        lockUnlockDisposable = carContainer.findCar()
                .flatMapCompletable(device -> herbie.lockUnlock(device.getAddress(), token, lock)
                        .timeout(LOCK_UNLOCK_TIMEOUT_S, TimeUnit.SECONDS))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    if (commandBookingId.equals(runningBookingId)) {
                        runningBookingId = null;
                    }
                    commandOnStateChanged.run();
                })
                .subscribe(() -> userService.persistUnlockState(commandBookingId, !lock),
                        this::showError);
    }

    private void showError(Throwable error) {
        if (error instanceof TimeoutException) {
            activity.handleError(error, R.string.lock_unlock_error_car_not_found);
        } else {
            activity.handleError(error);
        }
    }

    private boolean isLockUnlockRunning() {
        return lockUnlockDisposable != null && !lockUnlockDisposable.isDisposed();
    }

    private void disposeScan() {
        if (scanDisposable != null) {
            scanDisposable.dispose();
            scanDisposable = null;
        }
    }

    private void disposeLockUnlock() {
        if (lockUnlockDisposable != null) {
            lockUnlockDisposable.dispose();
            lockUnlockDisposable = null;
        }
    }
}
