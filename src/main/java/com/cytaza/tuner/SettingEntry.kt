/*
 * Holds one tunable setting's value in display form and in wire form, and turns it into or out of
 * a byte line made of the entry ordinal byte, the value-type ordinal byte, then the value as text.
 * Lines read by fromLine set valueI and are then converted to display form, either by dividing by
 * wireScale or by inverting the eye detect level. User edits go through setFromUserText or adjust,
 * and both end in clampToRange. That step keeps numbers within min..max, moves enums onto
 * non-blank labels and rounds decimals to one place. Results also depend on the shared settings
 * list and mk4model.
 */
package com.cytaza.tuner

import android.util.Log
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

class SettingEntry(
    val name: String?,
    val entry: Constants,
    val dialogType: DialogType,
    val min: Float = 0f,
    val max: Float = 1f,
    val spinnerIncrement: Float = 1f,
    selections: Array<String>? = emptyArray(),
    // Factor between the displayed value and the integer sent over the wire.
    // When this is `1.0` (or `0`, which the settings table gives unscaled entries), the wire value
    // is identical to the displayed value.
    // Any other value means the displayed value is multiplied by this factor and
    // rounded to an integer when sent, and divided by it when received.
    val wireScale: Float = 1.0f,
    val helpText: String? = null,
) {
    val selections: Array<String> = selections ?: emptyArray()
    var dirty = false
    var valueS: String? = null
    var type: LineValueType = LineValueType.LV_Int
    var valueI: Int? = 0
    var valueF: Float? = 0f

    /**
     * Rounds to one decimal place, e.g. 2.46 becomes 24.6, then 25, then 2.5.
     */
    private fun roundDecimalValue(value: Float): Float = (value * 10.0f).roundToInt() / 10.0f

    fun formatDecimalValue(): String = "%.1f".format(Locale.US, valueF ?: 0f)

    fun enumOptions(): List<Pair<Int, String>> {
        // Each pair keeps the original selections index as its first value, so a list position and
        // a stored value differ once labels are skipped. For example, ["A","","C"] gives
        // [(0,A),(2,C)].
        return selections.mapIndexedNotNull { index, label ->
            if (label.isBlank()) {
                return@mapIndexedNotNull null
            }
            // The CTXL index is dropped from both fire-mode entries unless mk4model is CockerTop.
            if ((entry == Constants.currentFireMode || entry == Constants.startupFireMode) &&
                index == FireMode.CTXL.ordinal &&
                mk4model != Model.CockerTop
            ) {
                return@mapIndexedNotNull null
            }
            index to label
        }
    }

    /**
     * Finds valueI's position in the filtered list. If the value is hidden or blank, it falls back
     * to 0, the first shown option.
     */
    fun enumOptionIndex(): Int {
        val currentValue = valueI ?: min.toInt()
        val optionIndex = enumOptions().indexOfFirst { it.first == currentValue }
        return if (optionIndex >= 0) optionIndex else 0
    }

    fun setEnumFromOptionIndex(optionIndex: Int) {
        val options = enumOptions()
        // An out-of-range position leaves the value unchanged.
        if (optionIndex !in options.indices) {
            return
        }
        valueI = options[optionIndex].first
        clampToRange()
    }

    /**
     * A wireScale of 0 counts as unscaled here, so the divisions in syncDisplayFromWireInt never
     * divide by zero.
     */
    private fun usesScaledIntWireFormat(): Boolean =
        type == LineValueType.LV_Int && wireScale != 1.0f && wireScale != 0f &&
        (dialogType == DialogType.Decimal || dialogType == DialogType.Integer)

    // The eye detect level is sent inverted (100 - value) when the eyeHighBlocked setting is 0.
    private fun usesReflectiveEyeDetectLevelWireTranslation(): Boolean =
        entry == Constants.eyeDetectLevel &&
        settings.firstOrNull { it.entry == Constants.eyeHighBlocked }?.valueI == 0

    /**
     * The mapping 100 - x is its own inverse, e.g. wire 30 and display 70. It applies whenever the
     * eyeHighBlocked entry's valueI is 0, and 0 is also that field's initial value before any line
     * is read.
     */
    private fun wireIntToDisplayInt(wireValue: Int): Int =
        if (usesReflectiveEyeDetectLevelWireTranslation()) 100 - wireValue else wireValue

    private fun displayIntToWireInt(displayValue: Int): Int =
        if (usesReflectiveEyeDetectLevelWireTranslation()) 100 - displayValue else displayValue

    /**
     * For Decimal, valueI stays the wire value, e.g. 123 with scale 10 gives valueF 12.3. For
     * Integer, valueI itself is rewritten to the display value, and toLine multiplies it back.
     */
    private fun syncDisplayFromWireInt() {
        when (dialogType) {
            DialogType.Decimal -> {
                val wireValue = valueI ?: 0
                valueF = roundDecimalValue(if (usesScaledIntWireFormat()) wireValue / wireScale else wireValue.toFloat())
            }
            DialogType.Integer -> {
                val wireValue = valueI ?: 0
                if (usesScaledIntWireFormat()) {
                    valueI = (wireValue / wireScale).roundToInt()
                }
                valueF = (valueI ?: 0).toFloat()
            }
            else -> { }
        }
    }

    /**
     * Stores the scaled wire value for int-typed entries, e.g. 12.3 * 10 becomes 123.
     */
    private fun syncWireIntFromDisplay() {
        if (type == LineValueType.LV_Int) {
            val displayValue = valueF ?: 0f
            valueI = if (wireScale != 1.0f) {
                (displayValue * wireScale).roundToInt()
            } else {
                displayValue.roundToInt()
            }
        }
    }

    /**
     * Wraps by one step only, e.g. with 0..3, 4 becomes 0 and -1 becomes 3.
     */
    private fun wrapIndex(max: Int, min: Int, value: Int): Int = when {
        value > max -> min
        value < min -> max
        else -> value
    }

    /**
     * Walks from the wrapped value in the step's direction, at most max - min + 1 times, skipping
     * blank or missing labels. If none is usable, it uses min. For example, ["A","","C"] stepping
     * up onto 1 lands on 2.
     */
    private fun normalizeEnumSelection(step: Int = 1) {
        val minIndex = min.toInt()
        val maxIndex = max.toInt()
        var candidate = wrapIndex(maxIndex, minIndex, valueI ?: minIndex)
        val direction = if (step < 0) -1 else 1

        if (selections.isEmpty()) {
            valueI = candidate
            return
        }

        for (attempt in 0..(maxIndex - minIndex)) {
            if (candidate in selections.indices && selections[candidate].isNotBlank()) {
                valueI = candidate
                return
            }
            candidate = wrapIndex(maxIndex, minIndex, candidate + direction)
        }

        valueI = minIndex
    }

    fun clampToRange() {
        when (dialogType) {
            DialogType.Decimal -> {
                // If valueF is null, the value is rebuilt from valueI, descaled the same way as in
                // adjust.
                val current = valueF ?: (valueI?.let { if (wireScale != 1.0f) it / wireScale else it.toFloat() } ?: min)
                valueF = roundDecimalValue(current.coerceIn(min, max))
                syncWireIntFromDisplay()
            }
            DialogType.Integer -> {
                valueI = (valueI ?: min.toInt()).coerceIn(min.toInt(), max.toInt())
                valueF = (valueI ?: 0).toFloat()
            }
            DialogType.Enum,
            DialogType.EnumDropdown -> normalizeEnumSelection()
            // Any nonzero value becomes 1.
            DialogType.Checkbox -> valueI = if ((valueI ?: 0) != 0) 1 else 0
            DialogType.Text,
            DialogType.Password,
            DialogType.Header,
            DialogType.ApplySection -> {}
        }
    }

    fun adjust(delta: Float ) {
        when (dialogType) {
            DialogType.Decimal -> {
                val current = valueF ?: (valueI?.let { if (wireScale != 1.0f) it / wireScale else it.toFloat() } ?: 0f)
                valueF = roundDecimalValue(current + delta)
            }
            DialogType.Integer,
            DialogType.Checkbox -> valueI = (valueI ?: 0) + delta.roundToInt()
            DialogType.Enum -> {
                valueI = (valueI ?: min.toInt()) + delta.roundToInt()
                // The rounded delta is passed so that blank labels are skipped in the direction
                // the user moved.
                normalizeEnumSelection(delta.roundToInt())
            }
            DialogType.EnumDropdown,
            DialogType.Text,
            DialogType.Password,
            DialogType.Header,
            DialogType.ApplySection -> return
        }
        clampToRange()
    }

    /**
     * Unparsable text sets null, and clampToRange then fills it in. Integer and enums fall back to
     * min, while Decimal falls back to the value derived from valueI.
     */
    fun setFromUserText(text: String) {
        valueS = text
        when (dialogType) {
            DialogType.Decimal -> valueF = text.toFloatOrNull()?.let(::roundDecimalValue)
            DialogType.Integer,
            DialogType.Enum,
            DialogType.EnumDropdown,
            DialogType.Checkbox -> valueI = text.toIntOrNull()
            DialogType.Text,
            DialogType.Password -> valueS = text
            DialogType.Header,
            DialogType.ApplySection -> return
        }
        clampToRange()
    }

    /**
     * For Decimal, clamping first refreshes valueI from valueF, so the sent integer matches what
     * is shown.
     */
    fun toLine(): ByteArray {
        val toReturn = byteArrayOf(entry.ordinal.toByte(), type.ordinal.toByte())
        when (type) {
            LineValueType.LV_Int -> {
                if (dialogType == DialogType.Decimal) {
                    clampToRange()
                }
                var wireValue = valueI ?: 0
                if (dialogType == DialogType.Integer && usesScaledIntWireFormat()) {
                    // Converts the display value back to wire form, e.g. 12 with scale 10 is sent
                    // as 120.
                    wireValue = (wireValue * wireScale).roundToInt()
                } else if (type == LineValueType.LV_Int && entry == Constants.eyeDetectLevel) {
                    wireValue = displayIntToWireInt(wireValue)
                }
                return toReturn + wireValue.toString().toByteArray()
            }
            // A string value needs valueS to be set, or this throws.
            LineValueType.LV_String -> return toReturn + valueS!!.toByteArray()
        }
    }

    fun fromLine(value: ByteArray) {
        // Expects at least two header bytes; the value text starts at index 2.
        val strVal = value.decodeToString(2, value.size)
        if (value[1] == LineValueType.LV_Int.ordinal.toByte()) {
            type = LineValueType.LV_Int
            // Non-numeric text throws NumberFormatException here.
            val wireValue = strVal.toInt()
            valueI = if (entry == Constants.eyeDetectLevel) wireIntToDisplayInt(wireValue) else wireValue
            syncDisplayFromWireInt()
        } else if (value[1] == LineValueType.LV_String.ordinal.toByte()) {
            type = LineValueType.LV_String
            valueS = strVal
        } else {
            // An unknown type byte is only logged, and all values stay as they were.
            Log.e("Tuner", "Unknown data type [" + value[1] + "]")
        }
    }
}
