package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.LoalEntryDto;

import org.apache.commons.collections4.Predicate;

/**
 * Returns {@code true} if the {@link LoalEntryDto#isCurrentState()} or
 * {@link LoalEntryDto#isRemovedState()} method returns {@code true}.
 */
public final class IsProgrammedLoalEntry implements Predicate<LoalEntryDto> {

    @Override
    public boolean evaluate(final LoalEntryDto loalEntry) {
        // Current and removed-state entries count; added-state ones do not. This mirrors
        // IsDesiredLoalEntry.
        return loalEntry != null && (loalEntry.isCurrentState() || loalEntry.isRemovedState());
    }
}
