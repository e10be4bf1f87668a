/*
 * Lets a developer switch the directory service between the default, staging and reference URLs,
 * and trigger a test crash. Radio clicks go to DeveloperOptionsViewModel, which updates the shared
 * DirectoryServiceUrlHolder and persists the choice. The model's LiveData then checks each radio
 * whose URL matches the current one. When the fragment pauses, it asks the view model whether the
 * URL changed since the model was created and, if so, either requests a logout or clears the SDK
 * cache.
 */
package com.assaabloy.stg.cliq.go.android.main.developer

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import client.backend.lookup.DirectoryServiceUrlHolder
import app.cache.CliqCache
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.clear
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.login.services.LoginService

private const val DIRECTORY_SERVICE_REF_URL = "https://reference.backend.example:443/"
private const val DIRECTORY_SERVICE_STAGING_URL = "https://staging.backend.example:443/"

class DeveloperOptionsFragment : Fragment(R.layout.fragment_developer_options) {

    companion object {
        const val TAG = "DeveloperOptionsFragmen"
    }

    private val logger = Logger(this, TAG)

    private val viewModel: DeveloperOptionsViewModel by viewModels()

    /**
     * The logout branch is tested first because its condition also makes needsResetSdkCache true.
     * In the reverse order, a changed URL with an initialized session would only clear the cache
     * and never reach the logout call.
     */
    override fun onPause() {
        when {
            viewModel.needsLogoutAndResetSdkCache -> {
                LoginService.requestLogout(requireContext(), true)
            }
            viewModel.needsResetSdkCache -> {
                CliqCache.getInstance().clear()
            }
            else -> {
                logger.verbose("No action necessary due to developer options configuration changes")
            }
        }
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RadioButton>(R.id.radioButton_fragmentDeveloperOptions_dsProd).setOnClickListener {
            // The production choice reads the holder's default URL at click time, while staging
            // and reference use the file's constants.
            viewModel.selectDirectoryServiceEnvironment(DirectoryServiceUrlHolder.getInstance().defaultUrl)
        }
        requireView().findViewById<RadioButton>(R.id.radioButton_fragmentDeveloperOptions_dsStaging).setOnClickListener {
            viewModel.selectDirectoryServiceEnvironment(DIRECTORY_SERVICE_STAGING_URL)
        }
        requireView().findViewById<RadioButton>(R.id.radioButton_fragmentDeveloperOptions_dsRef).setOnClickListener {
            viewModel.selectDirectoryServiceEnvironment(DIRECTORY_SERVICE_REF_URL)
        }
        // Deliberate crash for testing crash handling
        requireView().findViewById<AppCompatButton>(R.id.button_fragmentDeveloperOptions_crash).setOnClickListener {
            throw RuntimeException("Test Crash")
        }

        // Fires once with the holder set in the view model's init and again after each selection.
        // It is tied to viewLifecycleOwner, so it stops when the view is destroyed. Radios are set
        // independently, so a URL matching none of the three leaves all of them unchecked.
        viewModel.directoryServiceConfigLiveData.observe(viewLifecycleOwner) { config ->
            requireView().findViewById<RadioButton>(R.id.radioButton_fragmentDeveloperOptions_dsProd)
                .isChecked = config.isCurrentUrl(config.defaultUrl)
            requireView().findViewById<RadioButton>(R.id.radioButton_fragmentDeveloperOptions_dsStaging)
                .isChecked = config.isCurrentUrl(DIRECTORY_SERVICE_STAGING_URL)
            requireView().findViewById<RadioButton>(R.id.radioButton_fragmentDeveloperOptions_dsRef).isChecked = config.isCurrentUrl(DIRECTORY_SERVICE_REF_URL)
        }
    }
}
