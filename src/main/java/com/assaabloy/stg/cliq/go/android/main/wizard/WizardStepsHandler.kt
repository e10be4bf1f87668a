/*
 * Drives a WizardActivity through an ordered list of step fragment classes, keeping the current
 * index and the single live step fragment. create must run first: it restores or reads the
 * navigation type and steps and shows or reuses the step at the index. Button and back presses are
 * only passed to the current fragment, which then calls goToNextStep or goToPreviousStep; these
 * save its state, move the index and swap in a fresh instance. refreshHeaderAndButtons pushes the
 * step number and button modes to the activity.
 */
package com.assaabloy.stg.cliq.go.android.main.wizard

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.platform.CollectionUtils
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardActivity.FragmentAnimationDirection
import java.util.Locale

/**
 * Logic that deals with current wizard steps.
 */
open class WizardStepsHandler(
    private val wizardActivity: WizardActivity,
) {

    private var wizardNavigationType: WizardNavigationType? = null

    /**
     * Zero-based; currentStep exposes it one-based, so index 0 of 3 steps is shown as step 1 of 3.
     */
    private var currentStepIndex = 0

    private var wizardSteps: List<Class<out WizardStepFragment>?>? = null

    /**
     * Most public methods dereference this with !!, so they must run only after create has set it.
     */
    private var currentFragment: WizardStepFragment? = null

    fun create(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            wizardNavigationType = savedInstanceState.getSerializable(ARG_NAVIGATION_TYPE) as WizardNavigationType?
            currentStepIndex = savedInstanceState.getInt(ARG_CURRENT_STEP_INDEX)
            wizardSteps = savedInstanceState.getSerializable(ARG_STEPS) as List<Class<out WizardStepFragment>?>?
        }

        // Navigation type or wizard steps were not restored. Read them again from the host activity.
        if (wizardNavigationType == null || wizardSteps == null) {
            wizardNavigationType = wizardActivity.wizardNavigationType
            // The index is reset together with the lists, so a saved index is never applied to a
            // step list read afresh from the activity.
            currentStepIndex = 0
            wizardSteps = wizardActivity.wizardSteps
        }

        // After a restore the system has already re-added the current step: it is reused, and a new
        // instance is built only when there is none.
        currentFragment = wizardActivity.supportFragmentManager
            .findFragmentByTag(wizardSteps!![currentStepIndex]!!.canonicalName) as WizardStepFragment?
        if (currentFragment == null) {
            // The lookup above uses the same canonical class name that displayCurrentStep passes
            // as the fragment tag; a first display runs without animation.
            displayCurrentStep(FragmentAnimationDirection.NONE)
        }
    }

    val currentStep: Int
        get() = currentStepIndex + 1

    val totalSteps: Int
        get() = wizardSteps!!.size

    open fun goToNextStep() {
        // State is saved on the step being left before the index moves, even on the last step just
        // before onWizardDone.
        currentFragment!!.saveWizardState()
        if (hasNext()) {
            currentStepIndex++
            displayCurrentStep(FragmentAnimationDirection.LEFT)

            // The fresh fragment decides from the shared view model whether it is skipped; the
            // recursion advances until a step is kept or the last step is passed, which ends the
            // wizard.
            if (currentFragment!!.shouldAutoSkipStep(wizardActivity.viewModel)) {
                goToNextStep()
            }
        } else {
            wizardActivity.onWizardDone()
        }
    }

    fun goToPreviousStep() {
        currentFragment!!.saveWizardState()
        // In a one-way wizard, and on the first step of a two-way one, going back cancels the
        // whole wizard.
        if (wizardNavigationType === WizardNavigationType.BIDIRECTIONAL && hasPrevious()) {
            currentStepIndex--
            displayCurrentStep(FragmentAnimationDirection.RIGHT)

            // If every earlier step is skipped, the recursion reaches index 0 and then cancels the
            // wizard.
            if (currentFragment!!.shouldAutoSkipStep(wizardActivity.viewModel)) {
                goToPreviousStep()
            }
        } else {
            wizardActivity.onWizardCancelled()
        }
    }

    open fun onBackPressed() {
        currentFragment!!.wantsToGoToPreviousStep()
    }

    fun onNextButtonClick() {
        // Next stays disabled until refreshNextButton runs again, while the fragment handles the
        // request.
        wizardActivity.setNextButtonEnabled(false)
        currentFragment!!.wantsToGoToNextStep()
    }

    fun onPreviousButtonClick() {
        currentFragment!!.wantsToGoToPreviousStep()
    }

    fun refreshHeaderAndButtons() {
        refreshHeader()
        refreshPreviousButton()
        refreshNextButton()
    }

    /**
     * With steps left: ready gives an enabled Next, not ready but skippable gives an enabled Skip,
     * otherwise Next is shown disabled. On the last step Done is shown, enabled only when ready.
     */
    open fun refreshNextButton() {
        // A fragment not yet added counts as not ready.
        val stepReadyForNext = currentFragment!!.isAdded && currentFragment!!.isStepReadyForNext()

        if (hasNext()) {
            if (stepReadyForNext) {
                wizardActivity.setNextButtonNext()
            } else {
                if (currentFragment!!.isManualSkipStepAllowed()) {
                    wizardActivity.setNextButtonSkip()
                } else {
                    wizardActivity.setNextButtonNext()
                    wizardActivity.setNextButtonEnabled(false)
                    return
                }
            }

            wizardActivity.setNextButtonEnabled(true)
        } else {
            wizardActivity.setNextButtonDone()
            wizardActivity.setNextButtonEnabled(stepReadyForNext)
        }
    }

    fun saveInstanceState(outState: Bundle) {
        outState.putSerializable(ARG_NAVIGATION_TYPE, wizardNavigationType)
        outState.putInt(ARG_CURRENT_STEP_INDEX, currentStepIndex)
        outState.putSerializable(ARG_STEPS, CollectionUtils.asArrayList(wizardSteps))
    }

    private fun displayCurrentStep(fragmentAnimationDirection: FragmentAnimationDirection) {
        val wizardStepClass = wizardSteps!![currentStepIndex]

        // A new instance is built each time through the no-argument constructor; failures are
        // rethrown with the one-based step number.
        val newCurrentFragment: WizardStepFragment = try {
            wizardStepClass!!.newInstance()
        } catch (e: InstantiationException) {
            throw WizardStepInstantiationException(currentStep, wizardStepClass, e)
        } catch (e: IllegalAccessException) {
            throw WizardStepInstantiationException(currentStep, wizardStepClass, e)
        }

        currentFragment = newCurrentFragment

        wizardActivity.replaceFragment(newCurrentFragment, wizardStepClass.canonicalName, fragmentAnimationDirection)
    }

    private fun hasNext(): Boolean {
        // With 3 steps, indices 0 and 1 give true and index 2 gives false, so the next move ends
        // the wizard.
        return currentStepIndex < wizardSteps!!.size - 1
    }

    private fun hasPrevious(): Boolean {
        // Wizard procedure can go back if its current step is after the first one.
        return currentStepIndex > 0
    }

    private fun refreshHeader() {
        wizardActivity.refreshWizardHeader(currentFragment!!.stepTitleResourceId, currentStep, totalSteps)
    }

    private fun refreshPreviousButton() {
        if (wizardNavigationType === WizardNavigationType.BIDIRECTIONAL && hasPrevious()) {
            wizardActivity.setPreviousButtonPrevious()
        } else {
            wizardActivity.setPreviousButtonCancel()
        }

        // The fragment alone decides whether this button is enabled, whatever its label.
        wizardActivity.setPreviousButtonEnabled(currentFragment!!.isPreviousStepAllowed())
    }

    class WizardStepInstantiationException(
        stepNo: Int,
        stepClass: Class<out WizardStepFragment>?,
        cause: Throwable?,
    ) : RuntimeException(createMessage(stepNo, stepClass), cause) {
        companion object {
            private const val serialVersionUID = 512605874571502991L

            private fun createMessage(stepNo: Int, stepClass: Class<out WizardStepFragment>?): String {
                return String.format(
                    Locale.getDefault(),
                    "Could not instantiate step #%d of class %s with default constructor.",
                    stepNo,
                    stepClass!!.canonicalName
                )
            }
        }
    }

    object CallFromTestsOnly {
        @JvmStatic
        fun setCurrentFragment(wizardStepsHandler: WizardStepsHandler, wizardStepFragment: WizardStepFragment?) {
            wizardStepsHandler.currentFragment = wizardStepFragment
        }
    }

    companion object {
        const val TAG = "WizardStepsHandler"
        /**
         * Keys carry the class name so they stay apart from other entries in the same saved state.
         */
        private const val ARG_NAVIGATION_TYPE = "WizardStepsHandler.ARG_NAVIGATION_TYPE"
        private const val ARG_CURRENT_STEP_INDEX = "WizardStepsHandler.ARG_CURRENT_STEP_INDEX"
        private const val ARG_STEPS = "WizardStepsHandler.ARG_STEPS"
    }
}
