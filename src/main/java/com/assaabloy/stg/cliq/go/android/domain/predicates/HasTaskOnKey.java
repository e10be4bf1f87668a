/*
 * Matches a non-null cylinder that has at least one task satisfying IsTaskOnKey. A single
 * IsTaskOnKey instance is built once and reused for every evaluation.
 */
package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.domain.TaskDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

/**
 * Tests a single cylinder for tasks to be carried on a key.
 */
public class HasTaskOnKey implements Predicate<CylinderDto> {

    private final Predicate<TaskDto> isTaskOnKey;

    public HasTaskOnKey() {
        isTaskOnKey = new IsTaskOnKey();
    }

    @Override
    public boolean evaluate(final CylinderDto cylinder) {
        // The null check short-circuits before getTasks is called, and an empty task list yields
        // false.
        return cylinder != null && CollectionUtils.exists(cylinder.getTasks(), isTaskOnKey);
    }
}
