/*
 * Hosts the access log request wizard and decides its steps. If the launch intent carries a
 * cylinder UUID, the cylinder is loaded into the shared view model up front and the cylinder
 * selection step is dropped. Otherwise the wizard starts with cylinder selection. Completing the
 * wizard closes the activity.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs.request

import androidx.activity.viewModels

import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardActivity
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

/**
 * The repository is a constructor parameter that defaults to CylinderRepository.
 */
class AccessLogRequestActivity(val cylinderRepository: Repository<CylinderDto> = CylinderRepository) : WizardActivity() {

    companion object {
        const val TAG = "AccessLogRequestActivit"
        const val ARG_CYLINDER_UUID = "$TAG.ARG_CYLINDER_UUID"
    }

    override val viewModel: AccessLogRequestViewModel by viewModels()

    override val wizardSteps: List<Class<out WizardStepFragment>>
        get() {
            // This runs inside a getter, so every read of wizardSteps reads the extra again and,
            // when it is present, fetches and reassigns the cylinder again.
            val cylinderUuid = intent.getStringExtra(ARG_CYLINDER_UUID)

            return if (cylinderUuid == null) {
                listOf(
                    AccessLogRequestSelectCylinderFragment::class.java,
                    AccessLogRequestVerifyFragment::class.java,
                    AccessLogRequestAssignKeyFragment::class.java,
                    AccessLogRequestSummaryFragment::class.java
                )
            } else {
                viewModel.cylinder = cylinderRepository.nullSafeGet(cylinderUuid)
                listOf(
                    AccessLogRequestVerifyFragment::class.java,
                    AccessLogRequestAssignKeyFragment::class.java,
                    AccessLogRequestSummaryFragment::class.java
                )
            }
        }

    override fun onResume() {
        super.onResume()

        hideToolbar()
    }

    override fun onWizardDone() {
        // Completing the last step simply closes the wizard; no result is set.
        finish()
    }
}
