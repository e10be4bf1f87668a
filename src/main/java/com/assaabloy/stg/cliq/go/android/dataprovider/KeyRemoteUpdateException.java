/*
 * Turns a key remote update failure into a data-provider error; it keeps only the cause's message.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

class KeyRemoteUpdateException extends DataProviderException {

    KeyRemoteUpdateException(ErrorCode errorCode, Throwable throwable) {
        super(errorCode, throwable.getMessage());
    }
}
