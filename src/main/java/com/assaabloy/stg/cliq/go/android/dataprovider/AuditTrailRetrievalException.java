/*
 * Turns an audit trail fetch failure into a data-provider error; it keeps the cause's message but
 * not the cause itself.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

class AuditTrailRetrievalException extends DataProviderException {

    AuditTrailRetrievalException(ErrorCode errorCode, Throwable throwable) {
        super(errorCode, throwable.getMessage());
    }
}
