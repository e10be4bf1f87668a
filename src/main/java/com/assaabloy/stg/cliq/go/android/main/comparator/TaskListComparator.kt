/*
 * Orders task list adapter items so that unassigned items come before all others. Unassigned items
 * sort among themselves by cylinder, and assigned items sort among themselves by key. The three
 * nested comparators run in a ComparatorChain, which returns the first non-zero result. Each of
 * the later two returns zero for pairs it does not handle, so the chain moves on. Within each
 * group, items not in stock come first, then names and finally markings are compared
 * case-insensitively.
 */
package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.main.tasklist.TaskRecyclerViewAdapter
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem

import org.apache.commons.collections4.comparators.ComparatorChain

import java.io.IOException
import java.io.ObjectInputStream
import java.io.Serializable

class TaskListComparator: Comparator<AdapterItem>, Serializable {
    /**
     * Delegates to comparatorChain. Kotlin initializes that property during construction, before
     * any compare call.
     */
    override fun compare(lhs: AdapterItem, rhs: AdapterItem): Int = comparatorChain.compare(lhs, rhs)

    private val comparatorChain = ComparatorChain<AdapterItem>(listOf(
            UnassignedFirstComparator(),
            UnassignedComparator(),
            AssignedComparator()
    ))

    /**
     * Returns -1 when only lhs is unassigned and 1 when only rhs is. It returns 0 when both or
     * neither are, leaving such pairs to the next comparators.
     */
    private class UnassignedFirstComparator : Comparator<AdapterItem>, Serializable {
        override fun compare(lhs: AdapterItem, rhs: AdapterItem): Int {
            val item1 = lhs is TaskRecyclerViewAdapter.UnassignedTaskListItem
            return if (item1 && rhs !is TaskRecyclerViewAdapter.UnassignedTaskListItem) -1 else if (!item1 && rhs is TaskRecyclerViewAdapter.UnassignedTaskListItem) 1 else 0
        }

        companion object {
            private const val serialVersionUID = 993347058616117113L
        }
    }

    private class UnassignedComparator : Comparator<AdapterItem>, Serializable {
        override fun compare(lhs: AdapterItem, rhs: AdapterItem): Int {
            var preAssigned = 0
            // Pairs that are not both unassigned return 0, because UnassignedFirstComparator has
            // already ordered mixed pairs.
            if (lhs is TaskRecyclerViewAdapter.UnassignedTaskListItem && rhs is TaskRecyclerViewAdapter.UnassignedTaskListItem) {
                val lhsCylinder = lhs.cylinder
                val rhsCylinder = rhs.cylinder
                val i1 = compareCylinderState(lhsCylinder, rhsCylinder)
                if (i1 == 0) {
                    val cyinderComparator = java.lang.String.CASE_INSENSITIVE_ORDER
                    preAssigned = cyinderComparator.compare(lhsCylinder.name, rhsCylinder.name)
                    if (preAssigned == 0) {
                        preAssigned = cyinderComparator.compare(lhsCylinder.marking, rhsCylinder.marking)
                    }
                } else {
                    preAssigned = i1
                }
            }
            return preAssigned
        }

        companion object {
            private const val serialVersionUID = 5389272184593869897L

            /**
             * Cylinders not in stock sort first. lhs out of stock and rhs in stock gives -1, the
             * reverse gives 1, and equal stock states give 0.
             */
            private fun compareCylinderState(lhs: CylinderDto, rhs: CylinderDto): Int = if (!lhs.isInStock && rhs.isInStock) -1 else if (!rhs.isInStock && lhs.isInStock) 1 else 0
        }
    }

    private class AssignedComparator : Comparator<AdapterItem>, Serializable {
        @Transient
        private var repository: Repository<KeyDto> = KeyRepository

        @Throws(IOException::class, ClassNotFoundException::class)
        private fun readObject(aInputStream: ObjectInputStream) {
            aInputStream.defaultReadObject()
        }

        override fun compare(lhs: AdapterItem, rhs: AdapterItem): Int {
            var assigned = 0
            if (lhs is TaskRecyclerViewAdapter.AssignedTaskListItem && rhs is TaskRecyclerViewAdapter.AssignedTaskListItem) {
                val lhsKeyDto = lhs.keyDto
                val rhsKeyDto = rhs.keyDto
                // Keys not in stock come before keys in stock. Only equal stock states fall
                // through to the name comparison and then the marking comparison.
                val i1 = compareKeyState(lhsKeyDto, rhsKeyDto)
                if (i1 == 0) {
                    val keyComparator = java.lang.String.CASE_INSENSITIVE_ORDER

                    assigned = keyComparator.compare(lhsKeyDto.name, rhsKeyDto.name)
                    if (assigned == 0) {
                        assigned = keyComparator.compare(lhsKeyDto.marking, rhsKeyDto.marking)
                    }
                } else {
                    assigned = i1
                }
            }
            return assigned
        }

        companion object {
            private const val serialVersionUID = 4022741383634878567L
            private fun compareKeyState(lhs: KeyDto, rhs: KeyDto): Int = if (!lhs.isInStock && rhs.isInStock) -1 else if (!rhs.isInStock && lhs.isInStock) 1 else 0
        }
    }


    companion object {
        private const val serialVersionUID = -7049259477906473196L
    }
}
