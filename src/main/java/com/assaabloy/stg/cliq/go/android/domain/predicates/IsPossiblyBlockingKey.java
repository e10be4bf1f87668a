package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.domain.LoukEntryDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

/**
 * Checks if a cylinder has, or may have, a locally unauthorized {@link com.assaabloy.stg.cliq.go.android.domain.LoukEntryDto}
 * for the key in question.
 */
public class IsPossiblyBlockingKey implements Predicate<CylinderDto> {

    private final Predicate<LoukEntryDto> hasKeyUuid;


    public IsPossiblyBlockingKey(final KeyDto key) {
        // Captures the key's UUID once. A null key throws here, not during evaluation.
        this.hasKeyUuid = new LoukEntryWithKeyUuid(key.getUuid());
    }

    @Override
    public boolean evaluate(final CylinderDto cylinder) {

        if (cylinder == null) {
            return false;
        }

        // Matches entries in any state, unlike IsAffectedByUnblockingKey, so a cylinder may count
        // as blocking even when its entry is not added or current.
        return CollectionUtils.exists(cylinder.getUnauthorizedKeys(), hasKeyUuid);
    }
}
