/*
 * Finds the cylinders that blocking or unblocking a key would affect, and answers count, existence
 * and pending-task questions about them. For blocking, the cylinder UUIDs are taken from the key's
 * own authorization entries that pass IsProgrammedLoalEntry, and only cylinders from the
 * repository with one of those UUIDs are kept. For unblocking, the repository's cylinders are
 * filtered directly with IsAffectedByUnblockingKey on the key's UUID. The list methods return lazy
 * filtered views over the list fetched at call time, so the filter runs again on each iteration.
 * The task checks require an unblocked key for blocking and a blocked key for unblocking.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.predicates.HasTaskOnKey
import com.assaabloy.stg.cliq.go.android.domain.predicates.IsAffectedByUnblockingKey
import com.assaabloy.stg.cliq.go.android.domain.predicates.IsProgrammedLoalEntry
import org.apache.commons.lang3.Validate
import org.apache.commons.collections4.IterableUtils

open class AffectedCylindersCalculator {

    /**
     * CylinderRepository is a singleton object, so every calculator instance reads the same
     * cylinder data.
     */
    private val cylinderRepository: Repository<CylinderDto> = CylinderRepository

    open fun getAffectedCylindersForBlocking(keyToBlock: KeyDto): Iterable<CylinderDto> {
        val localAuthorizations = IterableUtils.filteredIterable(keyToBlock.authorizations, IsProgrammedLoalEntry())
        // A set collapses duplicate entries for one cylinder into a single UUID and gives fast
        // membership checks; entries with a null cylinderUuid add nothing.
        val cylinderUuids = HashSet<String>()
        IterableUtils.forEach(localAuthorizations) { loalEntryDto ->
            loalEntryDto.cylinderUuid?.let { cylinderUuids.add(it) }
        }
        // Example: entries for cylinders A, A and B, with a repository holding A and C, yield only
        // A; a UUID that no repository cylinder carries adds nothing.
        val affectedCylinders = IterableUtils.filteredIterable(cylinderRepository.list()) { cylinder -> cylinderUuids.contains(cylinder.uuid) }
        return affectedCylinders
    }

    open fun getAffectedCylindersForUnblocking(keyToUnblock: KeyDto): Iterable<CylinderDto> {
        val affectedCylinders = IterableUtils.filteredIterable(cylinderRepository.list(), IsAffectedByUnblockingKey(keyToUnblock.uuid))
        return affectedCylinders
    }

    open fun getNumberOfAffectedCylindersForBlocking(keyToBlock: KeyDto): Int {
        // Counts the cylinders returned by the list version.
        val numberOfAffectedCylinders = IterableUtils.size(getAffectedCylindersForBlocking(keyToBlock))
        return numberOfAffectedCylinders.toInt()
    }

    open fun getNumberOfAffectedCylindersForUnblocking(keyToUnblock: KeyDto): Int {
        // countMatches returns a long, which is narrowed to Int here.
        val numberOfAffectedCylinders = IterableUtils.countMatches(cylinderRepository.list(), IsAffectedByUnblockingKey(keyToUnblock.uuid))
        return numberOfAffectedCylinders.toInt()
    }

    fun hasAnyAffectedCylinderLockedForProgrammingForBlocking(keyToBlock: KeyDto): Boolean {
        // Validate.isTrue throws IllegalArgumentException when the key is already blocked, before
        // any cylinder is looked up.
        Validate.isTrue(!keyToBlock.isBlocked)
        val affectedCylinders = getAffectedCylindersForBlocking(keyToBlock)
        // matchesAny stops at the first cylinder that passes HasTaskOnKey and returns false when
        // there are no affected cylinders.
        return IterableUtils.matchesAny(affectedCylinders, HasTaskOnKey())
    }

    fun hasAnyAffectedCylinderLockedForProgrammingForUnblocking(keyToUnblock: KeyDto): Boolean {
        Validate.isTrue(keyToUnblock.isBlocked)
        val affectedCylinders = getAffectedCylindersForUnblocking(keyToUnblock)
        return IterableUtils.matchesAny(affectedCylinders, HasTaskOnKey())
    }

    open fun isAnyAffectedCylindersForBlocking(keyToBlock: KeyDto): Boolean {
        // Agrees with the count above: only entries whose cylinder the repository holds.
        return !IterableUtils.isEmpty(getAffectedCylindersForBlocking(keyToBlock))
    }

    open fun isAnyAffectedCylindersForUnblocking(keyToUnblock: KeyDto): Boolean {
        // This stops at the first matching cylinder instead of counting them all.
        return IterableUtils.matchesAny(cylinderRepository.list(), IsAffectedByUnblockingKey(keyToUnblock.uuid))
    }
}
