/*
 * Reports failed password selection and certificate generation with its activation error, compared
 * by value.
 */
package com.assaabloy.stg.cliq.go.android.main.activation.messages

import com.assaabloy.stg.cliq.go.android.main.activation.CliqGoActivationError

data class PasswordSelectionAndCertificateGenerationFailed(
        val activationError: CliqGoActivationError)
