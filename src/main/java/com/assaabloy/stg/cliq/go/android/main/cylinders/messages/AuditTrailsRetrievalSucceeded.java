/*
 * Event holding the entries of a successful audit trail retrieval; Validate rejects a null list
 * and the constructor keeps a private copy of it.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.messages;

import com.assaabloy.stg.cliq.go.android.domain.AuditTrailEntryDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class AuditTrailsRetrievalSucceeded {
    private final List<AuditTrailEntryDto> auditTrails;

    public AuditTrailsRetrievalSucceeded(List<AuditTrailEntryDto> auditTrails) {
        Validate.notNull(auditTrails);

        this.auditTrails = new ArrayList<>(auditTrails);
    }

    /**
     * Callers get a read-only view, but the entry objects themselves are shared, not copied.
     */
    public List<AuditTrailEntryDto> getAuditTrails() {
        return Collections.unmodifiableList(auditTrails);
    }
}
