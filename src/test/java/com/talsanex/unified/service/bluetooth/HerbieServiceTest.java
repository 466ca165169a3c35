/*
 * Exercises HerbieService from the scan through to the lock and unlock writes, with
 * BluetoothCarStandIn advertising and answering under rxandroidble. setUp grants fine location,
 * enables the default adapter, and builds a fresh service and car for each test. The scan test
 * feeds unwanted adverts straight into the registered callbacks before the car advertises. The
 * write test sets the car's answers ahead of each call and reads the frames it recorded, so frame
 * counts show how many writes each call made.
 */
package com.talsanex.unified.service.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.talsanex.herbielib.HerbieService;
import com.talsanex.unified.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.disposables.Disposable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * HerbieService's scan filter and lock/unlock protocol, against the car stand-in under rxandroidble.
 */
@RunWith(RobolectricTestRunner.class)
public class HerbieServiceTest {
    private static final String ADDRESS = "C4:4F:33:6B:21:07";
    /** Spans major and minor: 0x00011170. */
    private static final int VEHICLE_ID = 70000;
    private static final byte[] TOKEN = {9, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    private HerbieService herbie;
    private BluetoothCarStandIn car;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        herbie = new HerbieService(RuntimeEnvironment.getApplication());
        car = new BluetoothCarStandIn(ADDRESS, VEHICLE_ID);
    }

    @Test
    public void scanKeepsOnlyTheCarBeaconAndReadsItsVehicleId() throws Exception {
        List<HerbieService.HerbieDevice> seen = new ArrayList<>();
        Disposable scan = herbie.scanHerbieDevices().subscribe(seen::add);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Scanning starts asynchronously, and results fed before a callback is registered would
        // reach nobody.
        AppTestSupport.waitUntil(() -> !scanner.getScanCallbacks().isEmpty());

        // An advert too short for the beacon, and an iBeacon with another UUID.
        byte[][] others = {{2, 1, 6}, Arrays.copyOf(new byte[]{2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15}, 30)};
        for (byte[] record : others) {
            // Each unwanted record goes to every registered callback from an address other than
            // the car's; none of them may reach seen.
            ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                    ScanRecord.parseFromBytes(record), -70, 0);
            for (ScanCallback callback : scanner.getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        car.advertise();
        AppTestSupport.waitUntil(() -> !seen.isEmpty());
        scan.dispose();

        assertEquals(1, seen.size());
        assertEquals(VEHICLE_ID, seen.get(0).getVehicleId());
        assertEquals(ADDRESS, seen.get(0).getBluetoothDevice().getAddress());
    }

    private Throwable lockUnlock(boolean lock) throws Exception {
        AtomicReference<Throwable> result = new AtomicReference<>();
        // Success is stored as a marker Throwable with message "ok", so waitUntil has a non-null
        // value for either outcome; the helper then returns null for success and the error
        // otherwise. TOKEN.clone() hands over a copy, so the constant stays as declared for later
        // calls and for the frame check.
        herbie.lockUnlock(ADDRESS, TOKEN.clone(), lock).subscribe(() -> result.set(new Throwable("ok")), result::set);
        AppTestSupport.waitUntil(() -> result.get() != null);
        return "ok".equals(result.get().getMessage()) ? null : result.get();
    }

    @Test
    public void writesTheFrameAndRetriesOnlyARecoverableAnswerOnce() throws Exception {
        car.advertise();
        assertNull(lockUnlock(false));
        assertNull(lockUnlock(true));
        // Unlock (lock false) puts the token length 16 at index 8 and '1' at index 9, after the
        // header. The token follows without its first byte, so the 9 is absent. Lock sends '2' at
        // index 9 instead.
        byte[] frame = {'C', 'A', 'R', 'M', 'A', 0, 1, '1', 16, '1', 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        assertArrayEquals(frame, car.frames().get(0));
        frame[9] = '2';
        assertArrayEquals(frame, car.frames().get(1));

        car.answer(0x7f);
        assertNull(lockUnlock(false));
        // A single 0x7f answer is retried: the failed frame and its retry raise the count from 2
        // to 4, and the call succeeds.
        assertEquals(4, car.frames().size());

        car.answer(0x7f, 0x7f);
        Throwable twice = lockUnlock(false);
        assertEquals("code: 127", twice.getMessage());
        assertFalse(twice instanceof HerbieService.HerbieException);
        // Two 0x7f answers use up the single retry, and the call ends with a plain Throwable
        // rather than a HerbieException.
        assertEquals(6, car.frames().size());

        car.answer(0x05);
        assertEquals(5, ((HerbieService.HerbieException) lockUnlock(false)).getErrorCode());
        // A 0x05 answer is not retried: only one frame is sent, and the call ends with a
        // HerbieException carrying 5.
        assertEquals(7, car.frames().size());

        // Writes that fail, as when the link drops, are tried twice, then end with their error.
        car.dropWrites(2);
        assertNotNull(lockUnlock(false));
        // Dropped writes record no frame, so the count stays at 7 while the call still fails.
        assertEquals(7, car.frames().size());
    }
}
