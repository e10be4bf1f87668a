/*
 * Immutable event carrying the ErrorCode of a failed cancel of a cylinder audit trail request.
 * Equals and hashCode both derive from that single code, so events are compared by value.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.messages;

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CylinderAuditTrailRequestCancelFailed {
    private final ErrorCode errorCode;

    /**
     * Any code is accepted, including null; EqualsBuilder treats two null codes as equal.
     */
    public CylinderAuditTrailRequestCancelFailed(ErrorCode errorCode) {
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
            CylinderAuditTrailRequestCancelFailed otherEvent = (CylinderAuditTrailRequestCancelFailed) o;
            result = new EqualsBuilder()
                    .append(errorCode, otherEvent.errorCode)
                    .isEquals();
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Seeds 17 and 37 give 629 plus the code's hash, or exactly 629 when the code is null.
        return new HashCodeBuilder(17, 37)
                .append(errorCode)
                .toHashCode();
    }
}
