/*
 * Runs the settings screen against a StandInBoard. The tests cover the initial download into the
 * rows, row widgets by DialogType and the help sheet, editing and per-section apply, header status
 * refresh, retries after faults, and disconnects. openSettings binds the board and opens the
 * screen. Rows are built fresh through the list adapter, so each check sees current values.
 */
package com.cytaza.tuner

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest : AppTest() {
    /**
     * Passing a null convertView builds a new row, so any listeners it sets belong to that new
     * row.
     */
    private fun row(screen: BleListHandler, name: String): View {
        val list = screen.findViewById<ListView>(R.id.settingsList)
        return list.adapter.getView(settings.indexOfFirst { it.name == name }, null, list)
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * Lists the spinner's options exactly as the adapter built them for the current model.
     */
    private fun options(row: View): List<Any> = row.findViewById<Spinner>(R.id.spinner).adapter.let { a -> (0 until a.count).map { a.getItem(it) } }

    @Test
    fun downloadFillsTheRowsThenStartingCloses() {
        val board = StandInBoard().apply { model = Model.CockerTop }
        val screen = openSettings(board).get()
        // The "Starting" dialog was shown at some point, and it is dismissed once the download
        // finishes.
        val starting = ShadowDialog.getShownDialogs().first { shadowOf(it as AlertDialog).message == "Starting" }
        assertFalse(starting.isShowing)
        assertEquals(settings.size, screen.findViewById<ListView>(R.id.settingsList).adapter.count)
        // Wire values appear scaled: 105 as 10.5, 300 as 5, and 8 unchanged.
        assertEquals("10.5", text(row(screen, "Balls Per Second"), R.id.entry))
        assertEquals("5", text(row(screen, "Timer"), R.id.entry))
        assertEquals("8", text(row(screen, "Sear Dwell"), R.id.entry))
        // Type is Reflective, so Detect Level shows 100 minus the wire value 60.
        assertEquals("Reflective", text(row(screen, "Type"), R.id.enum_value))
        assertEquals("40", text(row(screen, "Detect Level"), R.id.entry))
        assertEquals("Bluetooth", text(row(screen, "Startup Comm"), R.id.enum_value))
        assertTrue(row(screen, "Enabled").findViewById<CheckBox>(R.id.checkBox).isChecked)
        assertTrue("CTXL" in options(row(screen, "Current Mode")))
        // The model is a global, so the next row built leaves out CTXL.
        mk4model = Model.Base
        assertFalse("CTXL" in options(row(screen, "Current Mode")))
    }

    @Test
    fun rowsFollowTheirDialogTypeAndOpenHelp() {
        // The board reports fire mode 4, which the spinner shows as "Ramp".
        val screen = openSettings(StandInBoard().apply { table[Constants.currentFireMode] = "4" }).get()
        assertEquals("Timing", text(row(screen, "Timing"), R.id.label))
        assertEquals("Apply Timing", text(row(screen, "Apply Timing"), R.id.apply_button))
        // Sear Dwell has a step of 0 and no stepper buttons, while Balls Per Second has them.
        assertEquals(View.GONE, row(screen, "Sear Dwell").findViewById<Button>(R.id.increment).visibility)
        assertEquals(View.VISIBLE, row(screen, "Balls Per Second").findViewById<Button>(R.id.increment).visibility)
        assertEquals("Ramp", row(screen, "Current Mode").findViewById<Spinner>(R.id.spinner).selectedItem)

        // Tapping the label opens the help sheet with the entry's name and help text.
        row(screen, "Sear Dwell").findViewById<TextView>(R.id.label).performClick()
        idle()
        val help = screen.supportFragmentManager.findFragmentByTag("SETTING_HELP") as HelpBottomSheet
        assertEquals("Sear Dwell", text(help.dialog!!.findViewById(R.id.title), R.id.title))
        assertEquals(entry("Sear Dwell").helpText, text(help.dialog!!.findViewById(R.id.message), R.id.message))
    }

    @Test
    fun applySendsTheSectionsChangesOneWriteAtATime() {
        val board = StandInBoard()
        val screen = openSettings(board).get()
        row(screen, "Balls Per Second").findViewById<Button>(R.id.increment).performClick()
        row(screen, "Sear Dwell").findViewById<EditText>(R.id.entry).apply {
            setText("9")
            onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        row(screen, "Remember Last Fire Mode").findViewById<CheckBox>(R.id.checkBox).performClick()
        row(screen, "Current Mode").findViewById<Spinner>(R.id.spinner).let {
            it.onItemSelectedListener!!.onItemSelected(it, null, options(row(screen, "Current Mode")).indexOf("Sniper"), 0)
        }
        row(screen, "Detect Level").findViewById<Button>(R.id.increment).performClick()
        // Redrawing a row, and leaving its field with the same text, changes nothing.
        row(screen, "Eye Holdoff").findViewById<EditText>(R.id.entry).onFocusChangeListener.onFocusChange(null, false)
        // Dirty entries are listed in table order, not in the order they were edited.
        assertEquals(listOf("Current Mode", "Remember Last Fire Mode", "Balls Per Second", "Sear Dwell", "Detect Level"),
            settings.filter { it.dirty }.map { it.name })

        val before = board.written.size
        row(screen, "Apply Timing").findViewById<Button>(R.id.apply_button).performClick()
        // Only one write goes out at once. The rest follow after the looper runs.
        assertEquals(before + 1, board.written.size)
        idle()
        // Each write is decoded to its text and its ordinal byte.
        val sent = board.written.drop(before).map { it.decodeToString(2) to it[0].toInt() }
        assertEquals(
            listOf(
                "9" to Constants.currentFireMode.ordinal, "1" to Constants.rememberLastFireMode.ordinal,
                "106" to Constants.ballsPerSecond.ordinal, "9" to Constants.dwell1.ordinal,
            ),
            sent,
        )
        // The board now holds the new wire value.
        assertEquals("106", board.table[Constants.ballsPerSecond])
        // Detect Level sits in another section, so it stays dirty.
        assertEquals(listOf("Detect Level"), settings.filter { it.dirty }.map { it.name })
    }

    @Test
    fun headersFollowTheBoardsStatus() {
        val board = StandInBoard()
        val screen = openSettings(board).get()
        // 12.4v is the board's starting voltage. An eye that is not blocked shows an empty
        // bracket.
        assertEquals("System   12.4v", text(row(screen, "System"), R.id.label))
        assertEquals("Eye   0% ( )", text(row(screen, "Eye"), R.id.label))
        board.voltageTenths = 118
        board.eyePercent = 55
        board.eyeBlocked = true
        // One second lets the status poll pick up the new values.
        idleFor(1000)
        assertEquals("System   11.8v", text(row(screen, "System"), R.id.label))
        assertEquals("Eye   55% (●)", text(row(screen, "Eye"), R.id.label))
    }

    @Test
    fun statusAndWriteFaultsCloseAndRetry() {
        // The three faults are: a status read cut to two bytes, a failed answer, and a failed
        // write during an apply.
        val faults = listOf<(StandInBoard, BleListHandler) -> Unit>(
            { board, _ -> board.mangledRead = board.reads; board.mangle = { it.copyOf(2) } },
            { board, _ -> board.failingAnswers = 1 },
            { board, screen ->
                board.failingAnswers = 1
                // Brightness is changed so that Apply System has something to write.
                row(screen, "Brightness").findViewById<EditText>(R.id.entry).apply { setText("6"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
                row(screen, "Apply System").findViewById<Button>(R.id.apply_button).performClick()
            },
        )
        for ((index, fault) in faults.withIndex()) {
            resetAppState()
            val board = StandInBoard("C0:FF:EE:00:02:0$index")
            val screen = openSettings(board).get()
            fault(board, screen)
            idleFor(1000)
            val gatts = shadowOf(board.device).bluetoothGatts
            // Each fault costs exactly one connection, which is closed. A second connection then
            // completes initialising.
            assertEquals(2, gatts.size)
            assertTrue(shadowOf(gatts[0]).isClosed)
            assertTrue(mk4initted)
        }
    }

    @Test
    fun disconnectRetriesAndTheScreenClosesItself() {
        val board = StandInBoard()
        val screen = openSettings(board)
        // The first connection is kept so the test can confirm it gets closed.
        val first = mk4gatt!!
        board.powerOff()
        idle()
        assertTrue(shadowOf(first).isClosed)
        // The disconnect opened a retry connection.
        assertEquals(2, shadowOf(board.device).bluetoothGatts.size)
        // Real time passes so the screen's timer can notice and finish the activity.
        tick()
        assertTrue(screen.get().isFinishing)

        // With Bluetooth turned off there is no scanner to stop, and the disconnect is still taken.
        resetAppState()
        val other = StandInBoard("C0:FF:EE:00:03:01")
        openSettings(other)
        val live = mk4gatt!!
        // Bluetooth is turned off, and scanning without it is not available either.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).apply { setBleScanAlwaysAvailable(false); setEnabled(false) }
        other.powerOff()
        idle()
        assertTrue(shadowOf(live).isClosed)
    }

    @Test
    fun leavingTheScreenClosesTheConnection() {
        val screen = openSettings(StandInBoard())
        val gatt = mk4gatt!!
        // Leaving the screen closes the connection and clears the global gatt and device.
        screen.pause().stop().destroy()
        assertTrue(shadowOf(gatt).isClosed)
        assertNull(mk4gatt)
        assertNull(mk4device)
    }
}
