/*
 * Handles the hand-in dialog's callbacks on behalf of a host fragment. For either confirm choice,
 * it shows a progress dialog on the host and starts a service. The service intent is built from
 * the key found by the UUID in the host's arguments. Cancel only logs.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.details

import androidx.fragment.app.Fragment

import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeyIntentServiceIntentFactory
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog

class KeyHandInDialogListener(private val parentFragment: Fragment) :
        KeyHandInDialogFragment.HandInDialogListener {

    companion object {
        const val TAG = "KeyHandInDialogListener"
    }

    private val logger = Logger(this, TAG)
    private val keyRepository: Repository<KeyDto> = KeyRepository

    /**
     * Looks the key up again on every call; nothing is cached.
     */
    private fun getKeyDto(): KeyDto? = keyRepository.get(getKeyUuid())

    /**
     * requireArguments throws if the host fragment has no arguments; a missing UUID yields null.
     */
    private fun getKeyUuid(): String? = parentFragment.requireArguments().getString(KeyDetailsActivity.ARG_UUID)

    private fun saveKeepSettings() {
        // The !! throws a NullPointerException when no key matches the UUID, after the progress
        // dialog is already showing.
        parentFragment.requireContext().startService(KeyIntentServiceIntentFactory.createActionHandInKeepSettingsIntent(getKeyDto()!!))
    }

    private fun saveResetSettings() {
        parentFragment.requireContext().startService(KeyIntentServiceIntentFactory.createActionHandInResetSettingsIntent(getKeyDto()!!))
    }

    override fun onCancel() {
        logger.debug("onCancel()")
    }

    override fun onSaveKeepSettings() {
        logger.debug("onSaveKeepSettings()")
        // The progress dialog is shown before the service starts; closing it is left to other
        // code.
        parentFragment.showProgressDialog()
        saveKeepSettings()
    }

    override fun onSaveResetSettings() {
        logger.debug("onSaveResetSettings()")
        parentFragment.showProgressDialog()
        saveResetSettings()
    }
}
