/*
 * Provides a base dialog that shows a subclass's content view with a title, the alert icon and a
 * cancel button that dismisses it. Subclasses supply rootView, titleText and setUpContent, and
 * onCreateDialog wires them into an AlertDialog.
 */
package com.assaabloy.stg.cliq.go.android.main

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.assaabloy.stg.cliq.go.android.R

abstract class InformationDialogFragment : DialogFragment(), View.OnClickListener {
    protected abstract val rootView: View
    protected abstract val titleText: String

    protected abstract fun setUpContent(contentView: View)

    protected fun getNegativeButton(view: View): Button {
        return view.findViewById(R.id.button_buttonbarCancelButton)
    }

    /**
     * Every click this fragment listens for dismisses the dialog; onCreateDialog registers it only
     * on the cancel button.
     */
    override fun onClick(view: View) {
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // rootView is read once, so the same view instance gets its content, the cancel listener
        // and a place in the dialog.
        val rootView = rootView
        setUpContent(rootView)
        getNegativeButton(rootView).setOnClickListener(this)

        val dialogBuilder = AlertDialog.Builder(requireContext())
        dialogBuilder.setView(rootView)
        dialogBuilder.setTitle(titleText)
        dialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon)
        return dialogBuilder.create()
    }
}
