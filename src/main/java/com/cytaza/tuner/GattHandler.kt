package com.cytaza.tuner

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit

import java.util.LinkedList
import java.util.Queue

import kotlin.text.Charsets

/**
 * Drives all GATT (Bluetooth Low Energy) communication with the tuner peripheral.
 *
 * GATT is the layer of BLE that lets a phone read and write "characteristics" -
 * small named blobs of bytes exposed by a device. This class discovers the
 * tuner's service and syncs settings through its "values" characteristic,
 * which holds several settings packed into a single read or write.
 *
 * Protocol summary:
 *   - During bind, [onCharacteristicWrite] and [onCharacteristicRead] drive
 *     authorization using the stored binding keyed by device address;
 *     a new key is generated only when none is stored for this device.
 *   - Post-bind reads download the full settings list plus the model field,
 *     then stop when the "wrap" line (the first line seen) is seen a
 *     second time.
 *   - Reads and writes are serialized to a single in-flight GATT operation
 *     via [gattOpPending]; every read/write goes through [startRead] or
 *     [startWrite], and the next op starts only after the matching
 *     completion callback ([onCharacteristicRead] / [onCharacteristicWrite]).
 *     Pending user writes are drained FIFO via [writeQueue].
 *   - Once authorized and the settings list is fully downloaded, a 1 Hz
 *     poll on the "status" characteristic keeps the voltage/eye state
 *     fresh. The poll is skipped while [writeQueue] is non-empty
 *     (see [requestStatusRead]).
 *
 * Errors close the connection and retry via [retryConnection].
 */
class GattHandler(private val context: MainActivity): BluetoothGattCallback() {

    /** Set once the binding has been confirmed by the peripheral. */
    private var authorized = false

    /** Ordinal of the first line seen while downloading settings.
     *  Reading continues until this line is seen a second time.*/
    private var wrapOrdinal = -1

    /** Pending user-initiated writes, oldest first. Only the head is ever on the wire at a time. */
    private val writeQueue: Queue<SettingEntry> = LinkedList()

    /** True from the moment [startRead]/[startWrite] issues a GATT call until the
     *  matching completion callback fires. All reads/writes on either
     *  characteristic must go through [startRead]/[startWrite] below. */
    private var gattOpPending = false

    /** True while a status read is outstanding. */
    private var statusReadPending = false

    private val mainHandler = Handler(Looper.getMainLooper())

    private fun startRead(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        isStatusRead: Boolean = false
    ): Boolean {
        // Refuses while another operation is pending, so at most one GATT call is ever in flight;
        // the caller decides whether a false return is fatal.
        if (gatt == null || characteristic == null || gattOpPending) return false
        if (!gatt.readCharacteristic(characteristic)) return false
        // Set only after the platform accepted the call, so a rejected read never leaves the flag
        // stuck and blocks every later operation.
        gattOpPending = true
        if (isStatusRead) statusReadPending = true
        return true
    }

