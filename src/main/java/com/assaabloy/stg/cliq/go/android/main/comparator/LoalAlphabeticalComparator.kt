/*
 * Sorts loal entries by the name of each entry's cylinder, then by that cylinder's marking, both
 * case-insensitively. The cylinder map is serialized by hand: writeObject stores a hash map copy
 * and readObject reads it back.
 */
package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.LoalEntryDto

import app.platform.CollectionUtils

import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

class LoalAlphabeticalComparator(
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
        // Every entry's cylinderUuid must be a key in cylinders, otherwise the !! throws a
        // NullPointerException.
        val lhsCylinder = cylinders[lhs.cylinderUuid]!!
        val rhsCylinder = cylinders[rhs.cylinderUuid]!!

        val alphabeticalOrderComparator = String.CASE_INSENSITIVE_ORDER
        // A non-zero name result is reduced to 1 or -1. Only a zero result, such as "Door" against
        // "door", goes on to the marking comparison, whose value is returned as is.
        val alphabeticalCompare = alphabeticalOrderComparator.compare(lhsCylinder.name, rhsCylinder.name)

        // Fall back to comparing on marking if entries have equal names
        return if (alphabeticalCompare > 0) 1 else if (alphabeticalCompare < 0) -1 else
            alphabeticalOrderComparator.compare(lhsCylinder.marking, rhsCylinder.marking)

    }

    companion object {
        private val serialVersionUID = 4249727395161913917L
    }
}
