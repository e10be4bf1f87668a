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
private const val EULA_FILE = "legal/CLIQ_Go_EULA_Android_20210112.html"

/**
 * Show the license agreement in a WebView, and display it as a modal alert dialog.
 */
class LicenseAgreementDialogFragment : DialogFragment() {
    companion object {
        // This string has a maximum length of 23 characters.
        const val TAG = "LicenseAgreementDialogF"
    }

    public override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val webView = WebView(requireContext()).apply {
            // The framework skips views without an id when it saves view state, so a fixed id is
            // given.
            id = android.R.id.tabcontent
            loadUrl(ASSET_DIRECTORY + EULA_FILE)
        }

        return AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
            .setView(webView)
            .setTitle(R.string.generic_license_agreement)
            .setIcon(R.drawable.ic_info)
            .setNeutralButton(R.string.action_close, null)
            .create()
    }
}
