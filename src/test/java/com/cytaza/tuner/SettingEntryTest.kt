/*
 * Exercises SettingEntry on its own: clamping of typed and stepped values, enum stepping, wire
 * scaling in fromLine and toLine, the inverted eye level, and the line format of an ordinal byte,
 * a type byte and text. Most entries come from the global settings table by name, which AppTest
 * resets before each test.
 */
package com.cytaza.tuner

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingEntryTest : AppTest() {
    /**
     * The first two bytes are dropped and the rest of the line is read as text.
     */
    private fun wire(entry: SettingEntry) = entry.toLine().decodeToString(2)

    /**
     * Builds a line the way the board sends one, so fromLine can be fed without a connection.
     */
    private fun line(entry: Constants, type: LineValueType, text: String) =
        byteArrayOf(entry.ordinal.toByte(), type.ordinal.toByte()) + text.toByteArray()

    @Test
    fun typedAndSteppedValuesAreClampedToTheRange() {
        val count = entry("Enable Count")
        // "9" is above the maximum and clamps to 6. Unparsable text gives 2, the lower end, which
        // stepping down then keeps.
        count.setFromUserText("9")
        assertEquals(6, count.valueI)
        count.setFromUserText("x")
        assertEquals(2, count.valueI)
        count.adjust(-1f)
        assertEquals(2, count.valueI)

        val rate = entry("Balls Per Second")
        // The value keeps one decimal, 12.34 becomes 12.3, and valueI holds it in tenths as 123.
        rate.setFromUserText("12.34")
        assertEquals(12.3f, rate.valueF)
        assertEquals(123, rate.valueI)
        // A value of 50 clamps to the maximum, shown as "30.0".
        rate.setFromUserText("50")
        assertEquals("30.0", rate.formatDecimalValue())

        val checkbox = entry("Enabled")
        // On a checkbox, any nonzero value is stored as 1.
        checkbox.setFromUserText("5")
        assertEquals(1, checkbox.valueI)
    }

    @Test
    fun enumStepsWrapAndSkipBlankLabels() {
        // Blank labels sit at 0 and 7. The entry's range is 1 to 9 with a step of 1.
        val modes = arrayOf("", "Semi", "Auto", "Double", "Ramp", "CTXL", "NXL", "", "Cocker", "Sniper")
        val mode = SettingEntry("Mode", Constants.startupFireMode, DialogType.Enum, 1f, 9f, 1f, modes, 0f, null)
        mode.valueI = 6
        // Stepping up from 6 lands on 7, which is blank, so it moves on to 8.
        mode.adjust(1f)
        assertEquals(8, mode.valueI)
        mode.adjust(1f)
        // Stepping from 9 wraps past the maximum to 1, skipping the blank 0.
        mode.adjust(1f)
        assertEquals(1, mode.valueI)
        // Stepping down from 1 wraps to the maximum, 9.
        mode.adjust(-1f)
        assertEquals(9, mode.valueI)
        mode.valueI = 8
        // Stepping down from 8 skips the blank 7 and lands on 6.
        mode.adjust(-1f)
        assertEquals(6, mode.valueI)
    }

    @Test
    fun wireScaleAppliesBothWays() {
        val rate = entry("Balls Per Second")
        // A wire value of 105 is shown as 10.5. A step of 0.1 gives 10.6, which is sent back as
        // "106".
        rate.fromLine(line(Constants.ballsPerSecond, LineValueType.LV_Int, "105"))
        assertEquals(10.5f, rate.valueF)
        rate.adjust(0.1f)
        assertEquals("106", wire(rate))

        val timer = entry("Timer")
        // A wire value of 300 is shown as 5 and written back as 300.
        timer.fromLine(line(Constants.matchTimer, LineValueType.LV_Int, "300"))
        assertEquals(5, timer.valueI)
        assertEquals("300", wire(timer))

        // Unscaled entries carry a wireScale of 0 in the table.
        val dwell = entry("Sear Dwell")
        // With no scale, the 8 passes through unchanged in both directions.
        dwell.fromLine(line(Constants.dwell1, LineValueType.LV_Int, "8"))
        assertEquals(8, dwell.valueI)
        assertEquals("8", wire(dwell))
    }

    @Test
    fun eyeDetectLevelIsInvertedOnlyForReflectiveEyes() {
        val level = entry("Detect Level")
        // Type 0 is Reflective, 1 Break Beam.
        for ((type, shown) in listOf(0 to 40, 1 to 60)) {
            // fromLine reads the Type entry from the global table, so it is set before each line
            // is decoded.
            entry("Type").valueI = type
            level.fromLine(line(Constants.eyeDetectLevel, LineValueType.LV_Int, "60"))
            // For type 0, 100 minus 60 gives 40. For type 1 the wire value is shown as it is.
            // Either way the wire side stays "60".
            assertEquals(shown, level.valueI)
            assertEquals("60", wire(level))
        }
    }

    @Test
    fun linesCarryOrdinalTypeAndText() {
        val dwell = entry("Sear Dwell")
        dwell.setFromUserText("12")
        assertArrayEquals(line(Constants.dwell1, LineValueType.LV_Int, "12"), dwell.toLine())

        val text = SettingEntry("Name", Constants.version, DialogType.Text, 0f, 0f, 0f, null, 0f, null)
        text.fromLine(line(Constants.version, LineValueType.LV_String, "Saber 4"))
        // The value type comes from the line's second byte, not from the dialog type.
        assertEquals(LineValueType.LV_String, text.type)
        assertArrayEquals(line(Constants.version, LineValueType.LV_String, "Saber 4"), text.toLine())
        // An unknown value type changes nothing.
        text.fromLine(byteArrayOf(Constants.version.ordinal.toByte(), 7) + "x".toByteArray())
        assertEquals("Saber 4", text.valueS)
    }
}
