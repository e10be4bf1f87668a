package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.functors.AndPredicate;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks if a key is assigned to a cylinder that has a task to be carried on a key.
 */
public class IsCarryingTask implements Predicate<KeyDto> {

    private final List<CylinderDto> cylinders;

    public IsCarryingTask(final List<CylinderDto> cylinders) {
        // Snapshot of the list taken at construction; a null list throws.
        this.cylinders = new ArrayList<CylinderDto>(cylinders);
    }

    @Override
    public boolean evaluate(final KeyDto key) {

        if (key == null) {
            return false;
        }

        // Both conditions must hold for the same cylinder: assigned to this key and having a task
        // on a key.
        return CollectionUtils.exists(cylinders, new AndPredicate(new IsAssignedToKey(key),
                new HasTaskOnKey()));
    }
}
