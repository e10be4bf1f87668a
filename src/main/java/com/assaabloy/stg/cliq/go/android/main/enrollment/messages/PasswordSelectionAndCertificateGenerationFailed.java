/*
 * Failure event for the password and certificate step, carrying either a backend-derived or an
 * unknown error code.
 */
package com.assaabloy.stg.cliq.go.android.main.enrollment.messages;

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode;

public class PasswordSelectionAndCertificateGenerationFailed extends FailedMessage {
    public PasswordSelectionAndCertificateGenerationFailed(ErrorCode errorCode) {
        super(errorCode);
    }
}
