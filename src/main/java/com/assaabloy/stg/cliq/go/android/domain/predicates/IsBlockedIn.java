/*
 * Takes a snapshot of one cylinder's unauthorized-key entries at construction. It then matches
 * keys whose UUID appears in that snapshot, using LoukEntryWithKeyUuid.
 */
package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.domain.LoukEntryDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import java.util.ArrayList;
import java.util.List;

/** Checks whether a key is in a cylinder's list of unauthorized keys. */
public class IsBlockedIn implements Predicate<KeyDto> {

    private final List<LoukEntryDto> unauthorizedKeys;


    public IsBlockedIn(final CylinderDto cylinder) {
        // Because the list is copied, later changes to the cylinder's list are not seen. A null
        // cylinder or a null list throws here.
        this.unauthorizedKeys = new ArrayList<LoukEntryDto>(cylinder.getUnauthorizedKeys());
    }


    @Override
    public boolean evaluate(final KeyDto key) {
        // A new UUID predicate is built for each key. Null keys return false before getUuid is
        // called.
        return key != null
                && CollectionUtils.exists(unauthorizedKeys, new LoukEntryWithKeyUuid(key.getUuid()));
    }
}
