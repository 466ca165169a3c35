/*
 * Checks BLECarContainer's findCar, which waits for a scanned device whose vehicle id matches the
 * one given to the constructor. Sightings arrive through onHerbieScanned, and the first matching
 * one answers both current and later findCar calls. With no sighting, the wait ends in a
 * TimeoutException after 15 seconds of computation-scheduler time.
 */
package com.talsanex.unified.service.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.talsanex.herbielib.HerbieService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class BLECarContainerTest {

    @Test
    public void findCarWaitsForItsVehicleAndGivesUpAfter15Seconds() {
        TestScheduler clock = new TestScheduler();
        // Swapping the computation scheduler for a TestScheduler lets advanceTimeBy drive the
        // timeout; the finally block restores the default so later tests run on real time.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            BluetoothDevice first = ShadowBluetoothDevice.newInstance("C4:4F:33:6B:21:01");
            BluetoothDevice second = ShadowBluetoothDevice.newInstance("C4:4F:33:6B:21:02");
            BLECarContainer container = new BLECarContainer(201);

            TestObserver<BluetoothDevice> waiting = container.findCar().test();
            // Vehicle 202 is another car, so the waiting subscriber gets nothing until 201 is
            // seen.
            container.onHerbieScanned(new HerbieService.HerbieDevice(202, first, -60, 0));
            waiting.assertNoValues();
            container.onHerbieScanned(new HerbieService.HerbieDevice(201, first, -60, 0));
            waiting.assertValue(first);

            // Seen again through another device: the first sighting's device is kept.
            container.onHerbieScanned(new HerbieService.HerbieDevice(201, second, -60, 0));
            container.findCar().test().assertValue(first);

            TestObserver<BluetoothDevice> notFound = new BLECarContainer(201).findCar().test();
            // At 14 s the wait is still open; the next second reaches 15 s and ends it.
            clock.advanceTimeBy(14, TimeUnit.SECONDS);
            notFound.assertNotTerminated();
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            notFound.assertError(TimeoutException.class);
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
    }

    @Test
    public void aSecondWaitingFindCarStillGetsTheCarOnceTheFirstIsDisposed() {
        BluetoothDevice car = ShadowBluetoothDevice.newInstance("C4:4F:33:6B:21:01");
        BLECarContainer container = new BLECarContainer(201);
        TestObserver<BluetoothDevice> first = container.findCar().test();
        TestObserver<BluetoothDevice> second = container.findCar().test();
        // Disposing one waiter must not cancel the wait that the other subscriber still holds.
        first.dispose();
        container.onHerbieScanned(new HerbieService.HerbieDevice(201, car, -60, 0));
        second.assertValue(car);
    }
}
