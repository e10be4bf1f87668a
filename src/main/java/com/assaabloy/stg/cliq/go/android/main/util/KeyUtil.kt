/*
 * Derives key state for the UI from key and cylinder records: pending-update summaries, display
 * names, icon and text colours, and which keys can carry updates to cylinders. Most checks read a
 * key's authorizations, filtered by current, added or removed state, and compare them with each
 * cylinder's unauthorized-key list. A current-state entry there with a matching uuid means the
 * cylinder itself already blocks the key. Harmfulness ties these together: a blocked key whose
 * validity has not expired is harmful while some of its cylinders have not yet blocked it.
 * Repositories are read again on each call, and the time defaults to Clock.currentMillis() unless
 * a timestamp is passed.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import android.text.TextUtils

import com.assaabloy.stg.cliq.android.common.util.ContextProvider
import app.platform.Clock

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.predicates.HasTaskOnKey
import com.assaabloy.stg.cliq.go.android.domain.predicates.IsAssignedToKey
import com.assaabloy.stg.cliq.go.android.domain.predicates.IsBlocked
import com.assaabloy.stg.cliq.go.android.domain.predicates.IsBlockedIn
import com.assaabloy.stg.cliq.go.android.domain.predicates.IsCarryingTask
import com.assaabloy.stg.cliq.go.android.domain.predicates.IsStarted
import com.assaabloy.stg.cliq.go.android.main.predicates.IsAssignableForBlockingTask
import com.assaabloy.stg.cliq.go.android.main.predicates.IsAssignableForUnblockingTask

import org.apache.commons.collections4.CollectionUtils
import org.apache.commons.collections4.IterableUtils
import org.apache.commons.collections4.Predicate
import org.apache.commons.collections4.functors.AndPredicate
import org.apache.commons.collections4.functors.NotPredicate

import java.util.ArrayList
import java.util.Locale

object KeyUtil {

    /**
     * Both accessors return the repository objects typed as the generic interface, so results
     * follow whatever the repositories hold at the moment of the call.
     */
    private fun getCylinderRepository(): Repository<CylinderDto> = CylinderRepository
    private fun getKeyRepository(): Repository<KeyDto> = KeyRepository

    /**
     * Collects one label per kind of pending work in a fixed order: access, schedule, validity,
     * tasks. A key with pending validity and tasks gives two labels, validity first and then
     * tasks.
     */
    private fun getPendingJobsForKey(key: KeyDto): Collection<String> {
        val pendingJobs = ArrayList<String>()
        if (key.hasPendingAccess()) pendingJobs.add(ContextProvider.getString(R.string.generic_access))

        val keySchedule = key.schedule
        if (keySchedule.hasPendingJob()) pendingJobs.add(ContextProvider.getString(R.string.generic_schedule))

        val keyValidity = key.validity
        if (keyValidity.hasPendingJob()) pendingJobs.add(ContextProvider.getString(R.string.generic_validity))

        if (key.isTaskUpdateAvailable) pendingJobs.add(ContextProvider.getString(R.string.generic_tasks))

        return pendingJobs
    }

    /**
     * Only authorizations in current or removed state are checked. A key with no such
     * authorizations counts as blocked everywhere, because all over an empty list is true.
     */
    private fun isKeyBlockedInAllItsCylinders(
        key: KeyDto,
        cylinderRepository: Repository<CylinderDto>
    ): Boolean {
        return key.authorizations.filter { it.isCurrentState || it.isRemovedState }.all { loalEntry ->
            val cylinder = cylinderRepository.nullSafeGet(loalEntry.cylinderUuid)
            isKeyCurrentlyBlockedInCylinderOnCylinderSide(key, cylinder)
        }
    }

    /**
     * If the key has no current or removed authorization for this cylinder, the filtered list is
     * empty and the result is true, so the key is not harmful there. The check inside all ignores
     * the entry, so several matching entries give the same answer as one.
     */
    private fun isKeyBlockedInCylinder(
        key: KeyDto,
        cylinder: CylinderDto
    ): Boolean {
        return key.authorizations
            .filter { loalEntry -> loalEntry.cylinderUuid == cylinder.uuid && (loalEntry.isCurrentState || loalEntry.isRemovedState) }
            .all { isKeyCurrentlyBlockedInCylinderOnCylinderSide(key, cylinder) }
    }

    private fun isKeyCurrentlyBlockedInCylinderOnCylinderSide(
        key: KeyDto,
        cylinder: CylinderDto
    ): Boolean {
        return isKeyCurrentlyBlockedInCylinderOnCylinderSide(key.uuid, cylinder)
    }

    /**
     * Joins the labels with " / ", so pending access and schedule give the access text, " / ",
     * then the schedule text. A key with no pending job returns an empty string without building
     * the list.
     */
    @JvmStatic
    fun createPendingUpdateSummary(key: KeyDto): String {
        return if (key.hasPendingJob()) TextUtils.join(" / ", getPendingJobsForKey(key)) else ""
    }

    /**
     * Starts from every key and narrows the list once per affected cylinder, so a key survives
     * only if IsAssignableForBlockingTask holds for each cylinder. With five keys and two affected
     * cylinders, three might pass the first filter and two the second. If no cylinder is affected,
     * every key is returned.
     */
    @JvmStatic
    fun getAssignableUpdaterKeysForBlockingKey(keyToBeBlocked: KeyDto): List<KeyDto> {
        val affectedCylindersCalculator = AffectedCylindersCalculator()
        val affectedCylinders = affectedCylindersCalculator.getAffectedCylindersForBlocking(
            keyToBeBlocked
        )
        var assignableUpdaterKeys: List<KeyDto> = ArrayList(getKeyRepository().list())
        for (cylinder in affectedCylinders) {
            assignableUpdaterKeys = IterableUtils.toList(
                IterableUtils.filteredIterable(
                    assignableUpdaterKeys,
                    IsAssignableForBlockingTask(cylinder, keyToBeBlocked)
                )
            )
        }
        return assignableUpdaterKeys
    }

    /**
     * Keeps keys that are not blocked, are not carrying a task for this cylinder, and are not
     * blocked in it.
     */
    @JvmStatic
    fun getAssignableUpdaterKeysForCylinder(cylinder: CylinderDto): List<KeyDto> {
        val result = ArrayList<KeyDto>()

        CollectionUtils.addAll(
            result,
            IterableUtils.filteredIterable(
                getKeyRepository().list(),
                AndPredicate(
                    AndPredicate(
                        NotPredicate<KeyDto>(IsBlocked()),
                        NotPredicate<KeyDto>(IsCarryingTask(listOf(cylinder)))
                    ),
                    NotPredicate<KeyDto>(IsBlockedIn(cylinder))
                )
            )
        )

        return result
    }

    /**
     * Same narrowing as the blocking variant, using IsAssignableForUnblockingTask for each
     * affected cylinder.
     */
    @JvmStatic
    fun getAssignableUpdaterKeysForUnblockingKey(keyToUnblock: KeyDto): List<KeyDto> {
        val affectedCylindersCalculator = AffectedCylindersCalculator()
        val affectedCylinders = affectedCylindersCalculator.getAffectedCylindersForUnblocking(
            keyToUnblock
        )
        var assignableUpdaterKeys: List<KeyDto> = ArrayList(getKeyRepository().list())
        for (cylinder in affectedCylinders) {
            assignableUpdaterKeys = IterableUtils.toList(
                IterableUtils.filteredIterable(
                    assignableUpdaterKeys,
                    IsAssignableForUnblockingTask(cylinder, keyToUnblock)
                )
            )
        }
        return assignableUpdaterKeys
    }

    /**
     * Returns uuids of cylinders the key is authorized for now or after added authorizations are
     * written, and leaves out removed entries. Several entries naming one cylinder give duplicate
     * uuids.
     */
    @JvmStatic
    fun getCurrentAndAddedCylinderUuids(key: KeyDto): Collection<String> {
        return key.authorizations.filter { authorization -> authorization.isCurrentState || authorization.isAddedState }
            .map { authorization -> authorization.cylinderUuid }
    }

    /**
     * Reverse lookup over every key in KeyRepository: a key is included when any of its
     * authorizations names this cylinder in current or added state.
     */
    fun getCurrentAndAddedKeyUuids(cylinder: CylinderDto): Collection<String> {
        return KeyRepository.list()
            .filter { k ->
                k.authorizations.any { authorization ->
                    authorization.cylinderUuid == cylinder.uuid && (authorization.isCurrentState || authorization.isAddedState)
                }
            }
            .map { k -> k.uuid }
    }

    /**
     * Matches on the cylinder's assignedToKeyUuid, so the result is the cylinders assigned to this
     * key, not the ones it is authorized for.
     */
    fun getCylindersAffectedByKeyUpdate(
        key: KeyDto,
        repository: Repository<CylinderDto>
    ): List<CylinderDto> {
        return repository.list().filter { c -> key.uuid == c.assignedToKeyUuid }
    }

    /**
     * Uses the same conditions as isKeyHarmful but returns the cylinders behind them: for a
     * blocked, unexpired key, each current or removed authorization's cylinder that does not yet
     * list the key as currently unauthorized. Other keys give an empty list.
     */
    fun getCylindersAtRiskDueToKey(key: KeyDto): List<CylinderDto> {
        return if (key.isBlocked && !KeyValidityUtil.hasExpired(
                key.validity,
                Clock.currentMillis()
            )
        ) {
            val repository = getCylinderRepository()
            key.authorizations.filter { loalEntry -> loalEntry.isCurrentState || loalEntry.isRemovedState }
                .map { loalEntry -> repository.nullSafeGet(loalEntry.cylinderUuid) }
                .filter { c -> !isKeyCurrentlyBlockedInCylinderOnCylinderSide(key, c) }
        } else emptyList()
    }

    /**
     * Handed-out keys show their bare name. Keys in stock show the in-stock label and any other
     * key the blocked label, followed by a non-empty name in parentheses, so name "K7" gives
     * "<label> (K7)".
     */
    @JvmStatic
    fun getDisplayName(
        key: KeyDto
    ) = when {
        key.isHandedOut -> key.name
        key.isInStock -> key.name.isEmpty().let { empty ->
            if (empty) ContextProvider.getString(R.string.generic_in_stock)
            else java.lang.String.format(
                Locale.ROOT,
                "%s (%s)",
                ContextProvider.getString(R.string.generic_in_stock),
                key.name
            )
        }
        else -> key.name.isEmpty().let { empty ->
            if (empty) ContextProvider.getString(R.string.generic_blocked)
            else java.lang.String.format(
                Locale.ROOT,
                "%s (%s)",
                ContextProvider.getString(R.string.generic_blocked),
                key.name
            )
        }
    }

    /**
     * Order matters: the harmful check comes before the blocked check, so a harmful blocked key
     * shows red instead of gray. A blocked key with pending jobs stays gray, and a pending job
     * outranks being in stock.
     */
    @JvmStatic
    fun getIconColorResId(key: KeyDto) = when {
        isKeyHarmful(key) -> R.color.assa_abloy_red
        key.isBlocked -> R.color.gray
        key.hasPendingJob() -> R.color.assa_abloy_orange
        key.isInStock -> R.color.gray
        else -> R.color.assa_abloy_blue_60
    }

    fun getIconResId(key: KeyDto): Int {
        return if (key.isBlocked) R.drawable.ic_blocked_key
        else R.drawable.ic_key_only
    }

    /**
     * This and getNameColorResId return opposite colours: a handed-out key gets primary text for
     * its name and secondary for its marking, and other keys get the reverse.
     */
    @JvmStatic
    fun getMarkingColorResId(key: KeyDto) =
        if (key.isHandedOut) R.color.text_secondary else R.color.text_primary

    @JvmStatic
    fun getNameColorResId(key: KeyDto) =
        if (key.isHandedOut) R.color.text_primary else R.color.text_secondary

    /**
     * True when any cylinder assigned to this key has at least one task matching IsStarted. One
     * predicate instance is reused for every cylinder.
     */
    fun hasStartedTask(key: KeyDto): Boolean {
        val isStartedPredicate = IsStarted()
        return IterableUtils.matchesAny(getCylinderRepository().list(), Predicate<CylinderDto> { c ->
            c.isAssignedToKey(key) && IterableUtils.matchesAny(
                c.tasks,
                isStartedPredicate
            )
        })
    }

    /**
     * True when any cylinder is both assigned to this key and satisfies HasTaskOnKey.
     */
    fun isKeyCarryingTasks(key: KeyDto): Boolean {
        return IterableUtils.matchesAny(
            getCylinderRepository().list(),
            AndPredicate<CylinderDto>(IsAssignedToKey(key), HasTaskOnKey())
        )
    }

    /**
     * Only current-state entries count, so a block not yet in effect on the cylinder leaves this
     * false. Uuids compare case-insensitively.
     */
    @JvmStatic
    fun isKeyCurrentlyBlockedInCylinderOnCylinderSide(keyUuid: String, cylinder: CylinderDto): Boolean {
        return cylinder.unauthorizedKeys.asSequence()
            .filter { uk -> uk.isCurrentState && keyUuid.equals(uk.keyUuid, ignoreCase = true) }
            .any()
    }

    @JvmStatic
    fun isKeyHarmful(key: KeyDto): Boolean {
        return isKeyHarmful(key, Clock.currentMillis())
    }

    // A blocked key that is still valid stays harmful until every cylinder it opens has blocked it.
    fun isKeyHarmful(key: KeyDto, timeMillis: Long): Boolean {
        // The && chain short-circuits, so the expiry check and the cylinder scan are skipped for
        // keys that are not blocked.
        return key.isBlocked
                && !KeyValidityUtil.hasExpired(key.validity, timeMillis)
                && !isKeyBlockedInAllItsCylinders(key, CylinderRepository)
    }

    @JvmStatic
    fun isKeyHarmfulForCylinder(key: KeyDto, cylinder: CylinderDto): Boolean {
        return isKeyHarmfulForCylinder(key, cylinder, Clock.currentMillis())
    }

    /**
     * A blocked, unexpired key is harmful for this cylinder unless the cylinder currently lists it
     * as unauthorized.
     */
    @JvmStatic
    fun isKeyHarmfulForCylinder(key: KeyDto, cylinder: CylinderDto, timeMillis: Long): Boolean {
        return key.isBlocked
                && !KeyValidityUtil.hasExpired(key.validity, timeMillis)
                && !isKeyBlockedInCylinder(key, cylinder)
    }

    fun isKeyPossiblyBlockedInCylinderOnCylinderSide(key: KeyDto, cylinder: CylinderDto): Boolean {
        return isKeyPossiblyBlockedInCylinderOnCylinderSide(key.uuid, cylinder)
    }

    /**
     * Any unauthorized-key entry with this uuid counts whatever its state, so a block that is not
     * yet current still makes this true.
     */
    @JvmStatic
    fun isKeyPossiblyBlockedInCylinderOnCylinderSide(keyUuid: String, cylinder: CylinderDto): Boolean {
        return cylinder.unauthorizedKeys.asSequence()
            .filter { uk -> keyUuid.equals(uk.keyUuid, ignoreCase = true) }
            .any()
    }

}
