/*
 * Carries the successful activation response; a plain class, compared by identity rather than
 * value.
 */
package com.assaabloy.stg.cliq.go.android.main.activation.messages

import com.assaabloy.stg.cliq.go.android.domain.enrollment.ActivationResponseDto

class ActivationSucceeded(val response: ActivationResponseDto)
