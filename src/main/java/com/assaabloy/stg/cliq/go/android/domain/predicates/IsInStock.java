package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.HardwareEntity;

import org.apache.commons.collections4.Predicate;

/**
 * Returns {@code true} if the entity is in stock; See {@link HardwareEntity#isInStock()}.
 */
public class IsInStock implements Predicate<HardwareEntity> {

    @Override
    public boolean evaluate(final HardwareEntity entity) {
        // A null entity gives false, otherwise HardwareEntity#isInStock decides.
        return entity != null && entity.isInStock();
    }
}
