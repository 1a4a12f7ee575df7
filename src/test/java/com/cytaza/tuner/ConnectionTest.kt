/*
 * Drives the connect-and-bind flow through a StandInBoard and Robolectric's Bluetooth shadows. The
 * tests check which dialogs appear, which key lands in the "binding" preferences, what the board
 * receives, and how many GATT connections are opened and closed. Most tests begin with pick(),
 * which launches the app, powers the board and clicks the first list row. Tests that change global
 * state reset it themselves when they loop.
 */
package com.cytaza.tuner

import android.app.AlertDialog
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ConnectionTest : AppTest() {
    /**
     * This writes the same preferences file the app reads through getStoredBinding, keyed by
     * address. commit() is synchronous, so the key is in place before pick runs.
     */
    private fun storeKey(board: StandInBoard, key: String) =
        application.getSharedPreferences("binding", Context.MODE_PRIVATE).edit().putString(board.address, key).commit()

    /**
     * This is every GATT connection the app opened to this board, in the order they were opened.
     */
    private fun gatts(board: StandInBoard) = shadowOf(board.device).bluetoothGatts

    @Test
    fun unboundBoardIsBoundOnlyWhenTheUserSaysYes() {
        val board = StandInBoard()
        val main = pick(board)
        // With no stored key, the app asks before binding.
        assertEquals("Bind new device?", latestDialogText())
        press(AlertDialog.BUTTON_NEGATIVE)
        // Answering no opens no connection at all.
        assertTrue(gatts(board).isEmpty())

        // Clicking the row again brings the question back, and this time it is accepted.
        main.get().deviceList().performItemClick(null, 0, 0)
        idle()
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue("Binding" in shownTexts())
        // The key stored on the phone is the same key the board accepted.
        assertEquals(board.boundKey, getStoredBinding(application, board.address))
        assertEquals(16, board.boundKey!!.length)
        // A completed bind leads to the settings screen.
        assertEquals(BleListHandler::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun boundBoardConnectsWithItsStoredKey() {
        val board = StandInBoard().apply { boundKey = "0123456789abcdef" }
        storeKey(board, "0123456789abcdef")
        val main = pick(board)
        assertTrue("Connecting" in shownTexts())
        assertFalse("Bind new device?" in shownTexts())
        // The first write carries the stored key. decodeToString(2) skips the two leading bytes,
        // the ordinal and value type that each line starts with.
        assertEquals("0123456789abcdef", board.written.first().decodeToString(2))
        assertEquals(BleListHandler::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun olderAndroidReadsArriveWithTheValueOnTheCharacteristic() {
        val main = pick(StandInBoard())
        press(AlertDialog.BUTTON_POSITIVE)
        // The value is placed on the characteristic itself, which is where the older read callback
        // takes it from.
        val status = mk4status!!.apply { value = byteArrayOf(118.toByte(), 55, 1) }
        val sdk = Build.VERSION.SDK_INT
        // Setting SDK_INT to S_V2 makes the app take the deprecated three-argument path. The
        // finally block restores the real level so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            @Suppress("DEPRECATION")
            main.get().gattHandler.onCharacteristicRead(mk4gatt!!, status, BluetoothGatt.GATT_SUCCESS)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // The three bytes map to voltage 118, eye percent 55, and a third byte of 1 that reads as
        // blocked.
        assertEquals(listOf(118, 55, true), listOf(mk4voltage, mk4eyePercent, mk4eyeBlocked))
    }

    @Test
    fun bindingFailuresAreShown() {
        // Bound to another key, nothing stored here.
        val other = StandInBoard().apply { boundKey = "ffffffffffffffff" }
        pick(other)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Binding Failed - Device already bound. Unbind the device, then retry.", latestDialogText())
        // A failed bind stores nothing and leaves no live connection.
        assertNull(getStoredBinding(application, other.address))
        assertNull(mk4gatt)
    }

    @Test
    fun rejectedStoredKeyIsDeleted() {
        val board = StandInBoard("C0:FF:EE:00:00:07").apply { boundKey = "ffffffffffffffff" }
        // The stored key differs from the board's key, so no question is asked, and the rejected
        // key is removed.
        storeKey(board, "0123456789abcdef")
        pick(board)
        assertEquals(
            "Binding Failed - Stored key rejected. Device is bound to a different key. Unbind the device, then retry.",
            latestDialogText(),
        )
        assertNull(getStoredBinding(application, board.address))
    }

    @Test
    fun invalidBindAnswerIsShown() {
        // The board's answer is cut to its first five bytes.
        val board = StandInBoard().apply { mangle = { it.copyOf(5) } }
        pick(board)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Binding Failed - Invalid bind response", latestDialogText())
        assertNull(getStoredBinding(application, board.address))
    }

    @Test
    fun failingBoardIsRetriedUntilTheBudgetIsSpent() {
        // The board fails more answers than the retry budget allows.
        val board = StandInBoard().apply { failingAnswers = 100 }
        pick(board)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Connection Failed", latestDialogText())
        // The number of attempts is tied to mk4ConnectRetries, and every one of them ends closed.
        assertEquals(mk4ConnectRetries - 1, gatts(board).size)
        assertTrue(gatts(board).all { shadowOf(it).isClosed })
    }

    @Test
    fun malformedValuesPacketsCloseAndRetry() {
        // Each fault damages a single read of the values packet.
        val faults = listOf<(ByteArray) -> ByteArray>(
            { it.copyOf().also { packet -> packet[1] = 2 } }, // a line shorter than its header
            { it.copyOf(it.size - 1) }, // the last line cut short
            { ByteArray(0) }, // an empty packet
        )
        for ((index, fault) in faults.withIndex()) {
            // Each round resets the globals and uses its own address, so rounds do not see each
            // other's connections or keys.
            resetAppState()
            val board = StandInBoard("C0:FF:EE:00:01:0$index").apply { mangledRead = 1; mangle = fault }
            pick(board)
            press(AlertDialog.BUTTON_POSITIVE)
            // One damaged read costs exactly one connection, which is closed. The second
            // connection then finishes initialising.
            assertEquals(2, gatts(board).size)
            assertTrue(shadowOf(gatts(board)[0]).isClosed)
            assertTrue(mk4initted)
        }
    }
}
