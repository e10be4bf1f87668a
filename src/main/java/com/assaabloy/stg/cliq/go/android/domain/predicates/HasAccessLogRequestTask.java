/*
 * Matches a cylinder when at least one of its tasks has the type READ_AUDIT_TRAIL; a null cylinder
 * does not match.
 */
package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

public class HasAccessLogRequestTask implements Predicate<CylinderDto> {

    @Override
    public boolean evaluate(final CylinderDto cylinder) {
        if (cylinder == null) {
            return false;
        }

        // A new task predicate is built on each call. exists returns false for a null or empty
        // task collection.
        return CollectionUtils.exists(cylinder.getTasks(),
                                	new IsAccessLogRequestTask());
    }
}
