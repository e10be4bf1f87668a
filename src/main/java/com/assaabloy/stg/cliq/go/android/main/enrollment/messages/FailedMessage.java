/*
 * Base for enrollment failure events: it holds a non-null error code, and its package-private
 * constructor limits subclasses to this package.
 */
package com.assaabloy.stg.cliq.go.android.main.enrollment.messages;

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode;

import org.apache.commons.lang3.Validate;

public abstract class FailedMessage {
    private final ErrorCode errorCode;

    FailedMessage(ErrorCode errorCode) {
        Validate.notNull(errorCode);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