    private fun startWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        data: ByteArray
    ): Boolean {
        if (gatt == null || characteristic == null || gattOpPending) return false
        // The flag is set only when the write was accepted, so a refused write can be retried on
        // the next pump.
        if (!gatt.writeChar(characteristic, data)) return false
        gattOpPending = true
        return true
    }

    /** Writes the oldest queued setting to the wire, if nothing is already pending. */
    private fun pumpWriteQueue() {
        if (!authorized) return
        // The head stays in the queue until its write completes; the completion callback removes
        // it with poll().
        val next = writeQueue.peek() ?: return
        startWrite(mk4gatt, mk4values, next.toLine())
    }

    /** Schedules the next 1Hz refresh. */
    private fun startStatusPolling() {
        // Clears any earlier scheduled run so repeated calls never stack several pollers; this
        // also clears both pending flags.
        stopStatusPolling()
        if (!authorized || !mk4initted || mk4gatt == null || mk4status == null) return
        mainHandler.postDelayed(statusPollRunnable, STATUS_POLL_INTERVAL_MS)
    }

    private fun stopStatusPolling() {
        mainHandler.removeCallbacks(statusPollRunnable)
        // Clearing the op flag here means an operation still on the wire is forgotten, so the next
        // start may overlap it.
        gattOpPending = false
        statusReadPending = false
    }

    private val statusPollRunnable = object : Runnable {
        override fun run() {
            // Skip once we've left 'connected'.
            if (authorized && mk4initted && mk4gatt != null && mk4status != null) {
                // Queued writes take priority over status reads.
                if (writeQueue.isNotEmpty()) pumpWriteQueue() else requestStatusRead()
                // Reschedules itself only while the connection is usable, so the poll stops on its
                // own after reset or disconnect.
                mainHandler.postDelayed(this, STATUS_POLL_INTERVAL_MS)
            }
        }
    }

    /** Issues the 1 Hz "status" read of voltage/eye state.
     *  Skipped while a status read is outstanding or a user write is queued. */
    private fun requestStatusRead() {
        // A queued write is sent first; polling status now would take the single GATT slot and
        // delay the user's change.
        if (!authorized || !mk4initted || statusReadPending || writeQueue.isNotEmpty()) return
        startRead(mk4gatt, mk4status, isStatusRead = true)
    }

    /** Closes GATT without allowing a missing permission to crash cleanup. */
    private fun safeCloseGatt(gatt: BluetoothGatt?) {
        // Closing requires BLUETOOTH_CONNECT on API 31+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        // close() can still throw if the permission is revoked between the check and the call.
        try {
            gatt?.close()
        } catch (e: SecurityException) {
            Log.w("Tuner", "BluetoothGatt.close() rejected", e)
        }
    }
    private fun abortConnection(gatt: BluetoothGatt?, reason: String) {
        Log.w("Tuner", reason)
        // reset() closes mk4gatt itself, so only a different gatt object is closed here, and
        // mk4gatt is never closed twice.
        Status().close()
        // reset() closes the current session itself.
        if (gatt !== mk4gatt) {
            safeCloseGatt(gatt)
        }
        reset()
    }

    private fun retryConnection(gatt: BluetoothGatt?, reason: String) {
        abortConnection(gatt, reason)
        context.tryConnectDevice()
    }

    private fun failProtocol(gatt: BluetoothGatt?, reason: String) {
        retryConnection(gatt, "BLE protocol error: $reason")
    }

    /**
     * Returns to the pre-connection state: no binding, no wrap line, empty write queue and Base
     * model.
     */
    fun reset() {
        stopStatusPolling()
        wrapOrdinal = -1
        authorized = false
        writeQueue.clear()
        gattOpPending = false
        mk4model = Model.Base
        safeCloseGatt(mk4gatt)
        mk4gatt = null
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        Log.i("Tuner", "change@ ${gatt.device.address}")
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED) {

            if (status == BluetoothGatt.GATT_SUCCESS &&
                newState == BluetoothProfile.STATE_CONNECTED) {
                mk4gatt = gatt
                // discoverServices() is posted rather than called from inside the binder callback.
                Handler(Looper.getMainLooper()).post { // post discovery to main thread
                    mk4gatt?.discoverServices()
                }
            } // if
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Stops the poller before the handle is dropped, so it cannot fire against a
                // closed gatt.
                stopStatusPolling()
                safeCloseGatt(gatt)
                mk4gatt = null
                // Retry while live Bluetooth permission exists.
                context.tryConnectDevice()
            } // else if

        } // if got permission
        // Park if Bluetooth permission was denied or revoked.
    } // onConnectionStateChange

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        super.onServicesDiscovered(gatt, status)

        if (status != BluetoothGatt.GATT_SUCCESS) {
            retryConnection(gatt, "Service discovery failed with status[${status}]")
            return
        }

        val service = gatt.getService(serviceUUID.uuid)
        if (service == null) {
            retryConnection(gatt, "Service[$serviceUUID] not found")
            return
        }

        mk4values = service.getCharacteristic(charUUID.uuid) // get Values characteristic
        mk4status = service.getCharacteristic(statusUUID.uuid)
        if (mk4values == null || mk4status == null) {
            retryConnection(gatt, "Required characteristics missing")
            return
        }
        // Cleared so that status polling stays off until the settings download sees the wrap line
        // again.
        mk4initted = false // have not fetched extended data yet

        // Below API 33 the write type is set on the characteristic; newer APIs pass it per write.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // The same write type that the writeChar path for newer APIs uses.
            mk4values?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }

        // Stored binding is pre-shared; generated binding is valid only on first bind.
        val storedBinding = getStoredBinding(context, gatt.device.address)
        // A fresh key is made only when nothing is stored for this device address.
        val bindingKey = storedBinding ?: generateBindingKey()
        // Bind packet is [BINDING ordinal][LV_String ordinal][UTF-8 key]; for example, an
        // 8-character key gives 10 bytes.
        val bindingBytes = byteArrayOf(
            Constants.BINDING.ordinal.toByte(),
            LineValueType.LV_String.ordinal.toByte()
        ) + bindingKey.toByteArray(Charsets.UTF_8)
        if (!startWrite(mk4gatt, mk4values, bindingBytes)) {
            retryConnection(gatt, "Failed to start bind write")
        }

    } // onServicesDiscovered

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        super.onCharacteristicWrite(gatt, characteristic, status)
        // Cleared before the status check so that a failed write does not leave the slot held for
        // the retry.
        gattOpPending = false
        if (status != BluetoothGatt.GATT_SUCCESS) {
            retryConnection(gatt, "Characteristic write failed with status[${status}]")
            return
        }
        // Before authorization, any completed write is the bind write; its result is read back to
        // confirm it.
        if (!authorized) {
            if (!startRead(gatt, mk4values)) {
                retryConnection(gatt, "Failed to start bind readback")
            }
            return
        }
        // The head write is done; send the next one.
        writeQueue.poll()
        pumpWriteQueue()
    } // onCharacteristicWrite

    // Below API 33 the platform calls only this form, with the value on the characteristic.
    @Deprecated("Deprecated in Java")
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)
        }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        // The base form of this overload exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.onCharacteristicRead(gatt, characteristic, value, status)
        }
        // Cleared first so that any follow-up read or write started below can get the slot.
        gattOpPending = false
        if (status != BluetoothGatt.GATT_SUCCESS) {
            retryConnection(gatt, "Characteristic read failed with status[${status}]")
            return
        }
        if (characteristic == mk4status) {
            statusReadPending = false
            // The status packet is [voltage][eye percent][eye blocked flag]; each byte is read as
            // unsigned 0..255.
            if (value.size < 3) {
                failProtocol(gatt, "status packet too short [${value.size}]")
                return
            }
            val voltage = value[0].toUByte().toInt()
            val eyePercent = value[1].toUByte().toInt()
            val eyeBlocked = value[2].toUByte().toInt() == 1

            // Only refresh when the status actually changes.
            if (voltage != mk4voltage || eyePercent != mk4eyePercent ||
                eyeBlocked != mk4eyeBlocked) {
                mk4voltage = voltage
                mk4eyePercent = eyePercent
                mk4eyeBlocked = eyeBlocked
                // Set only on a real change, so an unchanged 1 Hz poll does not redraw the
                // settings.
                refreshSettings = true
            }
            // A write queued during the read waited for the slot; it is started now.
            pumpWriteQueue()
            return
        }
        if (characteristic != mk4values) {
            // Reject an unexpected characteristic instead of misparsing it.
            context.finish()
            return
        }
        if (!authorized) {
            val hadStoredBinding = getStoredBinding(
                context,
                gatt.device.address
            ) != null
            // A 16-byte reply confirms the bind; a 1-byte reply means the device refused the key.
            if (value.size != 16) {
                Status().close()
                if (value.size == 1) {
                    if (hadStoredBinding) {
                        // A rejected stored key is deleted so the next attempt generates a new
                        // one.
                        clearStoredBinding(context, gatt.device.address)
                        NotifyDialog().notify(
                            context.supportFragmentManager,
                            "Binding Failed - Stored key rejected. Device is bound to a different key. Unbind the device, then retry."
                        )
                    } else {
                        NotifyDialog().notify(
                            context.supportFragmentManager,
                            "Binding Failed - Device already bound. Unbind the device, then retry."
                        )
                    }
                } else {
                    NotifyDialog().notify(
                        context.supportFragmentManager,
                        "Binding Failed - Invalid bind response"
                    )
                }
                // Uses reset() rather than a retry, so a failed bind does not loop by
                // reconnecting.
                reset()
                return
            }

            // Persist the confirmed key for reconnect binding.
            val bindingToken = value.decodeToString()
            // commit = true writes synchronously, so the key is stored before the download begins.
            context.getSharedPreferences("binding", Context.MODE_PRIVATE).edit(commit = true) {
                putString(gatt.device.address, bindingToken)
            }
            authorized = true

            if (!startRead(gatt, mk4values)) {
                retryConnection(gatt, "Failed to start settings download")
                return
            }
            Status().close()
            ContextCompat.startActivity(context, Intent(context, BleListHandler::class.java), null)
            return
        } // if bind

        if (value.isEmpty()) {
            failProtocol(gatt, "empty values packet")
            return
        }
        // Packet is [count] then count lines of [len][ordinal][type][payload]; len counts the
        // bytes after itself and is at least 3.
        val packetCount = value[0].toUByte().toInt()
        var pos = 1
        for (index in 0 until packetCount) {
            if (pos >= value.size) {
                failProtocol(gatt, "missing size byte at packet[${index}] pos[${pos}] len[${value.size}]")
                return
            }
            val msgLen = value[pos++].toUByte().toInt()
            if (msgLen < 3) {
                failProtocol(gatt, "invalid line size[${msgLen}] at packet[${index}]")
                return
            }
            // end is exclusive; for example, pos 1 and len 5 give a line in bytes 1..5 and a next
            // size byte at 6.
            val end = pos + msgLen
            if (end > value.size) {
                failProtocol(gatt, "truncated line size[${msgLen}] at packet[${index}] pos[${pos}] len[${value.size}]")
                return
            }
            val ord = value[pos].toUByte().toInt()

            if (ord == Constants.model.ordinal) {
                // Unparsable or out-of-range model numbers fall back to Base.
                val ordinal = value.decodeToString(startIndex = pos + 2, endIndex = end)
                    .toIntOrNull() ?: Model.Base.ordinal
                val model = Model.values().getOrElse(ordinal) { Model.Base }
                if (mk4model != model) {
                    mk4model = model
                    refreshSettings = true
                }
            }
            // The first ordinal seen marks the start of the cycle; seeing it again means every
            // line has arrived.
            if (wrapOrdinal == -1) wrapOrdinal = ord
            else if (ord == wrapOrdinal) {
                mk4initted = true // settings download complete
                refreshSettings = true
                // Polling starts only after the download ends, so status reads never interleave
                // with the settings reads.
                startStatusPolling()
                requestStatusRead()
                return  // done loading defaults
            }
            for (entry in settings) {
                if (entry.entry.ordinal == ord) {
                    // Lines with an unknown ordinal are skipped but still advance pos.
                    entry.fromLine(value.copyOfRange(pos, end)) // only if known name
                    refreshSettings = true
                    break
                }
            }
            pos = end
        } // for each packet
        // Continue device-side cursor-based settings enumeration.
        if (!startRead(gatt, mk4values)) {
            retryConnection(gatt, "Failed to continue settings download")
        }
    } // onCharacteristicRead

    /**
     * Queues the setting; it is sent at once only if the slot is free and the binding is
     * confirmed, otherwise a later completion or poll drains it.
     */
    fun blewrite(setting: SettingEntry) {
        writeQueue.add(setting)
        pumpWriteQueue()
    }

    private companion object {
        const val STATUS_POLL_INTERVAL_MS = 1000L
    }
} // GattHandler

/** Writes the characteristic payload using the platform's supported GATT API. */
fun BluetoothGatt.writeChar(characteristic: BluetoothGattCharacteristic, data: ByteArray): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // API 33+ returns a status code; only SUCCESS counts as the write having started.
        writeCharacteristic(
            characteristic,
            data,
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
        ) == BluetoothStatusCodes.SUCCESS
    } else {
        // Legacy Android API is the final fallback for older systems only.
        @Suppress("DEPRECATION")
        run {
            // Older APIs carry the payload on the characteristic, so writes must not overlap; this
            // one-op rule is kept by the caller.
            characteristic.value = data
            writeCharacteristic(characteristic)
        }
    }
