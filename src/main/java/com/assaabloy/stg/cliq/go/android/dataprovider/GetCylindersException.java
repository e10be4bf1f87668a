/*
 * Checked error for a failed cylinder fetch, carrying an ErrorCode and the throwable's message.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

class GetCylindersException extends DataProviderException {

    GetCylindersException(ErrorCode errorCode, Throwable throwable) {
        super(errorCode, throwable.getMessage());
    }

}
