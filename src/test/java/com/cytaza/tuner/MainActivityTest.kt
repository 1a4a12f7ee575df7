/*
 * Covers the device-list screen: starting from the launcher intent, the permission sequence,
 * Bluetooth availability notices, scan settings over time, and how boards are ordered in the list
 * and later dropped. Shadows stand in for the adapter, scanner and dialogs. idleFor advances the
 * main looper's clock so that delayed posts run.
 */
package com.cytaza.tuner

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    /**
     * Each row is built through the adapter with no convertView, and the test reads its two texts:
     * the device name and the binding state.
     */
    private fun rowTexts(main: MainActivity): List<Pair<String, String>> {
        val list = main.deviceList()
        return (0 until list.adapter.count).map {
            val row = list.adapter.getView(it, null, list)
            row.findViewById<TextView>(R.id.tvDevice).text.toString() to row.findViewById<TextView>(R.id.tvAddress).text.toString()
        }
    }

    @Test
    fun startsFromLauncherAndListsTheAdvertisingBoard() {
        bluetoothPhone()
        val board = StandInBoard()
        // ended() registers the controller, so AppTest destroys the activity after the test.
        val main = launch().ended()
        board.powerOn()
        // Two seconds of looper time let the scan result be posted and the list redrawn.
        idleFor(2000)
        assertEquals(listOf("Saber" to "Unknown Device"), rowTexts(main.get()))
    }

    @Test
    fun asksPermissionsOneAtATimeAndClosesWhenOneIsRefused() {
        // bluetoothPhone is not called, so neither permission is granted and the activity has to
        // ask.
        val main = launch().ended().get()
        val first = shadowOf(main).lastRequestedPermission
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, first.requestedPermissions.single())
        // Granting the first permission leads to a separate request for the second, one permission
        // per request.
        main.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        val second = shadowOf(main).lastRequestedPermission
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, second.requestedPermissions.single())
        // Refusing any permission ends the app after a notice.
        main.onRequestPermissionsResult(second.requestCode, second.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals("Cannot run without permissions", latestDialogText())
        assertTrue(main.isFinishing)
    }

    @Test
    fun bluetoothChecksShowTheirNotices() {
        // No Bluetooth LE feature: a notice, then the app goes on.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // With both permissions and the adapter on, only the missing Bluetooth LE feature is left
        // to cause a notice.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        launch().ended()
        idle()
        assertEquals(listOf("Bluetooth not available on this device"), shownTexts())

        // Adapter off, and no scanning while it is off: the enable request is refused.
        ShadowDialog.reset()
        bluetoothPhone(enabled = false)
        // The adapter is off, and scanning while it is off is not available either.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false)
        val main = launch().ended().get()
        idle()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.action)
        // Refusing the enable request produces two notices, in the order shown.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(listOf("Bluetooth adapter cannot scan", "Bluetooth adapter error"), shownTexts())

        // No adapter at all.
        ShadowDialog.reset()
        // Reporting Bluetooth as unsupported makes the default adapter unavailable.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        launch().ended()
        idle()
        assertEquals(listOf("Bluetooth adapter not available on this device"), shownTexts())
    }

    @Test
    fun scansForTheServiceFastThenBalanced() {
        bluetoothPhone()
        val main = launch().ended()
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        // There is exactly one scan, filtered on the app's service UUID.
        val scan = scanner.activeScans.single()
        assertEquals(serviceUUID, scan.scanFilters().single().serviceUuid)
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings()!!.scanMode)
        // After five seconds the same single scan continues in balanced mode.
        idleFor(5000)
        assertEquals(ScanSettings.SCAN_MODE_BALANCED, scanner.activeScans.single().scanSettings()!!.scanMode)

        // Leaving stops the scan, and one left within its first five seconds is not started again.
        main.pause().stop().destroy()
        // This activity is destroyed within its first five seconds, and its pending switch must
        // not start a scan again.
        launch().pause().stop().destroy()
        idleFor(5000)
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun listsEachBoardOnceBoundOnTopAndDropsSilentOnes() {
        bluetoothPhone()
        val main = launch().ended().get()
        val first = StandInBoard("C0:FF:EE:00:00:01", "First").apply { powerOn() }
        idleFor(1000)
        // The key is stored before the second board advertises, so it is listed as "Bound".
        application.getSharedPreferences("binding", Context.MODE_PRIVATE).edit()
            .putString("C0:FF:EE:00:00:02", "0123456789abcdef").commit()
        StandInBoard("C0:FF:EE:00:00:02", "Second").powerOn()
        idleFor(1000)
        // The bound board comes first, even though it was found after the unbound one.
        assertEquals(listOf("Second" to "Bound", "First" to "Unknown Device"), rowTexts(main))

        // A board that stops advertising drops out after about three seconds; the other stays.
        first.powerOff()
        // Each round sleeps a second of real time for the timer threads and then a second of
        // looper time. Five rounds cover the dropout.
        repeat(5) { tick(1000); idleFor(1000) }
        assertEquals(listOf("Second" to "Bound"), rowTexts(main))

        // The list is rebuilt when the window regains focus.
        main.onWindowFocusChanged(true)
        // Regaining focus empties both the adapter and the ListView immediately.
        assertEquals(0, main.deviceList().adapter.count)
        assertEquals(0, main.deviceList().count)
        // The board that is still advertising shows up again within a second.
        idleFor(1000)
        assertEquals(listOf("Second" to "Bound"), rowTexts(main))
    }
}
