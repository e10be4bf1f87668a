/*
 * Hosts the three-step key-copy wizard (copy options, target keys, confirmation) and runs the copy
 * when it finishes. onCreate puts the source key UUID from the launch intent into the shared
 * wizard state and registers on the event bus. onWizardDone shows a progress dialog and starts a
 * service with the UUID, the three copy flags and the target UUID list from that state. The result
 * comes back as a CopyKeysSucceeded or CopyKeysFailed event on the main thread. Success shows a
 * dialog whose callback finishes the activity; failure shows an error dialog.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.copy

import android.app.Activity
import android.os.Bundle

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.errors.ErrorMessageCreator
import com.assaabloy.stg.cliq.go.android.main.keys.messages.CopyKeysFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.CopyKeysSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeyIntentServiceIntentFactory
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.showSuccessDialog
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardActivity
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class KeyCopyActivity : WizardActivity() {
    private val logger = Logger(this, TAG)

    /**
     * List order is step order; ConfirmCopyFragment is last because it reads flags the earlier
     * steps store. The getter builds a new list on each access.
     */
    override val wizardSteps get() =
            listOf<Class<out WizardStepFragment>>(
                    OptionsSelectionFragment::class.java,
                    KeySelectionFragment::class.java,
                    ConfirmCopyFragment::class.java
            )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sourceKeyUuid = intent.getStringExtra(ARG_KEY_UUID)
        // getStringExtra yields null when the extra is missing; ConfirmCopyFragment later reads
        // this value back from the wizard state.
        wizardStateHandler[ARG_KEY_UUID] = sourceKeyUuid
        // Paired with the unregister in onDestroy, so events are received for the whole life of
        // the activity.
        EventBusProvider.registerIfNotRegistered(this)
    }

    override fun onDestroy() {
        EventBusProvider.unregister(this)
        super.onDestroy()
    }

    override fun onWizardDone() {
        supportFragmentManager.showProgressDialog()
        // The flags are cast as nullable, so a flag never stored in wizard state is passed as
        // null, not false.
        startService(KeyIntentServiceIntentFactory.createActionKeyCopyIntent(
                wizardStateHandler[ARG_KEY_UUID] as String?,
                wizardStateHandler[ARG_COPY_AUTHORIZATION] as Boolean?,
                wizardStateHandler[ARG_COPY_VALIDITY] as Boolean?,
                wizardStateHandler[ARG_COPY_SCHEDULE] as Boolean?,
                wizardStateHandler.getList<String>(ARG_TARGET_KEY_UUIDS)
        ))
    }

    override fun onResume() {
        super.onResume()

        hideToolbar()
    }

    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CopyKeysSucceeded?) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        val message = getString(R.string.generic_saving_succeeded)
        // completeCopy runs only from the dialog callback, so the activity stays open until that
        // callback fires.
        supportFragmentManager.showSuccessDialog(message) {
            this.completeCopy()
        }
    }

    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CopyKeysFailed) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // Unlike success, no result is set and the activity is not finished.
        supportFragmentManager.showFailureDialog(
                ErrorMessageCreator().getEditErrorMessage(this, event.errorCode)
        )
    }

    private fun completeCopy() {
        setResult(Activity.RESULT_OK)
        // Starts a refresh before finishing.
        startService(KeyIntentServiceIntentFactory.createActionRefreshIntent(true))
        finish()
    }

    companion object {
        const val TAG = "KeyCopyActivity"
        /**
         * Prefixing with TAG keeps these keys from clashing with other entries in the shared
         * wizard state and intent extras.
         */
        const val ARG_KEY_UUID = "${TAG}.ARG_KEY_UUID"
        const val ARG_TARGET_KEY_UUIDS = "${TAG}.ARG_TARGET_KEY_UUIDS"
        const val ARG_COPY_AUTHORIZATION = "${TAG}.ARG_COPY_AUTHORIZATION"
        const val ARG_COPY_VALIDITY = "${TAG}.ARG_COPY_VALIDITY"
        const val ARG_COPY_SCHEDULE = "${TAG}.ARG_COPY_SCHEDULE"
    }
}
