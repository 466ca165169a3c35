// Stands in for a car's Bluetooth box; compiled for the tests only, as it stands on Robolectric's shadows.
package com.talsanex.unified.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a car's Bluetooth box, below rxandroidble on Robolectric's Bluetooth shadows: it
 * advertises the car-share beacon (iBeacon header and UUID, the vehicle id as major+minor) through
 * the LE scanner shadow, and on a GATT connection offers the protocol's write and notify
 * characteristics, collects the written frame and answers "CARMA",0x00,0x01,'1', length 1, code.
 */
public final class BluetoothCarStandIn {
    public static final UUID TX_UUID = UUID.fromString("04614624-afe8-486c-a21c-3901e1e414a9");
    public static final UUID RX_UUID = UUID.fromString("9d08fa5f-723b-44fe-b513-12cab17e8503");
    private static final UUID SERVICE_UUID = UUID.fromString("84782ef2-496d-4156-bd7e-918d385ba5c0");
    private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte[] HEADER = {'C', 'A', 'R', 'M', 'A', 0x00, 0x01, '1'};
    private static final byte[] BEACON_PREFIX = {0x4c, 0x00, 0x02, 0x15, (byte) 0x84, 0x78, 0x2e, (byte) 0xf2, 0x49, 0x6d,
            0x41, 0x56, (byte) 0xbd, 0x7e, (byte) 0x91, (byte) 0x8d, 0x38, 0x5b, (byte) 0xa5, (byte) 0xc0};

    private final String address;
    private final int vehicleId;
    private final Deque<Integer> answerCodes = new ArrayDeque<>();
    private final List<byte[]> frames = new ArrayList<>();
    private int writesToDrop;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BluetoothCarStandIn(String address, int vehicleId) {
        this.address = address;
        this.vehicleId = vehicleId;
    }

    /** Codes for the next frames, in order; 0 (success) once they are used up. */
    public BluetoothCarStandIn answer(Integer... codes) {
        answerCodes.addAll(Arrays.asList(codes));
        return this;
    }

    /** The next writes fail, as when the link drops: the car gets nothing and does not answer. */
    public synchronized BluetoothCarStandIn dropWrites(int count) {
        writesToDrop = count;
        return this;
    }

    private synchronized boolean dropsWrite() {
        return writesToDrop > 0 && writesToDrop-- > 0;
    }

    /** The complete frames the car received. */
    public synchronized List<byte[]> frames() {
        return new ArrayList<>(frames);
    }

    /** Starts advertising: scans started later see the beacon, and running scans see it now. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onConnection);
        ByteBuffer record = ByteBuffer.allocate(30)
                .put(new byte[]{0x02, 0x01, 0x06, 0x1a, (byte) 0xff})
                .put(BEACON_PREFIX)
                .putInt(vehicleId)
                .put((byte) 0xc5);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -60,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        // Every registered scan callback gets the beacon directly, with no check against that
        // scan's filters, and always as CALLBACK_TYPE_ALL_MATCHES, whatever callback type its
        // settings asked for, where Android's scanner reports a result only to scans whose filters
        // match it.
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void onConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCC_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(rx);
        shadowGatt.setGattCallback(new CarSide(shadowGatt.getGattCallback(), rx));
        // Android reports the connection later, from another thread.
        handler.post(() -> shadowGatt.notifyConnection(address));
    }

    /** Passes the shadow's callbacks on to the app's and reads the frames written to the car. */
    private final class CarSide extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic rx;
        private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

        CarSide(BluetoothGattCallback app, BluetoothGattCharacteristic rx) {
            this.app = app;
            this.rx = rx;
        }

        @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            boolean dropped = TX_UUID.equals(characteristic.getUuid()) && dropsWrite();
            app.onCharacteristicWrite(gatt, characteristic, dropped ? BluetoothGatt.GATT_FAILURE : status);
            if (dropped || !TX_UUID.equals(characteristic.getUuid())) {
                return;
            }
            byte[] part = characteristic.getValue();
            frame.write(part, 0, part.length);
            byte[] bytes = frame.toByteArray();
            if (bytes.length <= HEADER.length || bytes.length < HEADER.length + 1 + (bytes[HEADER.length] & 0xff)) {
                return;
            }
            frame.reset();
            Integer code;
            synchronized (BluetoothCarStandIn.this) {
                frames.add(bytes);
                code = answerCodes.poll();
            }
            byte[] answer = Arrays.copyOf(HEADER, HEADER.length + 2);
            answer[HEADER.length] = 1;
            answer[HEADER.length + 1] = (byte) (code != null ? code : 0);
            // The answer is posted to the main looper, so a test sees the notification only after
            // that looper runs, and the app's callback then runs on the main thread rather than on
            // Android's Bluetooth callback thread.
            handler.post(() -> {
                rx.setValue(answer);
                app.onCharacteristicChanged(gatt, rx, answer);
            });
        }
    }
}
