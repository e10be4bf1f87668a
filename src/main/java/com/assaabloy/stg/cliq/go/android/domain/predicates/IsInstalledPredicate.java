/*
 * Filters cylinders by their own installed flag, accepting each one whose isInstalled returns
 * true; null is not screened.
 */
package com.assaabloy.stg.cliq.go.android.domain.predicates;

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;

import org.apache.commons.collections4.Predicate;

public class IsInstalledPredicate implements Predicate<CylinderDto> {
	@Override
	public boolean evaluate(final CylinderDto cylinder) {
		return cylinder.isInstalled();
	}
}
