package com.cytaza.tuner

import android.os.Bundle
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import java.util.Timer
import java.util.TimerTask

class BleListHandler : AppCompatActivity() {
    private var settingsViewer: ListView? = null
    private var settingsAdapter: SettingsListAdapter = SettingsListAdapter(this)

    private val timer = Timer()
    private var statusDismissed = false

    override fun onDestroy() {
        super.onDestroy()

        // Clears the shared connection state so no stale GATT or device outlives this screen.
        Status().close()
        mk4gatt?.close()
        mk4gatt = null
        mk4device = null
        // Stops the 500 ms polling so updateUI never runs after destroy.
        timer.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_main)
        settingsViewer = findViewById(R.id.settingsList)
        settingsViewer!!.clearChoices()
        settingsViewer!!.adapter = settingsAdapter
        // TimerTask runs off the main thread, so UI work is posted back to it. First run is
        // immediate, then every 500 ms.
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
        // Dismisses the "Starting" status once, after initialisation completes.
        if (mk4initted && !statusDismissed) {
            Status().close()
            statusDismissed = true
        }
        if (refreshSettings) {
            refreshSettings = false
            settingsAdapter.notifyDataSetChanged()
        }
        // Leaves the screen once the connection has been cleared.
        if (mk4gatt == null) {
            Status().close()
            finish()
        }
    }
}
