/*
 * Gives wizard steps access to the hosting activity's shared state and navigation handlers.
 */
package com.assaabloy.stg.cliq.go.android.main.wizard

interface WizardHandler {
    val wizardStateHandler: WizardStateHandler

    val wizardStepsHandler: WizardStepsHandler
}
