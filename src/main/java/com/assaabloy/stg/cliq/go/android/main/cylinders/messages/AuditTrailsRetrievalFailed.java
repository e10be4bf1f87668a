/*
 * Immutable event carrying the ErrorCode of a failed audit trail retrieval. Equality and hashing
 * depend only on that code, so two events with the same code compare and hash alike.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.messages;

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AuditTrailsRetrievalFailed {
    private final ErrorCode errorCode;

    public AuditTrailsRetrievalFailed(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            AuditTrailsRetrievalFailed otherEvent = (AuditTrailsRetrievalFailed) o;
            result = new EqualsBuilder()
                    .append(errorCode, otherEvent.errorCode)
                    .isEquals();
        }

        return result;
    }

    @Override
    public int hashCode() {
        // With one field the hash is 17 * 37 plus the code's hash; a null code adds nothing and
        // gives 629.
        return new HashCodeBuilder(17, 37)
                .append(errorCode)
                .toHashCode();
    }
}
