/*
 * Matches a cylinder whose isInstalled reports true; a null cylinder counts as not installed.
 */
package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;

import org.apache.commons.collections4.Predicate;

public class IsInstalled implements Predicate<CylinderDto> {

    @Override
    public boolean evaluate(final CylinderDto cylinder) {
        return cylinder != null && cylinder.isInstalled();
    }
}
