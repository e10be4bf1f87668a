package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.domain.LoukEntryDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

/**
 * Checks if a cylinder has an added or current {@link com.assaabloy.stg.cliq.go.android.domain.LoukEntryDto}
 * for a certain keyUuid, and hence may be affected by unblocking that key.
 */
public class IsAffectedByUnblockingKey implements Predicate<CylinderDto> {

    /**
     * Built once from the key UUID and reused for each cylinder.
     */
    private final Predicate<LoukEntryDto> isAddedOrCurrentLoukEntryForKey;


    public IsAffectedByUnblockingKey(final String keyUuid) {
        this.isAddedOrCurrentLoukEntryForKey = new IsAddedOrCurrentLoukEntryForKey(keyUuid);
    }


    @Override
    public boolean evaluate(final CylinderDto cylinder) {

        if (cylinder == null) {
            return false;
        }

        // Only added or current unauthorized entries count. IsPossiblyBlockingKey accepts entries
        // in any state. A null unauthorized list gives false.
        return CollectionUtils.exists(cylinder.getUnauthorizedKeys(), isAddedOrCurrentLoukEntryForKey);
    }
}
