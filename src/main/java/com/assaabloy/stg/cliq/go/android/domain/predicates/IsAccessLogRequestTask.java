package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.TaskDto;

import org.apache.commons.collections4.Predicate;

/**
 * Tests whether this is a task requesting the access log.
 */
public class IsAccessLogRequestTask implements Predicate<TaskDto> {

    @Override
    public boolean evaluate(final TaskDto task) {
        // The constant comes first so a null type gives false. Match is exact and case-sensitive.
        return task != null
            && "READ_AUDIT_TRAIL".equals(task.getType());
    }
}
