/*
 * Ranks cylinders that isAtRisk reports as at risk ahead of the rest, leaving ties to later
 * comparators.
 */
package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.main.util.isAtRisk
import app.platform.Clock
import java.util.Comparator

private const val LESS = -1
private const val GREATER = 1
private const val EQUAL = 0

class CylinderAtRiskComparator : Comparator<CylinderDto> {
    override fun compare(lhs: CylinderDto, rhs: CylinderDto): Int {
        // One clock reading serves both sides so they are judged at the same instant.
        val currentTime = Clock.currentMillis()
        val lhsAtRisk = lhs.isAtRisk(currentTime)
        val rhsAtRisk = rhs.isAtRisk(currentTime)
        if (lhsAtRisk == rhsAtRisk) {
            return EQUAL
        } else {
            return if (lhsAtRisk) LESS else GREATER
        }
    }
}
