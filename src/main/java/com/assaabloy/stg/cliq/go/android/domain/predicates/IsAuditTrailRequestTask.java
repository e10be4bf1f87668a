package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.TaskDto;

import org.apache.commons.collections4.Predicate;

/**
 * Predicate to apply to determine whether Task is for audit trail request
 */
public class IsAuditTrailRequestTask implements Predicate<TaskDto> {

    @Override
    public boolean evaluate(final TaskDto task) {
        // The constant is on the left, so a null type gives false instead of throwing.
        return task != null && "READ_AUDIT_TRAIL".equals(task.getType());
    }
}
