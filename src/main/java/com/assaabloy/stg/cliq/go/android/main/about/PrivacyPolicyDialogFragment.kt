package com.assaabloy.stg.cliq.go.android.main.about

import android.app.Dialog
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.assaabloy.stg.cliq.go.android.R

/**
 * This URL prefix maps to the app's assets folder, and the file path is relative to it.
 */
private const val ASSET_DIRECTORY = "file:///android_asset/"
private const val PRIVACY_POLICY_FILE = "legal/CLIQ_Go_Privacy_Policy_20180605.html"

/**
 * Show the privacy policy in a WebView, and display it as a modal alert dialog.
 */
class PrivacyPolicyDialogFragment : DialogFragment() {
    companion object {
        // This string has a maximum length of 23 characters.
        const val TAG = "PrivacyPolicyDialogFrag"
    }

    public override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val webView = WebView(requireContext()).apply {
            // The framework skips views without an id when it saves view state, so a fixed id is
            // given.
            id = android.R.id.tabcontent
            loadUrl(ASSET_DIRECTORY + PRIVACY_POLICY_FILE)
        }

        return AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
            .setView(webView)
            .setTitle(R.string.generic_privacy_policy)
            .setIcon(R.drawable.ic_info)
            .setNeutralButton(R.string.action_close, null)
            .create()
    }
}
