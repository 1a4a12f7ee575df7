/*
 * Stand-in for the paintball marker board: a plain stand-in for the Bluetooth LE device, which this
 * project does not rebuild. It plugs into Robolectric's Bluetooth shadows, advertises the tuner
 * service to the app's scans and answers the app's GATT calls from its own state, as GattHandler's
 * protocol describes: bind key, the settings table read round in packets, setting writes and the
 * status packet. Answers are posted on the main looper, as a real stack calls back later.
 */
package com.cytaza.tuner

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.TreeMap
import org.robolectric.Shadows.shadowOf

class StandInBoard(val address: String = "C0:FF:EE:00:00:01", name: String = "Saber") {
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    /** The key the board is bound to; null until the first bind. */
    var boundKey: String? = null
    var model = Model.Base
    var voltageTenths = 124
    var eyePercent = 0
    var eyeBlocked = false
    var linesPerRead = 4

    /** Its settings in wire form, by entry; the model line is added from [model] when read. */
    val table = TreeMap(
        mapOf(
            Constants.currentFireMode to "1", Constants.startupFireMode to "1",
            Constants.rememberLastFireMode to "0", Constants.ballsPerSecond to "105",
            Constants.dwell1 to "8", Constants.dwell2Holdoff to "2", Constants.eyeHoldoff to "2",
            Constants.dwell2 to "50", Constants.shortCyclePreventionInterval to "5",
            Constants.eyeEnabled to "1", Constants.eyeHighBlocked to "0", Constants.maxDwell2 to "200",
            Constants.eyeDetectLevel to "60", Constants.rampEnableCount to "3", Constants.rampTimeout to "750",
            Constants.brightness to "4", Constants.minutesToSleep to "20", Constants.startupCommMode to "2",
            Constants.OLEDRotation to "0", Constants.matchTimer to "300",
        )
    )

    /** Each value written to the values characteristic, oldest first. */
    val written = mutableListOf<ByteArray>()

    /** Reads answered on this connection; the bind answer is read 0. */
    var reads = 0
        private set

    /** Faults: how many of the next answers report GATT_FAILURE, and a change to the bytes of read [mangledRead]. */
    var failingAnswers = 0
    var mangledRead = 0
    var mangle: ((ByteArray) -> ByteArray)? = null

    private var on = false
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var bindAnswer: ByteArray? = null
    private var cursor = 0
    private val main = Handler(Looper.getMainLooper())
    private val values = BluetoothGattCharacteristic(
        charUUID.uuid,
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
    )
    private val status = BluetoothGattCharacteristic(
        statusUUID.uuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ,
    )
    private val service = BluetoothGattService(serviceUUID.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(values)
        addCharacteristic(status)
    }

    init {
        shadowOf(device).setName(name)
        // The shadow answers a read only when the characteristic holds a value.
        values.value = ByteArray(0)
        status.value = ByteArray(0)
        shadowOf(device).setGattConnectionInterceptor { connect(it) }
    }

    private val advertiser = object : Runnable {
        override fun run() {
            if (!on) return
            advertise()
            main.postDelayed(this, 1000)
        }
    }

    /** Starts advertising once a second until [powerOff]. */
    fun powerOn() {
        on = true
        advertiser.run()
    }

    /** Stops advertising and drops a live connection. */
    fun powerOff() {
        on = false
        main.removeCallbacks(advertiser)
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
        gatt = null
    }

    /** Sends one advertisement of the tuner service to each running scan whose filters take it. */
    fun advertise() {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(serviceUUID.uuid.leastSignificantBits).putLong(serviceUUID.uuid.mostSignificantBits).array()
        // One advertising structure: length, type 0x07 (complete list of 128-bit service UUIDs), UUID.
        val record = ScanRecord.parseFromBytes(byteArrayOf(17, 0x07) + uuid)
        // The signal strength is fixed at -50 and every result goes out as
        // CALLBACK_TYPE_ALL_MATCHES, whatever callback type the scan's settings ask for; Android
        // reports the measured strength and the callback type the scan requested.
        val result = ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos())
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner ?: return
        for (scan in shadowOf(scanner).activeScans) {
            if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) }) {
                scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }

    private fun connect(newGatt: BluetoothGatt) {
        if (!on) return
        val shadow = shadowOf(newGatt)
        app = shadow.gattCallback
        gatt = newGatt
        bindAnswer = null
        cursor = 0
        reads = 0
        shadow.addDiscoverableService(service)
        shadow.setGattCallback(callback)
        shadow.notifyConnection(address)
    }

    private fun answer(call: BluetoothGattCallback.(Int) -> Unit) {
        // The status passed in by the shadow is ignored here: a failure comes only from
        // failingAnswers, whereas a real stack reports the status of the operation itself.
        val status = if (failingAnswers > 0) BluetoothGatt.GATT_FAILURE else BluetoothGatt.GATT_SUCCESS
        if (failingAnswers > 0) failingAnswers--
        val target = app ?: return
        main.post { target.call(status) }
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val target = app ?: return
            main.post { target.onConnectionStateChange(gatt, status, newState) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
            answer { onServicesDiscovered(gatt, it) }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic, status: Int) {
            received(characteristic.value)
            answer { onCharacteristicWrite(gatt, characteristic, it) }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            var reply = if (characteristic.uuid == statusUUID.uuid) statusPacket() else valuesPacket()
            if (reads++ == mangledRead) mangle?.let { reply = it(reply); mangle = null }
            answer { onCharacteristicRead(gatt, characteristic, reply, it) }
        }
    }

    /** A written line is [ordinal][type][text]: a bind key, or a setting that replaces its table entry. */
    private fun received(line: ByteArray) {
        written.add(line)
        val entry = Constants.values()[line[0].toInt()]
        val text = line.decodeToString(2, line.size)
        if (entry == Constants.BINDING) {
            // Binds when unbound or bound to the same key; the next read answers the key, or 1 byte.
            if (boundKey == null || boundKey == text) boundKey = text
            bindAnswer = if (boundKey == text) text.toByteArray() else byteArrayOf(0)
        } else {
            table[entry] = text
        }
    }

    private fun line(entry: Constants, text: String): ByteArray =
        byteArrayOf((text.length + 2).toByte(), entry.ordinal.toByte(), LineValueType.LV_Int.ordinal.toByte()) +
            text.toByteArray()

    /** [count] then count lines, going round the model line and the table. */
    private fun valuesPacket(): ByteArray {
        bindAnswer?.let { bindAnswer = null; return it }
        val lines = listOf(line(Constants.model, model.ordinal.toString())) + table.map { (k, v) -> line(k, v) }
        var packet = byteArrayOf(linesPerRead.toByte())
        repeat(linesPerRead) { packet += lines[cursor++ % lines.size] }
        return packet
    }

    private fun statusPacket(): ByteArray =
        byteArrayOf(voltageTenths.toByte(), eyePercent.toByte(), if (eyeBlocked) 1 else 0)
}
