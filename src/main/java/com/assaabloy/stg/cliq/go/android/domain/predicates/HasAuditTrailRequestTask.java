package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

/**
 * Predicate to see whether a given Cylinder has TaskDto for audit trail request in it.
 */
public class HasAuditTrailRequestTask implements Predicate<CylinderDto> {


    @Override
    public boolean evaluate(final CylinderDto cylinder) {
        // Matches when at least one task is an audit trail request. A null cylinder gives false.
        return cylinder != null && IterableUtils.matchesAny(cylinder.getTasks(), new IsAuditTrailRequestTask());
    }
}
