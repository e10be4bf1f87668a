package com.assaabloy.stg.cliq.go.android.main.about

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.assaabloy.stg.cliq.go.android.BuildConfig
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.log.FileLogger
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.developer.DeveloperOptionsActivity
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import java.util.Locale

/**
 * Suffix that getCalculatedVersionName adds to the version name in debug builds only.
 */
private const val SNAPSHOT = "-SNAPSHOT"

/**
 * Main "About" screen content.
 */
class AboutFragment : Fragment(R.layout.fragment_about) {
    companion object {
        // This string has a maximum length of 23 characters.
        const val TAG = "AboutFragment"
    }

    /**
     * Built on the first tap and then kept, so later taps show this same DialogFragment instance.
     */
    private val licenseAgreementDialog by lazy { LicenseAgreementDialogFragment() }
    private val privacyPolicyDialog by lazy { PrivacyPolicyDialogFragment() }

    /**
     * For version name 1.4 and code 57, a debug build gives "1.4-SNAPSHOT (57)" and any other
     * build type gives "1.4 (57)". Locale.ROOT keeps the code in ASCII digits whatever the device
     * locale.
     */
    private fun getCalculatedVersionName(): String {
        return if (BuildConfig.BUILD_TYPE == "debug") {
            String.format(Locale.ROOT, "%s%s (%d)", BuildConfig.VERSION_NAME, SNAPSHOT, BuildConfig.VERSION_CODE)
        } else {
            String.format(Locale.ROOT, "%s (%d)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        }
    }

    private fun sendDiagnosticsLog() {
        BehaviourTracker.trackAction("About :: Send debug log")

        // requireActivity throws if the fragment is no longer attached when the tap arrives.
        FileLogger.getInstance().mailLogFile(requireActivity())
    }

    private fun setUpClickListeners() {
        requireView().findViewById<TextView>(R.id.textView_fragmentAbout_label).setOnClickListener(DeveloperOptionsLinkOnClickListener())
        requireView().findViewById<Button>(R.id.button_fragmentAbout_licenseAgreement).setOnClickListener { v: View? -> showLicenseAgreement() }
        requireView().findViewById<Button>(R.id.button_fragmentAbout_privacyPolicy).setOnClickListener { showPrivacyPolicy() }
        requireView().findViewById<Button>(R.id.button_fragmentAbout_thirdPartyLicenses).setOnClickListener { showThirdPartyLicenses() }
        requireView().findViewById<Button>(R.id.button_fragmentAbout_sendDiagnostic).setOnClickListener { sendDiagnosticsLog() }
    }

    private fun setUpTextViews() {
        requireView().findViewById<AppCompatTextView>(R.id.textView_fragmentAbout_appVersionLabel).apply {
            text = String.format(
                "%s: %s",
                getString(R.string.generic_version),
                getCalculatedVersionName()
            )
        }

        requireView().findViewById<TextView>(R.id.textView_fragmentAbout_copyrightTextview).apply {
            text = getString(R.string.generic_all_rights_reserved_year, 2020.toString())
        }
    }

    private fun showLicenseAgreement() {
        BehaviourTracker.trackScreen("EULA")
        licenseAgreementDialog.show(parentFragmentManager, LicenseAgreementDialogFragment.TAG)
    }

    private fun showPrivacyPolicy() {
        BehaviourTracker.trackScreen("Privacy Policy")
        privacyPolicyDialog.show(parentFragmentManager, PrivacyPolicyDialogFragment.TAG)
    }

    private fun showThirdPartyLicenses() {
        BehaviourTracker.trackScreen("Third-Party Acknowledgments")
        // The title is set on the activity class before the launch, so the licenses list opens
        // with the localized heading.
        OssLicensesMenuActivity.setActivityTitle(getString(R.string.generic_third_party_licenses))
        startActivity(Intent(context, OssLicensesMenuActivity::class.java))
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from the licenses list or developer options records
        // the screen again.
        BehaviourTracker.trackScreen("About")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpTextViews()
        setUpClickListeners()
    }

    /**
     * The About fragment has a hidden link to the developer options.
     *
     * Tapping the label several times opens the developer options screen.
     */
    private inner class DeveloperOptionsLinkOnClickListener : View.OnClickListener {
        private val numRequiredClicks = 3
        private var clickCount = 0
        override fun onClick(v: View) {
            // Taps one and two do nothing. Because the count is never lowered, the third tap and
            // each one after it launch developer options.
            clickCount++
            if (clickCount >= numRequiredClicks) {
                startActivity(Intent(requireContext(), DeveloperOptionsActivity::class.java))
            }
        }
    }
}
