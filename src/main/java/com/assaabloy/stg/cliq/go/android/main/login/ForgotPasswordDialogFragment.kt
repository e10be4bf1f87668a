package com.assaabloy.stg.cliq.go.android.main.login

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.assaabloy.stg.cliq.go.android.R

internal open class ForgotPasswordDialogFragment : DialogFragment() {

    /**
     * Plain field, not kept in arguments: after the framework recreates this fragment it is null
     * until setListener runs again (LoginFragment runs it when its view is created).
     */
    private var listener: DialogListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
            .setMessage(R.string.login_forgot_password_body)
            .setTitle(R.string.login_forgot_password_header)
            .setIcon(R.drawable.ic_info)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_activate) { _, _ ->
                listener?.onPositiveClick()
            }
        return builder.create()
    }

    fun setListener(listener: DialogListener) {
        this.listener = listener
    }

    interface DialogListener {
        fun onPositiveClick()
    }

    companion object {

        const val TAG = "ForgotPasswordDialogFra"
    }

}
