/*
 * The navigation modes a wizard can declare; WizardActivity defaults to BIDIRECTIONAL.
 */
package com.assaabloy.stg.cliq.go.android.main.wizard

enum class WizardNavigationType {
    BIDIRECTIONAL,
    UNIDIRECTIONAL
}
