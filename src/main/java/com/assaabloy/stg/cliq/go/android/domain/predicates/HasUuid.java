package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.HardwareEntity;

import org.apache.commons.collections4.Predicate;

/**
 * Evaluates to {@code true} if UUID of the current entity is equals the one with which the
 * predicate instance was constructed.
 */
public class HasUuid implements Predicate<HardwareEntity> {

    private final String uuid;

    public HasUuid(final String uuid) {
        this.uuid = uuid;
    }


    @Override
    public boolean evaluate(final HardwareEntity entity) {
        // Exact, case-sensitive match. A null entity UUID gives false, but a null predicate UUID
        // throws on any non-null entity.
        return entity != null && uuid.equals(entity.getUuid());
    }
}
