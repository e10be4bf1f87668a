package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.LoukEntryDto;

import org.apache.commons.collections4.Predicate;

/** Checks if a LOUK entry for the key is in the added or current state. */
public class IsAddedOrCurrentLoukEntryForKey implements Predicate<LoukEntryDto> {

    private final String keyUuid;

    public IsAddedOrCurrentLoukEntryForKey(final String keyUuid) {
        this.keyUuid = keyUuid;
    }

    @Override
    public boolean evaluate(final LoukEntryDto loukEntry) {
        // The UUID must match exactly and the entry must be added or current; any other state is
        // excluded. A null keyUuid throws for a non-null entry.
        return loukEntry != null
                && keyUuid.equals(loukEntry.getKeyUuid())
                && (loukEntry.isAddedState() || loukEntry.isCurrentState());
    }
}
