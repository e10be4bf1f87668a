/*
 * Accepts a non-null task only when it is started or pending unassigned.
 */
package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.TaskDto;

import org.apache.commons.collections4.Predicate;

class IsTaskOnKey implements Predicate<TaskDto> {
    @Override
    public boolean evaluate(TaskDto object) {
        return object != null && (object.isStarted() || object.isPendingUnassigned());
    }
}
