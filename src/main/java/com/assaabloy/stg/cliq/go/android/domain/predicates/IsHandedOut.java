/*
 * Matches a key whose isHandedOut reports true; null keys never match.
 */
package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.KeyDto;

import org.apache.commons.collections4.Predicate;

public class IsHandedOut implements Predicate<KeyDto> {

    @Override
    public boolean evaluate(final KeyDto key) {
        return key != null && key.isHandedOut();
    }
}
