/*
 * Sorts loal entries so that those whose state is not current come first, with removed ones ahead
 * of added ones. Ties fall back to cylinder name and then marking. Cylinders are looked up by uuid
 * in a map that writeObject and readObject serialize by hand as a hash map.
 */
package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.LoalEntryDto

import app.platform.CollectionUtils

import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

class LoalPendingFirstComparator(
        @Transient
        private var cylinders: Map<String, CylinderDto>
) : Comparator<LoalEntryDto>, Serializable {
    @Throws(IOException::class, ClassNotFoundException::class)
    private fun readObject(inputStream: ObjectInputStream) {
        inputStream.defaultReadObject()
        cylinders = inputStream.readObject() as Map<String, CylinderDto>
    }

    @Throws(IOException::class)
    private fun writeObject(stream: ObjectOutputStream) {
        stream.writeObject(CollectionUtils.asHashMap(cylinders))
    }

    override fun compare(lhs: LoalEntryDto, rhs: LoalEntryDto): Int {
        // These lookups may return null. The !! below runs only if the state checks leave the
        // order open, so a missing cylinder throws only then.
        val lhsCylinder = cylinders[lhs.cylinderUuid]
        val rhsCylinder = cylinders[rhs.cylinderUuid]

        // Entries not in current state are placed on top of the list, removed entries before added ones
        if (isInOrder(lhs, rhs)) {
            return -1
        } else if (isInOrder(rhs, lhs)) {
            return 1
        }

        // Fall back to alphabetical order
        val alphabeticalOrderComparator = String.CASE_INSENSITIVE_ORDER
        val alphabeticalCompare = alphabeticalOrderComparator.compare(lhsCylinder!!.name, rhsCylinder!!.name)

        // Fall back to comparing on marking if entries have equal names
        return if (alphabeticalCompare > 0) 1 else if (alphabeticalCompare < 0) -1 else
            alphabeticalOrderComparator.compare(lhsCylinder.marking, rhsCylinder.marking)
    }

    companion object {
        private const val serialVersionUID = -1970282099504312117L

        /**
         * True when lhs must come before rhs, for example when lhs is removed and rhs is added, or
         * when lhs is not current while rhs is. compare tests both directions, and when neither
         * holds the entries tie on state.
         */
        private fun isInOrder(lhs: LoalEntryDto, rhs: LoalEntryDto) =  (lhs.isRemovedState && rhs.isAddedState ) || (rhs.isCurrentState && !lhs.isCurrentState)
    }

}
