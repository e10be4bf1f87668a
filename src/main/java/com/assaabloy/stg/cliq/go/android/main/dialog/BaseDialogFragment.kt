/*
 * Builds a non-cancelable AppCompat alert dialog whose content view, title, icon and buttons come
 * from hooks that subclasses override. During creation, the subclass first inflates its views and
 * fills them through refreshViews, and only then are the optional hooks read. A null label or icon
 * leaves that part out of the dialog. Either button dismisses the fragment first and then runs the
 * matching onClose or onConfirm callback.
 */
package com.assaabloy.stg.cliq.go.android.main.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.assaabloy.stg.cliq.go.android.R

abstract class BaseDialogFragment protected constructor() : DialogFragment() {
    init {
        // An empty arguments Bundle is set at construction, so subclasses can always put values
        // into arguments without a null check.
        arguments = Bundle()
    }

    protected abstract fun inflateAndInitializeViews(): View
    open val iconDrawable: Drawable?
        get() = null
    abstract fun refreshViews()
    abstract fun onClose()
    abstract fun onConfirm()
    open val title: String?
        get() = null
    open val closeLabel: String?
        get() = null
    open val confirmLabel: String?
        get() = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = inflateAndInitializeViews()
        // Views are filled right after inflation, so the dialog opens with current content instead
        // of an empty layout.
        refreshViews()

        val title = title
        val closeLabel = closeLabel
        val confirmLabel = confirmLabel
        val iconDrawable = iconDrawable
        val alertDialogBuilder = AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
        alertDialogBuilder.setView(view)

        if (title != null) {
            alertDialogBuilder.setTitle(title)
        }

        if (closeLabel != null) {
            // Dismissal uses the state-loss-tolerant variant, so a click that arrives after the
            // activity has saved its state does not throw, and onClose still runs afterwards.
            alertDialogBuilder.setNegativeButton(closeLabel) { dialog: DialogInterface, which: Int ->
                dismissAllowingStateLoss()
                onClose()
            }
        }

        if (confirmLabel != null) {
            alertDialogBuilder.setPositiveButton(confirmLabel) { dialog: DialogInterface, which: Int ->
                dismissAllowingStateLoss()
                onConfirm()
            }
        }
        if (iconDrawable != null) {
            alertDialogBuilder.setIcon(iconDrawable)
        }

        // Structure into final dialog
        
        val dialog = alertDialogBuilder.create()
        // Both flags are needed: the first blocks closing on outside taps, and isCancelable blocks
        // the back key, so only the buttons or code can close the dialog.
        dialog.setCanceledOnTouchOutside(false)
        isCancelable = false
        return dialog
    }
}
