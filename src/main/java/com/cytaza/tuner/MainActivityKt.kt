package com.cytaza.tuner

import android.bluetooth.BluetoothAdapter

const val Tuner = "Tuner"
/**
 * Set in checkBluetooth; stays null when the device has no adapter, and scan then does nothing.
 */
internal var bta: BluetoothAdapter? = null
/**
 * Shared list of found devices; change it only on the UI thread together with the list adapter.
 */
var mk4entries = ArrayList<BleEntry>()
