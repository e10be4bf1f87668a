/*
 * Event posted after a successful activation; it carries the server's activation response as
 * given, without a null check.
 */
package com.assaabloy.stg.cliq.go.android.main.enrollment.messages;

import com.assaabloy.stg.cliq.go.android.domain.enrollment.ActivationResponseDto;

public class ActivationSucceeded {
    private final ActivationResponseDto response;

    public ActivationSucceeded(ActivationResponseDto response) {
        this.response = response;
    }

    public ActivationResponseDto getResponse() {
        return response;
    }
}
