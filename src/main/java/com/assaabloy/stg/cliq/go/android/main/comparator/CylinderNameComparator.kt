package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import java.io.Serializable
import java.util.Comparator

/**
 * This comparator is really a string-comparator comparing cylinderNames.
 * If the cylinders are not installed an empty name is assumed for the comparison.
 */
class CylinderNameComparator : Comparator<CylinderDto>, Serializable {

    companion object {
        private const val serialVersionUID = -7295711938152328028L
    }

    private val stringComparator = StringComparator()

    override fun compare(lhs: CylinderDto, rhs: CylinderDto): Int {
        // An uninstalled cylinder compares as an empty name, so its stored name never affects its
        // position.
        val lhsName = if (lhs.isInstalled) {
            lhs.name
        } else {
            ""
        }
        val rhsName = if (rhs.isInstalled) {
            rhs.name
        } else {
            ""
        }
        return stringComparator.compare(lhsName, rhsName)
    }
}
