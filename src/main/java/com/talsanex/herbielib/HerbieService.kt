/*
 * Scans for nearby vehicles that advertise a fixed byte pattern and sends them lock or unlock
 * commands over BLE through RxAndroidBle. Scanning follows the adapter state: a scan runs only
 * while the client is READY, and each matching advertisement becomes a HerbieDevice holding a
 * vehicle id read from the advertisement. A lock or unlock call connects by address, subscribes to
 * the RX characteristic, writes a framed command to TX and validates the first notification that
 * comes back. Some device error codes lead to one more attempt, while the others end the call with
 * HerbieException.
 */
package com.talsanex.herbielib

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.exceptions.BleScanException
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import java.nio.ByteBuffer
import java.util.UUID

class HerbieService(context: Context) {

    /**
     * Converts by enum name, so State must keep a constant for every RxBleClient.State name, or
     * valueOf throws.
     */
    val state get() = State.valueOf(rxBleClient.state.name)

    private val rxBleClient: RxBleClient = RxBleClient.create(context.applicationContext)

    init {
        // Sets a process-wide RxJava handler, so errors with no subscriber left to receive them
        // are logged rather than rethrown; each new instance sets it again.
        RxJavaPlugins.setErrorHandler { log("HANDLING ERROR: $it") }
    }

    /**
     * lastSeenMillis is the wall-clock time at which the scan result was mapped, not the radio
     * timestamp.
     */
    class HerbieDevice(
        val vehicleId: Int,
        val bluetoothDevice: BluetoothDevice,
        private val rssi: Int,
        private val lastSeenMillis: Long
    )

    /**
     * Emits the current state first, so a scan starts at once when the adapter is already ready
     * instead of waiting for a change.
     */
    fun scanHerbieDevices(): Observable<HerbieDevice> = rxBleClient.observeStateChanges()
        .startWith(rxBleClient.state)
        .switchMap { state ->
            when(state) {
                // switchMap disposes the running scan whenever the state changes; any state other
                // than READY ends the whole stream with an error named after that state.
                RxBleClient.State.READY -> startScanning()
                    .onErrorResumeNext { throwable: Throwable ->
                        if (
                            throwable is BleScanException &&
                            throwable.reason == BleScanException.BLUETOOTH_DISABLED
                        ) {
                            // A scan refused because Bluetooth is off completes quietly, leaving
                            // the outer stream to wait for the next state change.
                            Observable.empty()
                        } else {
                            Observable.error(throwable)
                        }
                    }
                else -> Observable.error(Throwable(state.name))
            }
        }

    private fun startScanning(): Observable<HerbieDevice> {
        log("startScanning")
        return rxBleClient.scanBleDevices(
            ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
        )
            .filter { scanResult -> isHerbieDevice(scanResult) }
            .map { scanResult -> createHerbieDevice(scanResult)}
            .doFinally {
                // Runs on completion, error or disposal, including when switchMap replaces this
                // scan.
                log("stopScanning")
            }
    }

    private fun createHerbieDevice(scanResult: ScanResult): HerbieDevice {
        // Reads 4 big-endian bytes right after the matched pattern, at offsets 25 to 28; for
        // example, 00 00 01 02 gives 258.
        val vehicleId = ByteBuffer.wrap(
            scanResult.scanRecord.bytes,
            CARMA_BEACON_PAYLOAD_END_OFFSET,
            4
        ).int
        return HerbieDevice(
            vehicleId,
            scanResult.bleDevice.bluetoothDevice,
            scanResult.rssi,
            System.currentTimeMillis()
        )
    }

    private fun isHerbieDevice(scanResult: ScanResult): Boolean {
        val data = scanResult.scanRecord.bytes
        // Too-short records are rejected before the loop below indexes up to offset 24.
        if (data.size < CARMA_BEACON_PAYLOAD_END_OFFSET) {
            return false
        }
        for (i in CARMA_BEACON_PAYLOAD_ID.indices) {
            // The pattern is compared starting at byte 5; toByte wraps values such as 0xf2 to the
            // signed bytes the record holds.
            if (data[i + 5] != CARMA_BEACON_PAYLOAD_ID[i].toByte()) {
                return false
            }
        }
        return true
    }

    fun lockUnlock(
        address: String,
        token: ByteArray,
        lock: Boolean
    ): Completable {
        // defer builds a fresh connection and write for each subscription, which is what lets the
        // resubscription below start over.
        val completable =  Completable.defer { lockUnlockInternal(address, token, lock) }
        return completable
            .onErrorResumeNext { throwable ->
                if (throwable is HerbieException) {
                    Completable.error(throwable)
                } else {
                    log("ERROR: ${throwable.message} - RETRYING...")
                    // Resubscribes once to the un-wrapped completable, so a second failure of any
                    // kind reaches the caller.
                    completable
                }
            }
    }

