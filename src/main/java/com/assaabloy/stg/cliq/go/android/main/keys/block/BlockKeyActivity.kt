/*
 * Runs the key-blocking wizard and picks its steps from two facts held by the shared
 * BlockKeyViewModel: whether a key to block is already known, and whether any cylinders are
 * affected. A key UUID passed in the launching intent is stored before the step list is built. The
 * wizard closes the activity when done.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.block

import androidx.activity.viewModels
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardActivity
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

class BlockKeyActivity : WizardActivity() {

    companion object {
        const val TAG = "BlockKeyActivity"
        const val ARG_KEY_TO_BLOCK = "BlockKeyActivity.ARG_KEY_TO_BLOCK"
    }

    override val viewModel: BlockKeyViewModel by viewModels()

    override val wizardSteps: List<Class<out WizardStepFragment>>
        get() {
            // Storing the extra before hasKeyToBlock is read means a key supplied by the caller
            // skips the key-selection step.
            intent.getStringExtra(ARG_KEY_TO_BLOCK)?.let {
                viewModel.setKeyToBlockUuid(it)
            }

            return if (!viewModel.hasKeyToBlock) {
                listOf(
                    BlockKeySelectBlockedKeyFragment::class.java,
                    BlockKeyVerifyFragment::class.java,
                    BlockKeySelectUpdaterKeyFragment::class.java,
                    BlockKeySummaryFragment::class.java
                )
            } else {
                if (viewModel.isAnyAffectedCylinders()) {
                    listOf(
                        BlockKeyVerifyFragment::class.java,
                        BlockKeySelectUpdaterKeyFragment::class.java,
                        BlockKeySummaryFragment::class.java
                    )
                } else {
                    // When isAnyAffectedCylinders() is false, the verify and updater-key steps are
                    // dropped and only the summary remains.
                    listOf(BlockKeySummaryFragment::class.java)
                }
            }
        }

    override fun onResume() {
        super.onResume()
        hideToolbar()
    }

    override fun onWizardDone() {
        finish()
    }

}
