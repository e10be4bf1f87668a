/*
 * Failure event for choosing an authentication method; the enrollment service always builds it
 * with UNKNOWN_ERROR.
 */
package com.assaabloy.stg.cliq.go.android.main.enrollment.messages;

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode;

public class AuthenticationMethodSelectionFailed extends FailedMessage {
    public AuthenticationMethodSelectionFailed(ErrorCode errorCode) {
        super(errorCode);
    }
}
