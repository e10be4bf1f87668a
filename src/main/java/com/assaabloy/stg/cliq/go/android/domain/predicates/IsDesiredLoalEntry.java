package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.LoalEntryDto;

import org.apache.commons.collections4.Predicate;

/** Checks if a LOAL entry is currently authorized or desired to be authorized. */
public class IsDesiredLoalEntry implements Predicate<LoalEntryDto> {

    @Override
    public boolean evaluate(final LoalEntryDto loalEntry) {
        // Added or current entries count. Current is also accepted by IsProgrammedLoalEntry; added
        // is not.
        return loalEntry != null && (loalEntry.isAddedState() || loalEntry.isCurrentState());
    }
}
