/*
 * Checked error for a failed version-compatibility check, carrying an ErrorCode and the
 * throwable's message.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

class CheckVersionCompatibilityException extends DataProviderException {

    CheckVersionCompatibilityException(ErrorCode errorCode, Throwable throwable) {
        super(errorCode, throwable.getMessage());
    }

}
