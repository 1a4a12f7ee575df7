package com.cytaza.tuner

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * Shows a progress text such as "Connecting" until close() is called. The shown instance is kept
 * in currentDialog, so close() works from any new instance.
 */
class Status : DialogFragment() {
    private var m_message: String? = null

    fun message(fragmentManager: FragmentManager, message: String) {
        // Any status still showing is dismissed first, so at most one is up at a time.
        close()
        m_message = message
        currentDialog = this
        show(fragmentManager, "STATUS")
    }

    fun close() {
        // dismissAllowingStateLoss lets close() run even after the activity has saved its state.
        currentDialog?.dismissAllowingStateLoss()
        currentDialog = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        activity?.let {
            AlertDialog.Builder(it).apply {
                m_message?.let { m -> setMessage(m) }
            }.create()
        } ?: throw IllegalStateException("Activity cannot be null")
}
