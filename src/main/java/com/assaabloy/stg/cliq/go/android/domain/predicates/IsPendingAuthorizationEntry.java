package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.AuthorizationEntry;

import org.apache.commons.collections4.Predicate;

/** Checks if an authorization entry is not in the current state. */
public class IsPendingAuthorizationEntry implements Predicate<AuthorizationEntry> {

    @Override
    public boolean evaluate(final AuthorizationEntry authorizationEntry) {
        // Any state other than current counts as pending; a null entry does not.
        return authorizationEntry != null && !authorizationEntry.isCurrentState();
    }
}
