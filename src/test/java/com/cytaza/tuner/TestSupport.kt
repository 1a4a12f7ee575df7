package com.cytaza.tuner

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.ListView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import unnamed.LineValueType
import unnamed.Model

val application: Application get() = RuntimeEnvironment.getApplication()

/** The app keeps its state in top-level globals, which live across tests in one sandbox. */
fun resetAppState() {
    mk4entries.clear()
    mk4gatt = null
    mk4device = null
    mk4initted = false
    mk4model = Model.Base
    mk4RetryCount = mk4ConnectRetries
    mk4voltage = 0
    mk4eyePercent = 0
    mk4eyeBlocked = false
    refreshSettings = false
    currentDialog = null
    bta = null
    setActiveGattHandler(null)
    for (entry in settings) {
        entry.valueI = 0
        entry.valueF = 0f
        entry.valueS = null
        entry.type = LineValueType.LV_Int
        entry.dirty = false
    }
}

/** A phone with Bluetooth LE, the adapter on or off, and both Bluetooth permissions granted. */
fun bluetoothPhone(enabled: Boolean = true) {
    shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled)
    shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
}

/** Starts the app as Android does, from the manifest's launcher intent. */
fun launch(): ActivityController<MainActivity> {
    val intent = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

fun latestDialogText(): String? = latestDialog()?.let { shadowOf(it).message?.toString() }

fun MainActivity.deviceList(): ListView = findViewById(R.id.bleList)
