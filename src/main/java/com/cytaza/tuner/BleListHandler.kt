/*
 * Runs the settings screen and builds its section header labels. onCreate shows a Starting message
 * and starts a 500 ms timer that runs updateUI on the UI thread. updateUI polls shared globals: it
 * closes the message once mk4initted is set, refreshes the list when refreshSettings is raised,
 * and finishes when mk4gatt is null. onDestroy closes the connection, clears the device globals
 * and cancels the timer.
 */
package com.cytaza.tuner

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class BleListHandler : AppCompatActivity() {
    private var settingsViewer: ListView? = null
    private var settingsAdapter: SettingsListAdapter = SettingsListAdapter(this)

    private val timer = Timer()
    /**
     * Makes the Starting message close only once per screen.
     */
    private var statusDismissed = false

    override fun onDestroy() {
        super.onDestroy()

        Status().close()
        mk4gatt?.close()
        mk4gatt = null
        mk4device = null
        timer.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_main)
        settingsViewer = findViewById(R.id.settingsList)
        settingsViewer!!.clearChoices()
        settingsViewer!!.adapter = settingsAdapter
        // run() fires on the timer's own thread, so UI work is posted with runOnUiThread; the
        // first tick comes at once.
        timer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    updateUI()
                }
            }
        }, 0, 500)
        statusDismissed = false
        Status().message(supportFragmentManager, "Starting")
    }

    private fun updateUI() {
        if (mk4initted && !statusDismissed) {
            Status().close()
            statusDismissed = true
        }
        if (refreshSettings) {
            refreshSettings = false
            settingsAdapter.notifyDataSetChanged()
        }
        // Checked on every tick, so the screen closes whenever mk4gatt is cleared elsewhere.
        if (mk4gatt == null) {
            Status().close()
            finish()
        }
    }
}

/**
 * Only the Eye and System headers get a suffix, shown at 0.8 size in the status colour. Example:
 * an enabled eye with mk4eyePercent 40 and mk4eyeBlocked true gives "Eye   40% (●)", and
 * mk4voltage 123 gives "System   12.3v".
 */
internal fun buildHeaderLabel(entry: SettingEntry): CharSequence {
    val baseName = entry.name ?: ""
    val extra: String = when (entry.name) {
        "Eye" -> if (isEyeEnabled()) {
            val ball = if (mk4eyeBlocked) "(" + kBallSeenGlyph + ")" else "( )"
            "   $mk4eyePercent% $ball"
        } else ""
        "System" -> "   ${formatBatteryVoltage()}v"
        else -> ""
    }
    if (extra.isEmpty()) return baseName
    val spannable = SpannableStringBuilder(baseName)
    val start = spannable.length
    spannable.append(extra)
    spannable.setSpan(RelativeSizeSpan(0.8f), start, spannable.length, 0)
    spannable.setSpan(
        ForegroundColorSpan(kHeaderStatusColor),
        start,
        spannable.length,
        0,
    )
    return spannable
}

private const val kBallSeenGlyph = "●"
private val kHeaderStatusColor: Int = Color.parseColor("#C7A07A")

/**
 * mk4voltage is in tenths; Locale.US keeps a dot separator whatever the device locale is.
 */
private fun formatBatteryVoltage(): String =
    String.format(Locale.US, "%.1f", mk4voltage / 10.0f)

// The eye counts as enabled unless its setting is present and explicitly 0.
private fun isEyeEnabled(): Boolean {
    val enabled = settings.firstOrNull { it.entry == Constants.eyeEnabled }
    return enabled?.valueI != 0
}

var refreshSettings: Boolean = false
var mk4voltage = 0
var mk4eyePercent = 0
var mk4eyeBlocked = false

fun hideKeyboardFrom(context: Context, view: View) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}
