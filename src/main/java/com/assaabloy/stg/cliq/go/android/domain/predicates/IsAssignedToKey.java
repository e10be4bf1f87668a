/*
 * Matches a cylinder assigned to the key given at construction, as decided by
 * CylinderDto.isAssignedToKey. A null cylinder never matches.
 */
package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;

import org.apache.commons.collections4.Predicate;

public class IsAssignedToKey implements Predicate<CylinderDto> {

    private final KeyDto key;

    public IsAssignedToKey(final KeyDto key) {
        this.key = key;
    }


    @Override
    public boolean evaluate(final CylinderDto cylinder) {

        if (cylinder == null) {
            return false;
        }

        // The stored key is passed on unchanged, including when it is null.
        return cylinder.isAssignedToKey(key);
    }
}
