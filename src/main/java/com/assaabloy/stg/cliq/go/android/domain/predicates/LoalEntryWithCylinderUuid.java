/*
 * Matches non-null LOAL entries whose cylinder UUID equals the one given at construction.
 */
package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.LoalEntryDto;

import org.apache.commons.collections4.Predicate;

import java.io.Serializable;

public class LoalEntryWithCylinderUuid implements Predicate<LoalEntryDto>, Serializable {
    private static final long serialVersionUID = -8942344469580364900L;

    private final String cylinderUuid;

    public LoalEntryWithCylinderUuid(String cylinderUuid) {
        this.cylinderUuid = cylinderUuid;
    }

    @Override
    public boolean evaluate(LoalEntryDto loalEntryDto) {
        // The stored cylinderUuid must be non-null, since equals is called on it; a null entry
        // UUID simply gives false.
        return loalEntryDto != null && cylinderUuid.equals(loalEntryDto.getCylinderUuid());
    }
}
