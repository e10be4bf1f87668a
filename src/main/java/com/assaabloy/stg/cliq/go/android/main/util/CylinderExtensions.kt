/*
 * Extension helpers on CylinderDto for the UI. They build a pending-update summary from string
 * resources and filter lists by assignment, tasks and search text, where search checks both the
 * cylinder's own searchable content and that of its assigned key. They also pick display names and
 * color resources from install state, risk and pending jobs, and find the keys linked to a
 * cylinder. The risk and associated-key lookups read KeyRepository by default, so their cost grows
 * with the number of keys.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import android.text.TextUtils
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.predicates.LoalEntryWithCylinderUuid
import com.assaabloy.stg.cliq.go.android.domain.predicates.LoukEntryWithKeyUuid
import com.assaabloy.stg.cliq.go.android.main.search.ApproximateMatcher
import org.apache.commons.collections4.IterableUtils
import app.platform.Clock
import com.assaabloy.stg.cliq.android.common.util.ContextProvider
import java.util.Locale

fun CylinderDto.createPendingUpdateSummary(): String {
  // Gives an empty string when there is no pending job; otherwise the labels are joined as
  // "<access> / <audit trail>". If neither flag is set, the result is also empty.
  return if (hasPendingJob()) {
    val statuses = mutableListOf<String>()
    if (hasPendingAccess()) {
      statuses.add(ContextProvider.getString(R.string.generic_access))
    }
    if (isAccessLogRequested) {
      statuses.add(ContextProvider.getString(R.string.generic_audit_trail))
    }
    TextUtils.join(" / ", statuses)
  } else {
    ""
  }
}

fun <T : CylinderDto> Iterable<T>.filterOnAssigned(): List<T> {
  return filter { it.isAssigned }
}

fun <T : CylinderDto> Iterable<T>.filterOnNotAssigned(): List<T> {
  return filter { !it.isAssigned }
}

fun <T : CylinderDto> Iterable<T>.filterOnHasTask(): List<T> {
  return filter { it.hasTasks() }
}

fun <T : CylinderDto> Iterable<T>.filterOnSimilarSearchQueryIncludingAssignedKey(searchQuery: String, keyRepository: Repository<KeyDto>): List<T> {
  // Approximate matching is only applied to queries longer than two characters
  if (searchQuery.length <= 2) return emptyList()

  // Matching cylinders keep their input order.
  val result = mutableListOf<T>()
  this.forEach { cylinder ->
    val haveSimilarCylinderSearchableContent = cylinder.searchableContent.any { filterAttribute ->
      ApproximateMatcher(filterAttribute).findMatch(searchQuery)
    }
    // The assigned key is looked up only when the cylinder's own content did not match. The
    // comparison with true turns an unassigned cylinder (null) into false.
    val haveSimilarKeySearchableContent = !haveSimilarCylinderSearchableContent && cylinder.assignedToKeyUuid?.let { keyUuid ->
      keyRepository.nullSafeGet(keyUuid).searchableContent.any { filterAttribute ->
        ApproximateMatcher(filterAttribute).findMatch(searchQuery)
      }
    } == true
    if (haveSimilarCylinderSearchableContent || haveSimilarKeySearchableContent || searchQuery.isEmpty()) result.add(cylinder)
  }
  return result
}

fun <T : CylinderDto> Iterable<T>.filterOnSearchQueryIncludingAssignedKey(searchQuery: String, keyRepository: Repository<KeyDto>): List<T> {
  val result = mutableListOf<T>()
  // Lowercasing both sides with Locale.ROOT makes the match case-insensitive regardless of the
  // device locale, so "Door" matches "Front door". An empty query matches every cylinder.
  val lowerCaseSearchQuery = searchQuery.lowercase(Locale.ROOT)
  this.forEach { cylinder ->
    val keyUuid = cylinder.assignedToKeyUuid
    val isFiltered =
      cylinder.searchableContent.any { filterAttribute -> filterAttribute.lowercase(Locale.ROOT).contains(lowerCaseSearchQuery) } ||
          (keyUuid != null && keyRepository.nullSafeGet(keyUuid).searchableContent.any { filterAttribute -> filterAttribute.lowercase(Locale.ROOT).contains(lowerCaseSearchQuery) }) ||
          searchQuery.isEmpty()
    if (isFiltered) result.add(cylinder)
  }
  return result
}

val CylinderDto.displayName: String
  get() {
    // Example: an uninstalled cylinder named "Main" shows "<in stock> (Main)". An installed
    // cylinder shows its name even when the name is empty.
    return if (isInstalled) {
      name
    } else if (name.isEmpty()) {
      ContextProvider.getString(R.string.generic_in_stock)
    } else {
      String.format(Locale.ROOT, "%s (%s)", ContextProvider.getString(R.string.generic_in_stock), name)
    }
  }

/**
 * The name and marking colors are swapped between installed and uninstalled cylinders.
 */
fun CylinderDto.getNameColorResId(): Int = if (isInstalled) R.color.text_primary else R.color.text_secondary

fun CylinderDto.getMarkingColorResId(): Int = if (isInstalled) R.color.text_secondary else R.color.text_primary

fun CylinderDto.getAssociatedKeys(list: List<KeyDto> = KeyRepository.list()): List<KeyDto> {
  val result = mutableListOf<KeyDto>()
  // A key is included if the cylinder lists it through LoukEntryWithKeyUuid or the key holds a
  // LoalEntryWithCylinderUuid entry for this cylinder. Matches keep the order of the input list.
  list.forEach { key ->
    if (isKeyUnauthorizedInCylinder(key, this) || isCylinderAuthorizedInKey(this, key)) {
      result.add(key)
    }
  }
  return result
}

fun CylinderDto.getIconColorResId(): Int {
  // Risk takes precedence, so an at-risk cylinder with a pending job is shown red.
  return when {
    this.isAtRisk() -> R.color.assa_abloy_red
    this.hasPendingJob() -> R.color.assa_abloy_orange
    else -> getIconColorResIdBasedOnInstalledState()
  }
}

fun CylinderDto.getIconColorResIdBasedOnInstalledState(): Int {
  // Gray is used only for in-stock cylinders; every other cylinder gets blue.
  return if (isInStock) {
    R.color.gray
  } else {
    R.color.assa_abloy_blue_60
  }
}

/**
 * The time is read once per call, and the check stops at the first key that
 * KeyUtil.isKeyHarmfulForCylinder reports for this cylinder at that time.
 */
fun CylinderDto.isAtRisk(timeMillis : Long = Clock.currentMillis()) = KeyRepository.list().any { key -> KeyUtil.isKeyHarmfulForCylinder(key, this, timeMillis) }

private fun isCylinderAuthorizedInKey(cylinder: CylinderDto, key: KeyDto): Boolean {
  return IterableUtils.matchesAny(key.authorizations, LoalEntryWithCylinderUuid(cylinder.uuid))
}

private fun isKeyUnauthorizedInCylinder(key: KeyDto, cylinder: CylinderDto): Boolean {
  return IterableUtils.matchesAny(cylinder.unauthorizedKeys, LoukEntryWithKeyUuid(key.uuid))
}
