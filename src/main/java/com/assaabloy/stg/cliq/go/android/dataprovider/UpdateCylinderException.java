/*
 * Carries an error code plus the cause's message, not the cause.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

class UpdateCylinderException extends DataProviderException {

    UpdateCylinderException(ErrorCode code, Throwable cause) {
        super(code, cause.getMessage());
    }
}
