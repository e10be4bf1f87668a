/*
 * Orders keys by name, with blank names last.
 */
package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import java.io.Serializable
import java.util.Comparator

class KeyNameComparator : Comparator<KeyDto>, Serializable {

    companion object {
        private const val serialVersionUID = -1002682040550178089L
    }

    private val stringComparator = StringComparator()

    override fun compare(lhs: KeyDto, rhs: KeyDto): Int {
        val l = lhs.name
        val r = rhs.name
        // isBlank also counts whitespace-only names. Two blank names tie, and a blank name sorts
        // after any other, e.g. "" against "Front door" gives 1.
        if (l.isBlank() && r.isBlank()) {
            return 0
        } else if (l.isBlank()) {
            return 1
        } else if (r.isBlank()) {
            return -1
        } else {
            return stringComparator.compare(l, r)
        }

    }


}
