/*
 * Shows a title and message in a Material bottom sheet. show() stores both strings in the
 * fragment's arguments under fixed keys, and onCreateDialog reads them back to fill the inflated
 * layout.
 */
package com.cytaza.tuner

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class HelpBottomSheet : BottomSheetDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext())
        val view = LayoutInflater.from(context).inflate(R.layout.setting_help_sheet, null, false)
        // requireArguments() throws if the sheet was built without show(); a missing string shows
        // as empty text.
        view.findViewById<TextView>(R.id.title).text = requireArguments().getString(ARG_TITLE).orEmpty()
        view.findViewById<TextView>(R.id.message).text = requireArguments().getString(ARG_MESSAGE).orEmpty()
        dialog.setContentView(view)
        return dialog
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"

        /**
         * Creates a fresh instance each call, so text passes only through the arguments bundle.
         */
        fun show(fragmentManager: FragmentManager, title: String, message: String) {
            HelpBottomSheet().apply { arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_MESSAGE, message)
            } }.show(fragmentManager, "SETTING_HELP")
        }
    }
}
