/*
 * Matches non-null LOUK entries whose key UUID equals the one given at construction.
 */
package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.LoukEntryDto;

import org.apache.commons.collections4.Predicate;

public class LoukEntryWithKeyUuid implements Predicate<LoukEntryDto> {
    private final String keyUuid;

    public LoukEntryWithKeyUuid(String keyUuid) {
        this.keyUuid = keyUuid;
    }

    @Override
    public boolean evaluate(LoukEntryDto loukEntryDto) {
        // keyUuid must be non-null because equals is called on it.
        return loukEntryDto != null && keyUuid.equals(loukEntryDto.getKeyUuid());
    }
}
