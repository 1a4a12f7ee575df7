package com.cytaza.tuner

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.ListView
import org.junit.After
import org.junit.Before
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

val application: Application get() = RuntimeEnvironment.getApplication()

/** The app keeps its state in top-level globals, which live across tests in one sandbox. */
fun resetAppState() {
    mk4entries.clear()
    mk4gatt = null
    mk4device = null
    mk4initted = false
    mk4model = Model.Base
    // A test may spend the retry budget, so it is refilled in full.
    mk4RetryCount = mk4ConnectRetries
    mk4voltage = 0
    mk4eyePercent = 0
    mk4eyeBlocked = false
    refreshSettings = false
    currentDialog = null
    bta = null
    setActiveGattHandler(null)
    // settings is one shared table, so values and dirty flags carry over between tests unless
    // cleared here.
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
    // setup takes the activity through create, start, resume and visible.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

fun latestDialogText(): String? = latestDialog()?.let { shadowOf(it).message?.toString() }

/** The texts of every dialog shown since the last reset, in order. */
fun shownTexts() = ShadowDialog.getShownDialogs().map { shadowOf(it as AlertDialog).message?.toString() }

fun MainActivity.deviceList(): ListView = findViewById(R.id.bleList)

/** The settings table's entry shown under this name. */
fun entry(name: String) = settings.first { it.name == name }

/** Resets the app's state before each test and ends the activities it started after it. */
abstract class AppTest {
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun resetApp() = resetAppState()

    @After
    fun endActivities() = controllers.asReversed().filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }

    fun <T : ActivityController<*>> T.ended(): T = also { controllers += it }

    /** Starts the app with the board advertising and picks the board from the list. */
    fun pick(board: StandInBoard): ActivityController<MainActivity> {
        bluetoothPhone()
        val main = launch().ended()
        board.powerOn()
        idle()
        // Clicks row 0, so the board must be listed first.
        main.get().deviceList().performItemClick(null, 0, 0)
        idle()
        return main
    }

    /** Picks and binds the board through the app, then opens the settings screen that it starts. */
    fun openSettings(board: StandInBoard): ActivityController<BleListHandler> {
        val main = pick(board)
        press(AlertDialog.BUTTON_POSITIVE)
        // Robolectric does not start the settings screen itself, so it is built from the intent
        // the main activity sent.
        val intent = shadowOf(main.get()).nextStartedActivity
        val screen = Robolectric.buildActivity(BleListHandler::class.java, intent).setup().ended()
        // Gives the screen's real-thread timers one pass before returning.
        tick()
        return screen
    }
}

fun press(button: Int) {
    // Acts on the latest dialog only; with no dialog shown, this throws.
    latestDialog()!!.getButton(button).performClick()
    idle()
}

/** Lets the activities' one-second and half-second timers, which run on real threads, post their work. */
fun tick(millis: Long = 600) {
    // A real sleep is needed because the looper's fake clock does not move those threads; 600 ms
    // covers one half-second timer.
    Thread.sleep(millis)
    idle()
}
