/*
 * A base class for one wizard step. It gets its WizardHandler on attach, from replaceFragment, or
 * from tests, and uses it to read shared state and ask the steps handler to move. On pause it lets
 * the subclass write its data into the state handler through onSaveWizardState. Once its view is
 * created it asks the steps handler to refresh the header and buttons. Subclasses override the
 * checks, which by default disallow manual skip, allow going back, report ready for next and never
 * auto-skip.
 */
package com.assaabloy.stg.cliq.go.android.main.wizard

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel

import com.assaabloy.stg.cliq.go.android.domain.log.Logger

abstract class WizardStepFragment protected constructor(tag: String, layoutId: Int) : Fragment(layoutId) {

    /**
     * Passing 0 gives Fragment no layout, so a subclass using this constructor must create its own
     * view.
     */
    protected constructor(tag: String) : this(tag, 0)

    /**
     *
     * Set the wizard handler, for testing purposes only.
     *
     */
    object CallFromTestsOnly {
        @JvmStatic
        fun setWizardHandler(wizardStepFragment: WizardStepFragment, wizardHandler: WizardHandler) {
            wizardStepFragment.wizardHandler = wizardHandler
        }
    }

    @JvmField
    protected val logger: Logger = Logger(this, tag)

    val wizardStateHandler: WizardStateHandler?
        get() {
            return wizardHandler?.wizardStateHandler
        }

    val wizardStepsHandler: WizardStepsHandler?
        get() {
            return wizardHandler?.wizardStepsHandler
        }

    open fun isManualSkipStepAllowed(): Boolean {
        return false
    }

    open fun isPreviousStepAllowed(): Boolean {
        return true
    }

    open fun isStepReadyForNext(): Boolean {
        return true
    }

    override
    fun onAttach(context: Context) {
        logger.debug(String.format("onAttach(context=[%s])", context))
        super.onAttach(context)

        // This throws ClassCastException if the host does not implement WizardHandler.
        this.wizardHandler = context as WizardHandler
    }

    override
    fun onPause() {
        // Runs on every pause, so the shared state holds this step's data before the Bundle is
        // saved or another step replaces this one.
        saveWizardState()
        super.onPause()
    }

    protected open fun onSaveWizardState(wizardStateHandler: WizardStateHandler) {

    }

    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The refresh only happens once a handler is present; without one the header and buttons
        // stay as they were.
        wizardHandler?.wizardStepsHandler?.refreshHeaderAndButtons()
    }

    open fun saveWizardState() {
        wizardHandler?.wizardStateHandler?.let { onSaveWizardState(it) }
    }

    open fun shouldAutoSkipStep(viewModel: ViewModel?): Boolean {
        return false
    }

    /**
     * Does nothing while no handler is set.
     */
    open fun wantsToGoToNextStep() {
        wizardHandler?.wizardStepsHandler?.goToNextStep()
    }

    open fun wantsToGoToPreviousStep() {
        wizardHandler?.wizardStepsHandler?.goToPreviousStep()
    }

    abstract val stepTitleResourceId: Int

    var wizardHandler: WizardHandler? = null
}
