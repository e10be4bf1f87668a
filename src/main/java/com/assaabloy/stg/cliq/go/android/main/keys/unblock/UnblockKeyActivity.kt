/*
 * Picks the steps of the key-unblock wizard from whether unblocking the chosen key affects any
 * cylinder. The key's UUID comes in as an intent extra and is put into the shared wizard state,
 * where later steps read it. When cylinders are affected, the user verifies and picks a key to
 * assign before the summary. Otherwise the wizard shows only the summary. The activity closes when
 * the wizard finishes.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.unblock

import android.os.Bundle
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.util.AffectedCylindersCalculator
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardActivity
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

class UnblockKeyActivity : WizardActivity() {
    private val logger: Logger = Logger(this, TAG)
    /**
     * This getter runs again on every access. It throws IllegalStateException when the intent has
     * no key UUID, so the activity cannot start without one.
     */
    override val wizardSteps: List<Class<out WizardStepFragment>> get() {
        val keyToUnblockUuid = intent.getStringExtra(ARG_KEY_TO_UNBLOCK)
            ?: throw IllegalStateException("No key was selected for unblock.")
        // Both branches write the UUID into the wizard state, so the steps can find the key to
        // unblock whichever list is returned.
        return if (isAnyAffectedCylinders(keyToUnblockUuid)) {
            wizardStateHandler[ARG_KEY_TO_UNBLOCK] = keyToUnblockUuid
            listOf(
                UnblockKeyVerifyFragment::class.java,
                UnblockKeySelectAssignKeyFragment::class.java,
                UnblockKeySummaryFragment::class.java
            )
        } else {
            // There are no affected cylinders, so no key has to be assigned and the flow is a
            // single summary step.
            wizardStateHandler[ARG_KEY_TO_UNBLOCK] = keyToUnblockUuid
            listOf(
                UnblockKeySummaryFragment::class.java
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState))
    }

    override fun onResume() {
        super.onResume()
        hideToolbar()
    }

    override fun onWizardDone() {
        finish()
    }

    companion object {
       const val TAG = "UnblockKeyActivity"
        const val ARG_KEY_TO_UNBLOCK = "UnblockKeyActivity.ARG_KEY_TO_UNBLOCK"
        const val ARG_KEY_TO_ASSIGN = "UnblockKeyActivity.ARG_KEY_TO_ASSIGN"

        /**
         * Passes the repository's key for this UUID to AffectedCylindersCalculator, which decides
         * if the three-step flow is needed.
         */
        private fun isAnyAffectedCylinders(keyToUnblockUuid: String): Boolean {
            return AffectedCylindersCalculator()
                .isAnyAffectedCylindersForUnblocking(KeyRepository.nullSafeGet(keyToUnblockUuid))
        }
    }
}
