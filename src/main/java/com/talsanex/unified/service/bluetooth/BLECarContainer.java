/*
 * Watches BLE scan results for one vehicle id and answers findCar requests with the matching
 * BluetoothDevice. The answer comes at once if a fresh device is known, or from the next matching
 * scan, and fails after 15 s. The device is held in a State object. The empty state switches to a
 * NonEmptyState on the first matching scan. The NonEmptyState refreshes a timestamp on later scans
 * and switches back to the empty state when asked after 15 s without a scan.
 */
package com.talsanex.unified.service.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.talsanex.herbielib.HerbieService;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.concurrent.TimeUnit;

public class BLECarContainer {
    private final int vehicleId;

    /**
     * The pending findCar subscriber, set only when no fresh device is known; onCarFound completes
     * it.
     */
    private SingleEmitter<BluetoothDevice> emitter;

    /**
     * One shared empty instance, reused each time the car is lost.
     */
    private final State emptyState = new EmptyState();
    private State state = emptyState;

    public int getVehicleId() {
        return vehicleId;
    }

    public BLECarContainer(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    public Single<BluetoothDevice> findCar() {
        return Single.<BluetoothDevice>create(innerEmitter -> {
                    // On a stale NonEmptyState, isCarFound also switches back to the empty state
                    // before answering false, so the subscriber waits for a new scan instead of
                    // getting an old device.
                    if (state.isCarFound()) {
                        innerEmitter.onSuccess(state.getFoundCar());
                    } else {
                        // Only one pending emitter is held. A second findCar before a match
                        // replaces the first, which can then end only through the 15 s timeout;
                        // the first one's cancellation then leaves the second one held.
                        emitter = innerEmitter;
                        emitter.setCancellable(() -> {
                            if (emitter == innerEmitter) {
                                emitter = null;
                            }
                        });
                    }
                }
        ).timeout(15, TimeUnit.SECONDS);
    }

    public void onHerbieScanned(HerbieService.HerbieDevice herbieDevice) {
        // Scans for other vehicles are ignored; a match either promotes the empty state and
        // notifies a waiting subscriber, or only refreshes the timestamp.
        if (herbieDevice.getVehicleId() == vehicleId) {
            state.setDevice(herbieDevice.getBluetoothDevice());
        }
    }

    private void onCarFound(BluetoothDevice bluetoothDevice) {
        // The state is replaced before emitting, so a findCar made from the success callback
        // already sees the found car.
        state = new NonEmptyState(bluetoothDevice);

        // With no subscriber waiting, the device is only stored for the next findCar.
        if (emitter != null) {
            emitter.onSuccess(bluetoothDevice);
        }
    }

    private void onCarLost() {
        state = emptyState;
    }

    /**
     * Defaults mean no car: setDevice does nothing, isCarFound is false and getFoundCar is null.
     */
    private abstract class State {
        void setDevice(BluetoothDevice bluetoothDevice) {}
        boolean isCarFound() {
            return false;
        }

        BluetoothDevice getFoundCar() {
            return null;
        }
    }

    private final class EmptyState extends State {
        @Override
        void setDevice(BluetoothDevice bluetoothDevice) {
            onCarFound(bluetoothDevice);
        }
    }

    private final class NonEmptyState extends State {
        private final BluetoothDevice device;
        /**
         * Wall-clock milliseconds of the latest matching scan.
         */
        private long lastTimeFound;

        NonEmptyState(BluetoothDevice device) {
            this.device = device;
            this.lastTimeFound = System.currentTimeMillis();
        }

        private boolean isDeviceLost() {
            // Example: the last scan was at 10 000 ms and the check runs at 26 000 ms, so 16 000 >
            // 15 000 and the car is lost; exactly 15 000 still counts as found.
            boolean deviceLost = System.currentTimeMillis() - lastTimeFound > 15_000;
            if (deviceLost) {
                onCarLost();
            }
            return deviceLost;
        }

        @Override
        void setDevice(BluetoothDevice bluetoothDevice) {
            // The argument is ignored: the device from the first scan is kept and only its
            // timestamp moves.
            lastTimeFound = System.currentTimeMillis();
        }

        @Override
        boolean isCarFound() {
            return !isDeviceLost();
        }

        @Override
        BluetoothDevice getFoundCar() {
            return device;
        }
    }
}