    private fun lockUnlockInternal(
        address: String,
        token: ByteArray,
        lock: Boolean
    ): Completable {
        val device = rxBleClient.getBleDevice(address)
        if (device != null) {
            log("Connecting to herbie...")
            // firstOrError unsubscribes after the first validated notification, which also ends
            // the connection.
            return device.establishConnection(false)
                .flatMap { connection ->
                    // A failed write ends the stream with its error instead of leaving it waiting
                    // for a response.
                    connection.setupNotification(CARMA_PROTOCOL_RX_UUID).flatMap {
                        log("Sending data...")
                        it.mergeWith(sendDataToHerbie(connection, generateData(token, lock)))
                    }
                }
                .map { validateHerbieResponse(it) }
                .firstOrError()
                .ignoreElement()
        }
        return Completable.error(RuntimeException("Device not found"))
    }

    private fun sendDataToHerbie(connection: RxBleConnection, data: ByteArray): Completable {
        return connection.createNewLongWriteBuilder()
            .setCharacteristicUuid(CARMA_PROTOCOL_TX_UUID)
            .setBytes(data)
            .build()
            .ignoreElements()
            .doOnComplete {
                       log("Data Sent")
            }.doOnError {
                log("Sending data ERROR: ${it.message}")
            }
    }

    private fun validateHerbieResponse(response: ByteArray): ByteArray {
        log("DATA RECEIVED: ${response.toList()}")
        // A valid response is exactly 10 bytes: the 8-byte header, one byte that is not checked,
        // and the error code.
        if (response.size != CARMA_HEADER_SIZE + 2) {
            throw RuntimeException("Invalid protocol")
        }
        for (i in CARMA_HEADER.indices) {
            if (response[i] != CARMA_HEADER[i]) {
                throw RuntimeException("Invalid protocol")
            }
        }
        val errorCode = response[CARMA_HEADER_SIZE + 1].toInt()
        if (errorCode != 0)
            // Code 0x7f becomes a plain RuntimeException so that lockUnlock retries it; any other
            // non-zero code is final.
            if (errorCode in RECOVERABLE_HERBIE_ERRORS) {
                throw RuntimeException("code: $errorCode")
            } else {
                throw HerbieException(errorCode)
            }
        return response
    }

    class HerbieException(val errorCode: Int) : Exception("code: $errorCode")

    private fun generateData(data: ByteArray, lock: Boolean): ByteArray {
        /**
         * Overwrites the first byte of the caller's token, which therefore must not be empty.
         */
        data[0] = when (lock) {
            false -> '1'.toByte()
            true -> '2'.toByte()
        }
        val payloadSize = data.size
        /**
         * Frame is header, length byte, then payload; an 8-byte token gives 17 bytes with the
         * length byte at index 8 set to 8.
         */
        val result = ByteArray(CARMA_HEADER_SIZE + payloadSize + 1)
        CARMA_HEADER.copyInto(result, 0, 0, CARMA_HEADER_SIZE)
        result[CARMA_HEADER_SIZE] = payloadSize.toByte()
        data.copyInto(result, CARMA_HEADER_SIZE + 1, 0, payloadSize)
        return result
    }

    companion object {

        private val CARMA_HEADER = byteArrayOf(
            'C'.toByte(), 'A'.toByte(), 'R'.toByte(), 'M'.toByte(), 'A'.toByte(), 0x00, 0x01, '1'.toByte()
        )
        private val CARMA_HEADER_SIZE = CARMA_HEADER.size

        private val CARMA_BEACON_PAYLOAD_ID = intArrayOf(
            0x4c, 0x00, 0x02, 0x15, 0x84, 0x78, 0x2e,
            0xf2, 0x49, 0x6d, 0x41, 0x56, 0xbd, 0x7e,
            0x91, 0x8d, 0x38, 0x5b, 0xa5, 0xc0
        )

        /**
         * Equals 25, which is both the minimum record size and where the vehicle id starts.
         */
        private val CARMA_BEACON_PAYLOAD_END_OFFSET = 5 + CARMA_BEACON_PAYLOAD_ID.size

        internal val CARMA_PROTOCOL_RX_UUID = UUID.fromString("9d08fa5f-723b-44fe-b513-12cab17e8503")
        private val CARMA_PROTOCOL_TX_UUID = UUID.fromString("04614624-afe8-486c-a21c-3901e1e414a9")

        private val RECOVERABLE_HERBIE_ERRORS = listOf(0x7f)

        internal fun log(msg: String) {
            Log.d("HerbieService", msg)
        }
    }

    @Suppress("unused")
    enum class State {
        BLUETOOTH_NOT_AVAILABLE,
        LOCATION_PERMISSION_NOT_GRANTED,
        BLUETOOTH_NOT_ENABLED,
        LOCATION_SERVICES_NOT_ENABLED,
        READY
    }

}
