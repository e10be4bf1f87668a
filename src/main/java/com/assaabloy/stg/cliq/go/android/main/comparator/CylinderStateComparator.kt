/*
 * Puts installed cylinders before uninstalled ones and does not rank uninstalled cylinders among
 * themselves.
 */
package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import java.io.Serializable
import java.util.Comparator

private const val LESS = -1
private const val GREATER = 1
private const val EQUAL = 0

/**
 * This comparator sorts the cylinder key states in ascending order
 *  - *INSTALLED*
 *  - *Everything else*
 */
class CylinderStateComparator : Comparator<CylinderDto>, Serializable {

    companion object {
        private const val serialVersionUID = 7262278853619416861L
    }

    override fun compare(lhs: CylinderDto, rhs: CylinderDto): Int {
        // Two uninstalled cylinders tie even if isSameState is false, so their order is left to
        // the next comparator in a chain.
        if (lhs.isSameState(rhs) || (!lhs.isInstalled && !rhs.isInstalled)) {
            return EQUAL
        } else if (lhs.isInstalled) {
            // An installed lhs against an uninstalled rhs sorts earlier.
            return LESS
        } else {
            return GREATER
        }
    }
}
