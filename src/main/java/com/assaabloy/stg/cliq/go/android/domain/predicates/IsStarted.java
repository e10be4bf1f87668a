/*
 * Matches a task whose isStarted reports true, with null tasks excluded. The predicate is
 * Serializable and has a fixed serialVersionUID.
 */
package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.TaskDto;

import org.apache.commons.collections4.Predicate;

import java.io.Serializable;

public class IsStarted implements Predicate<TaskDto>, Serializable {

    private static final long serialVersionUID = 276343660637966824L;


    @Override
    public boolean evaluate(final TaskDto task) {
        return task != null && task.isStarted();
    }
}
