/*
 * Holds a Bluetooth device with a timeout counter starting at mk4RemovalTimeout.
 */
package com.cytaza.tuner

import android.bluetooth.BluetoothDevice

class BleEntry(var device: BluetoothDevice) {
    var timeout = mk4RemovalTimeout
}
