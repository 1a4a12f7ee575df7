package com.cytaza.tuner

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothStatusCodes
import android.os.Build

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
