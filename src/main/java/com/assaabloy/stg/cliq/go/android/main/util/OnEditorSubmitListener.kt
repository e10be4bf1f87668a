/*
 * Turns editor actions on a TextView into one onSubmit callback. An IME Done or Go action, or an
 * Enter key-down, calls onSubmit and returns true to consume the event. Anything else returns
 * false, so default handling goes on.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

abstract class OnEditorSubmitListener : TextView.OnEditorActionListener {
    protected abstract fun onSubmit(v: TextView)
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (isSubmitAction(actionId) || isEnterPressed(event)) {
            onSubmit(v)
            return true
        }
        return false
    }

    companion object {
        private fun isSubmitAction(actionId: Int): Boolean {
            return actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
        }

        private fun isEnterPressed(event: KeyEvent?): Boolean {
            // The ACTION_DOWN and repeatCount 0 checks keep the Enter key-up, or a held Enter,
            // from submitting again.
            return event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0
        }
    }
}
