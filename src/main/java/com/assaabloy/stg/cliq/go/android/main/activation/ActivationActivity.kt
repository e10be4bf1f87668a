/*
 * Hosts the activation wizard. It supplies the ordered step fragments, a unidirectional navigation
 * mode and one ActivationViewModel that the step fragments share through activityViewModels. It
 * closes itself once the wizard reports completion.
 */
package com.assaabloy.stg.cliq.go.android.main.activation

import android.Manifest
import androidx.activity.viewModels
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardActivity
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardNavigationType
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment
import com.assaabloy.stg.cliq.go.android.permission.camera.PermissionManager

class ActivationActivity : WizardActivity() {
    companion object {
        const val TAG = "ActivationActivity"

        /**
         * These are keys for extras carrying the MKS id, account id and authentication method
         * choices, and they are visible only within this module.
         */
        internal const val ARGS_MKS_ID = "ARGS_MKS_ID"
        internal const val ARGS_ACCOUNT_ID = "ARGS_ACCOUNT_ID"
        internal const val ARGS_AUTHENTICATION_METHOD = "ARGS_AUTHENTICATION_METHOD"
        internal const val ARGS_AVAILABLE_AUTHENTICATION_METHODS = "ARGS_AVAILABLE_AUTHENTICATION_METHODS"
    }

    override val viewModel: ActivationViewModel by viewModels()

    /**
     * The wizard shows the steps in this list order, so moving an entry changes where that step
     * appears in the flow.
     */
    override val wizardSteps = listOf(LicenseFragment::class.java,
                                      ActivationCodeFragment::class.java,
                                      AuthenticationMethodSelectionFragment::class.java,
                                      AuthenticationFragment::class.java,
                                      PasswordSelectionFragment::class.java,
                                      SuccessFragment::class.java)

    override val wizardNavigationType = WizardNavigationType.UNIDIRECTIONAL

    /**
     * It is built with the activity itself at construction time, so it already exists before any
     * step asks for camera access.
     */
    val cameraPermissionManager = PermissionManager(this, Manifest.permission.CAMERA)

    override fun onWizardDone() {
        // Exit when the wizard is completed
        finish()
    }

    override fun onResume() {
        super.onResume()
        // The toolbar is hidden on every resume, not only at creation, so it stays hidden when the
        // user returns to the activity.
        hideToolbar()
    }
}
