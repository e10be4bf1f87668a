/*
 * Checked error for a failed logout, carrying an ErrorCode and the throwable's message.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

class LogoutException extends DataProviderException {

    LogoutException(ErrorCode errorCode, Throwable throwable) {
        super(errorCode, throwable.getMessage());
    }

}
