/*
 * Shows or hides the soft keyboard for an EditText through the InputMethodManager of the
 * application context.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import app.platform.AppContext

private fun getInputMethodService(): InputMethodManager {
    return AppContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}

fun EditText.hideSoftKeyboard() {
    val inputMethodService: InputMethodManager = getInputMethodService()
    // Hides whatever input method is attached to this view's window; flags 0 sets no extra hide
    // conditions.
    inputMethodService.hideSoftInputFromWindow(windowToken, 0)
}

fun EditText.showSoftKeyboard() {
    // The keyboard is requested only if the view actually takes focus.
    if (requestFocus()) {
        val inputMethodService: InputMethodManager = getInputMethodService()
        inputMethodService.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }
}
