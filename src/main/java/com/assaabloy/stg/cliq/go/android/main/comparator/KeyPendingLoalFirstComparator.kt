/*
 * Orders keys by their authorization entry for one cylinder. IterableUtils.find picks the first
 * entry in each key's authorizations that matches the cylinder's uuid. Keys with no such entry
 * sort after keys with one, and when both have an entry LoalPendingFirstComparator decides.
 */
package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.LoalEntryDto
import com.assaabloy.stg.cliq.go.android.domain.predicates.LoalEntryWithCylinderUuid
import org.apache.commons.collections4.IterableUtils
import java.io.Serializable
import java.util.Collections
import java.util.Comparator

class KeyPendingLoalFirstComparator(cylinder: CylinderDto) : Comparator<KeyDto>, Serializable {

    companion object {
        private const val serialVersionUID = 7638858454548395831L
    }

    /**
     * Both helpers are built once from the cylinder and reused by every compare; the map holds
     * only this cylinder, keyed by its uuid.
     */
    private val loalEntryWithCylinderUuid = LoalEntryWithCylinderUuid(cylinder.uuid)
    private val loalComparator = LoalPendingFirstComparator(Collections.singletonMap(cylinder.uuid, cylinder))

    override fun compare(lhs: KeyDto, rhs: KeyDto): Int {
        val leftKeyAuth: LoalEntryDto? = IterableUtils.find(lhs.authorizations, loalEntryWithCylinderUuid)
        val rightKeyAuth: LoalEntryDto? = IterableUtils.find(rhs.authorizations, loalEntryWithCylinderUuid)
        return if (leftKeyAuth == null && rightKeyAuth == null) {
            0
        } else if (leftKeyAuth == null) {
            1
        } else if (rightKeyAuth == null) {
            -1
        } else {
            loalComparator.compare(leftKeyAuth, rightKeyAuth)
        }
    }
}
