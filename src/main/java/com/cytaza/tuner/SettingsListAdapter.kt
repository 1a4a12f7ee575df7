/*
 * Shows the global settings list as rows whose layout and widgets follow each entry's DialogType,
 * and sends every user edit through change(). change() compares the shown value before and after
 * the edit, and only a real difference sets dirty and redraws the list. Header rows carry a
 * computed label and also mark where a section starts. A section's Apply button walks back to the
 * nearest Header above it and writes each dirty entry in between through the active GATT handler.
 * Listeners are detached before recycled widgets receive new values, so binding a row is never
 * counted as an edit.
 */
package com.cytaza.tuner

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows one row per entry of settings, its layout chosen by the entry's DialogType. Built with the
 * activity before onCreate, so the context is used only from getView.
 */
class SettingsListAdapter(val ctx: AppCompatActivity) : BaseAdapter() {
    override fun getCount(): Int = settings.size

    override fun getItem(position: Int): Any = settings[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * There is one view type per DialogType. This must agree with getItemViewType, so that
     * ListView only passes back a convertView inflated from the layout this entry's type needs.
     */
    override fun getViewTypeCount(): Int = DialogType.values().size

    /**
     * Ordinals run from 0 up to values().size minus 1, which stays inside the count that
     * getViewTypeCount reports.
     */
    override fun getItemViewType(position: Int): Int = settings[position].dialogType.ordinal

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val entry = settings[position]
        // Reusing convertView without a check is only correct because view types keep layouts
        // apart. Inflating with attachToRoot false leaves it to the ListView to add the row.
        val cv = convertView ?: LayoutInflater.from(ctx).inflate(layoutFor(entry.dialogType), parent, false)
        // The ?. skips labelling when a layout has no R.id.label. When there is no help text, a
        // null listener is set, which also clears a listener left over from the row's previous
        // entry.
        cv.findViewById<TextView>(R.id.label)?.apply {
            // Header rows get their text from buildHeaderLabel, for example "System   12.4v",
            // which the tests see change as the board's status changes. Other rows show the plain
            // name.
            text = if (entry.dialogType == DialogType.Header) buildHeaderLabel(entry) else entry.name
            // The entry's help text opens from its label.
            setOnClickListener(entry.helpText?.let { help ->
                View.OnClickListener { HelpBottomSheet.show(ctx.supportFragmentManager, entry.name.orEmpty(), help) }
            })
        }
        when (entry.dialogType) {
            // The button's click carries this row's position, which applySection uses as the end
            // of the section.
            DialogType.ApplySection -> cv.findViewById<Button>(R.id.apply_button).apply {
                text = entry.name
                setOnClickListener { applySection(position) }
            }
            DialogType.Checkbox -> cv.findViewById<CheckBox>(R.id.checkBox).apply {
                // Dropping the old listener first matters because it was bound to whatever entry
                // the recycled view last showed. Setting isChecked would otherwise fire it and
                // write to that entry.
                setOnCheckedChangeListener(null)
                isChecked = entry.valueI != 0
                // A checked box stores 1 and an unchecked box stores 0.
                setOnCheckedChangeListener { _, checked -> change(entry) { valueI = if (checked) 1 else 0 } }
            }
            DialogType.EnumDropdown -> cv.findViewById<Spinner>(R.id.spinner).apply {
                // The listener is cleared for the same reason as on the checkbox, so that
                // replacing the adapter and the selection does not report a pick.
                onItemSelectedListener = null
                // The option list is rebuilt on every bind from enumOptions(). The tests show it
                // depends on the board model, for example CTXL is offered on CockerTop but not on
                // Base.
                adapter = ArrayAdapter(ctx, R.layout.spinner_large_centered_item, entry.enumOptions().map { it.second })
                    .apply { setDropDownViewResource(R.layout.spinner_large_centered_dropdown_item) }
                // The selection is a position in the shown, possibly filtered, option list rather
                // than a raw valueI. Passing false sets it without animation.
                setSelection(entry.enumOptionIndex(), false)
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    // Here, index is a position in the shown options, and setEnumFromOptionIndex
                    // maps it back to a value. A selection that leaves the value unchanged is
                    // discarded by change().
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, index: Int, id: Long) =
                        change(entry) { setEnumFromOptionIndex(index) }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            }
            DialogType.Enum -> {
                // A null valueI counts as 0. An index outside selections shows empty text instead
                // of throwing.
                cv.findViewById<TextView>(R.id.enum_value).text = entry.selections.getOrElse(entry.valueI ?: 0) { "" }
                bindSteppers(cv, entry)
            }
            DialogType.Integer -> {
                // A null valueI is shown as "0".
                bindEntry(cv, entry, (entry.valueI ?: 0).toString())
                bindSteppers(cv, entry)
            }
            DialogType.Decimal -> {
                bindEntry(cv, entry, entry.formatDecimalValue())
                bindSteppers(cv, entry)
            }
            DialogType.Text,
            DialogType.Password -> bindEntry(cv, entry, entry.valueS.orEmpty())
            // A Header row needs nothing beyond the label that was set above.
            DialogType.Header -> {}
        }
        return cv
    }

    /**
     * Because the when is exhaustive, a new DialogType will not compile until it is given a
     * layout. Integer and Decimal share a single number-entry layout.
     */
    private fun layoutFor(type: DialogType): Int = when (type) {
        DialogType.Header -> R.layout.setting_header
        DialogType.ApplySection -> R.layout.setting_apply_button
        DialogType.Checkbox -> R.layout.setting_checkbox
        DialogType.EnumDropdown -> R.layout.setting_dropdown
        DialogType.Enum -> R.layout.setting_enum_text_entry
        DialogType.Integer,
        DialogType.Decimal -> R.layout.setting_number_entry
        DialogType.Text -> R.layout.setting_text_entry
        DialogType.Password -> R.layout.setting_password_entry
    }

    // Entries with a spinnerIncrement of 0 are only typed, so their row shows no -/+.
    private fun bindSteppers(cv: View, entry: SettingEntry) {
        // Visibility is decided by comparing spinnerIncrement with exactly 0f.
        val visibility = if (entry.spinnerIncrement != 0f) View.VISIBLE else View.GONE
        cv.findViewById<Button>(R.id.decrement).apply {
            this.visibility = visibility
            // The lambda captures the entry being bound now, and adjust clamps or wraps the
            // result. Rebinding replaces the listener, so a recycled button never steps an older
            // entry.
            setOnClickListener { change(entry) { adjust(-spinnerIncrement) } }
        }
        cv.findViewById<Button>(R.id.increment).apply {
            this.visibility = visibility
            setOnClickListener { change(entry) { adjust(spinnerIncrement) } }
        }
    }

    // Typed text is taken when the keyboard's Done is pressed or the field loses focus.
    private fun bindEntry(cv: View, entry: SettingEntry, shown: String) {
        cv.findViewById<EditText>(R.id.entry).apply {
            // This removes the focus listener left from the entry the recycled field last showed,
            // so replacing its text cannot commit that text to the old entry.
            onFocusChangeListener = null
            setText(shown)
            // commit reads the field's text at the moment it runs, not the text passed in as
            // shown.
            val commit = {
                change(entry) { setFromUserText(text.toString()) }
                hideKeyboardFrom(ctx, this)
            }
            // The listener returns true only for Done, consuming it. Other editor actions fall
            // through to default handling.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) commit()
                actionId == EditorInfo.IME_ACTION_DONE
            }
            // Every loss of focus commits, even when the text was not touched. change() then finds
            // the same value and marks nothing.
            setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) commit() }
        }
    }

    /** Applies an edit; only a real change of value marks the entry dirty and redraws the rows. */
    private fun change(entry: SettingEntry, edit: SettingEntry.() -> Unit) {
        // The snapshot uses shownValue, so the before and after comparison ignores fields that
        // this row's type does not display.
        val before = shownValue(entry)
        entry.edit()
        // For example, stepping Balls Per Second from 10.5 to 10.6 differs, so the entry turns
        // dirty. Typing "9" into a count already clamped at its maximum of 6 leaves it at 6, so
        // nothing changes.
        if (shownValue(entry) != before) {
            entry.dirty = true
            // The whole list is redrawn, which also rebinds every visible row from current values.
            notifyDataSetChanged()
        }
    }

    // setFromUserText keeps the typed text in valueS for every type, so only text rows compare it.
    private fun shownValue(entry: SettingEntry): Any? =
        if (entry.dialogType == DialogType.Text || entry.dialogType == DialogType.Password) entry.valueS
        else entry.valueI to entry.valueF

    /** Sends the changed entries between the section's Header and its Apply button. */
    private fun applySection(position: Int) {
        // Without an active handler nothing is sent, and the dirty flags stay set for a later
        // apply.
        val handler = getActiveGattHandler() ?: return
        // Only rows above the button are searched. If there is no Header, indexOfLast returns -1,
        // so the section starts at row 0. For example, with a Header at 3 and the button at 8,
        // rows 4 to 7 are sent.
        val start = settings.take(position).indexOfLast { it.dialogType == DialogType.Header }
        for (entry in settings.slice(start + 1 until position)) {
            if (entry.dirty) {
                // dirty is cleared as soon as blewrite returns, one entry after another in list
                // order.
                handler.blewrite(entry)
                entry.dirty = false
            }
        }
    }
}
