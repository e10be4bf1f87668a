/*
 * Builds an alert that warns before a cylinder is put in stock. Confirm notifies the listener and
 * then dismisses, while cancel only dismisses. Each resume records a screen view.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.details

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker

class PutInStockDialogFragment : DialogFragment() {

    /**
     * This is null by default, in which case confirm only closes the dialog.
     */
    var listener: PutInStockDialogListener? = null

    private fun cancel() {
        dismiss()
    }

    private fun confirm() {
        // The listener is called before the dialog is dismissed.
        listener?.onPutInStockDialogPositiveClick()
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle).apply {
            setTitle(getString(R.string.action_cylinder_uninstall))
            // The icon comes from the theme's alertDialogIcon attribute.
            setIconAttribute(android.R.attr.alertDialogIcon)
            setMessage(R.string.hand_in_warning)

            setPositiveButton(R.string.action_confirm) { _, _ -> confirm() }
            setNegativeButton(R.string.action_cancel) { _, _ -> cancel() }
        }

        return builder.create()
    }

    override fun onResume() {
        super.onResume()
        BehaviourTracker.trackScreen("Cylinder Details :: Put In Stock")
    }


    interface PutInStockDialogListener {
        fun onPutInStockDialogPositiveClick()
    }

}
