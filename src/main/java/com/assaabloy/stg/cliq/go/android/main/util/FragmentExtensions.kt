/*
 * Provides Fragment and FragmentManager helpers for resource lookups, alert dialogs, search
 * toggling on the host activity, and success or failure messages. The messages all go through one
 * ProgressDialogFragment, which is found by its tag in the fragment manager. If that dialog
 * exists, it is reused. Otherwise it is shown synchronously and then looked up again, so the
 * lookup cannot miss it. The Fragment variants delegate to parentFragmentManager.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import android.content.DialogInterface
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IntegerRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import com.assaabloy.stg.cliq.go.android.errors.ErrorMessageCreator
import com.assaabloy.stg.cliq.go.android.main.BaseActivity
import com.assaabloy.stg.cliq.go.android.main.ProgressDialogFragment
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardActivity
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

/**
 * requireContext throws if the fragment is not attached to a context.
 */
fun Fragment.getColor(@ColorRes resId: Int): Int = ContextCompat.getColor(requireContext(), resId)

fun Fragment.getInteger(@IntegerRes resId: Int): Int = resources.getInteger(resId)

fun Fragment.getQuantityString(@PluralsRes resId: Int, quantity: Int, vararg args: Any): String =
    resources.getQuantityString(resId, quantity, *args)

/**
 * Throws a NullPointerException if ContextCompat returns no drawable for the id.
 */
fun Fragment.requireDrawable(@DrawableRes resId: Int): Drawable = ContextCompat.getDrawable(requireContext(), resId)!!

fun Fragment.showGenericDialog(@StringRes title:Int,
                               @StringRes body:Int,
                               @StringRes positiveButtonText:Int,
                               positiveButtonAction: (dialog: DialogInterface, id: Int) -> Unit,
                               @StringRes negativeButtonText:Int,
                               negativeButtonAction: (dialog: DialogInterface, id: Int) -> Unit) {
    // The title is resolved with getString, and the body is passed as a resource id. Each button
    // lambda forwards the dialog and the button id to the caller's action unchanged.
    val builder = AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
    builder
        .setTitle(getString(title))
        .setIconAttribute(android.R.attr.alertDialogIcon)
        .setMessage(body)
        .setPositiveButton(positiveButtonText) { dialog, id -> positiveButtonAction(dialog, id) }
        .setNegativeButton(negativeButtonText) { dialog, id -> negativeButtonAction(dialog, id) }
    builder.create().show()
}

fun Fragment.getProgressDialog(): ProgressDialogFragment? = parentFragmentManager.getProgressDialog()

/**
 * This tag must stay equal to the one used in showProgressDialog, or the lookups return null.
 */
fun FragmentManager.getProgressDialog(): ProgressDialogFragment? = findFragmentByTag("ProgressDialogFragment") as ProgressDialogFragment?

fun Fragment.showProgressDialog() = parentFragmentManager.showProgressDialog()

fun FragmentManager.showProgressDialog() {
    // showNow commits the transaction immediately. Because of that, a findFragmentByTag call right
    // after it finds the dialog, which the non-null assertions in the success and failure helpers
    // rely on.
    ProgressDialogFragment().showNow(this, "ProgressDialogFragment")
}

fun Fragment.showSuccessDialog(@StringRes stringRes: Int, onSuccess: (() -> Unit)? = null) = showSuccessDialog(this.getString(stringRes), onSuccess)

fun Fragment.showSuccessDialog(stringRes: String, onSuccess: (() -> Unit)? = null) = parentFragmentManager.showSuccessDialog(stringRes, onSuccess)

fun FragmentManager.showSuccessDialog(stringRes: String, onSuccess: (() -> Unit)? = null) {
    // Reusing an existing dialog keeps a second ProgressDialogFragment from stacking on top of the
    // first.
    val dialog = getProgressDialog()
    if (dialog != null) {
        dialog.showSaved(stringRes, onSuccess)
    } else {
        showProgressDialog()
        getProgressDialog()!!.showSaved(stringRes, onSuccess)
    }
}

fun WizardStepFragment.disableSearch() {
    val activity = requireActivity()
    // Throws UnsupportedOperationException if the host activity is not a WizardActivity.
    if(activity is WizardActivity) {
        activity.disableSearch()
    } else {
        throw UnsupportedOperationException("Activity must be a subclass of WizardActivity")
    }
}

fun Fragment.enableSearch(callback: Observer<String>) {
    val activity = requireActivity()
    // Throws UnsupportedOperationException if the host activity is not a BaseActivity.
    if(activity is BaseActivity) {
        activity.enableSearch(callback)
    } else {
        throw UnsupportedOperationException("Activity must be a subclass of BaseActivity")
    }
}

fun Fragment.showFailureDialog(errorCode: ErrorCode, editError: Boolean = false) {
    // The editError flag chooses the edit-specific message for the error code over the general
    // one. This overload never finishes the activity.
    var message = if (editError) {
        ErrorMessageCreator().getEditErrorMessage(requireContext(), errorCode)
    } else {
        ErrorMessageCreator().getErrorMessage(requireContext(), errorCode)
    }
    showFailureDialog(message, false)
}

fun Fragment.showFailureDialog(message: String, errorCode: String, finishActivity: Boolean = false) {
    // Appends the code in parentheses, so "Could not save" with the code "42" shows "Could not
    // save (42)".
    showFailureDialog("$message ($errorCode)", finishActivity)
}

fun Fragment.showFailureDialog(text: String, finishActivity: Boolean = false) {
    // Goes through parentFragmentManager via getProgressDialog and showProgressDialog, using the
    // same reuse-or-create steps as the FragmentManager overload below.
    val dialog = getProgressDialog()
    if (dialog != null) {
        dialog.showFailure(text, finishActivity)
    } else {
        showProgressDialog()
        getProgressDialog()!!.showFailure(text, finishActivity)
    }
}

fun FragmentManager.showFailureDialog(text: String, finishActivity: Boolean = false) {
    val dialog = getProgressDialog()
    if (dialog != null) {
        dialog.showFailure(text, finishActivity)
    } else {
        showProgressDialog()
        getProgressDialog()!!.showFailure(text, finishActivity)
    }
}
