/*
 * Reacts to the key name dialog for the key whose uuid is in the parent fragment's ARG_UUID
 * argument. Cancelling is only logged. Saving starts a key service with either a rename intent or
 * a hand-out intent carrying the new name, then shows a progress dialog.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.details

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeyIntentServiceIntentFactory
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog

class KeyNameChangeListener(
  private val parentFragment: Fragment
) : KeyEditNameDialogFragment.NameChangeListener {

    companion object {
        const val TAG = "KeyNameChangeListener"
    }

    private val logger = Logger(this, TAG)
    private val keyRepository: Repository<KeyDto> = KeyRepository
    /**
     * Both getters are evaluated on every access, so each use re-reads the arguments and the
     * repository and sees the key's current state. requireArguments throws if the fragment has no
     * arguments.
     */
    private val keyDto: KeyDto get() = keyRepository.nullSafeGet(keyUuid)
    private val keyUuid get() = parentFragment.requireArguments().getString(KeyDetailsActivity.ARG_UUID)

    override fun onCancel() {
        logger.debug("onCancel()")
    }

    override fun onSaveName(name: String) {
        logger.debug("onSaveName(name=[hidden])")
        // A key that is not yet handed out is handed out under the new name rather than only
        // renamed.
        if (keyDto.isHandedOut) {
            sendNameUpdate(name)
        } else {
            sendHandoutUpdate(name)
        }

        // Shown in both branches, after the service has been started.
        parentFragment.showProgressDialog()
    }

    private fun sendHandoutUpdate(name: String) {
        // requireContext throws if the fragment is not attached, so this must run while the
        // fragment is attached.
        val context: Context = parentFragment.requireContext()
        val intent: Intent =
            KeyIntentServiceIntentFactory.createActionHandOutIntent(keyDto.uuid, name)

        context.startService(intent)
    }

    private fun sendNameUpdate(name: String) {
        val context: Context = parentFragment.requireContext()
        val intent: Intent =
            KeyIntentServiceIntentFactory.createActionEditKeyNameIntent(keyDto.uuid, name)

        context.startService(intent)
    }
}
