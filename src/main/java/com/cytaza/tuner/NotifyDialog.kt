/*
 * Shows a one- or two-button AlertDialog as a DialogFragment. notify and yesNo store texts and
 * callbacks in fields and then call show, and onCreateDialog later builds the dialog from those
 * fields, so they must be set first. Each button runs its stored callback, if there is one, when
 * pressed.
 */
package com.cytaza.tuner

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

var currentDialog: DialogFragment? = null

class NotifyDialog : DialogFragment() {
    private var m_button1: String? = null
    private var m_button2: String? = null
    private var m_function1: (() -> Unit)? = null
    private var m_function2: (() -> Unit)? = null
    private var m_message: String? = null
    private var m_title: String? = null

    /**
     * The title, second button and its action are cleared so that only one positive button with
     * the given text appears.
     */
    fun notify(fragmentManager: FragmentManager, message: String, button: String = "Ok", action: (() -> Unit)? = null) {
        m_title = null
        m_button1 = button
        m_button2 = null
        m_message = message
        m_function1 = action
        m_function2 = null
        show(fragmentManager, "SIMPLE_NOTIFY")
    }

    fun yesNo(fragmentManager: FragmentManager, title: String?=null, message: String?=null,
              yes: String = "Yes", no: String = "No", actionYes: (() -> Unit)? = null, actionNo: (() -> Unit)? = null) {
        m_title = title
        m_button1 = yes
        m_button2 = no
        m_message = message
        m_function1 = actionYes
        m_function2 = actionNo
        show(fragmentManager, "SIMPLE_YES_NO")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        activity?.let {
            AlertDialog.Builder(it).apply {
                m_message?.let { m -> setMessage(m) }
                m_title?.let { t -> setTitle(t) }
                // A button whose text is null is left out, which is how notify ends up with a
                // single button.
                m_button1?.let { b -> setPositiveButton(b) { _: DialogInterface?, _: Int -> m_function1?.invoke() } }
                m_button2?.let { b -> setNegativeButton(b) { _: DialogInterface?, _: Int -> m_function2?.invoke() } }
            }.create()
        } ?: throw IllegalStateException("Activity cannot be null")
}
