/*
 * Builds explicit intents that target KeysIntentService, each with an action string that names one
 * key operation and extras holding that operation's arguments. Every function resolves the
 * application context through ContextProvider, so none of them needs a caller's context. The extra
 * names are shared across actions: EXTRA_KEY_UUID and EXTRA_KEY_AUTHORIZATION_UUIDS, for example,
 * appear under several actions, so the service must read the extras according to the action.
 * Collections are turned into ArrayList instances before they are attached, so each one travels as
 * a single list extra.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.services

import android.content.Intent

import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.Validity
import com.assaabloy.stg.cliq.go.android.domain.schedule.Schedule
import com.assaabloy.stg.cliq.go.android.main.util.KeyScheduleUtil
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil

import com.assaabloy.stg.cliq.android.common.util.ContextProvider
import app.platform.CollectionUtils

import java.io.Serializable

/** Builds the intents that start [KeysIntentService] for the key actions. */
object KeyIntentServiceIntentFactory {

  /**
   * The three nullable flags say which parts of the key at keyUUid are copied. The selected UUID
   * list is converted with CollectionUtils.asArrayList so it fits in one extra.
   */
  fun createActionKeyCopyIntent(keyUUid: String?, copyAuthorizations: Boolean?, copyValidity: Boolean?, copySchedule: Boolean?, selectedUUids: List<Serializable>?): Intent {
    val intent = Intent(ContextProvider.getApplicationContext(), KeysIntentService::class.java)
    intent.action = "ACTION_KEY_COPY"

    intent.putExtra("EXTRA_KEY_UUID", keyUUid)
    intent.putExtra("EXTRA_KEY_COPY_AUTHORIZATION", copyAuthorizations)
    intent.putExtra("EXTRA_KEY_COPY_VALIDITY", copyValidity)
    intent.putExtra("EXTRA_KEY_COPY_SCHEDULE", copySchedule)
    intent.putExtra("EXTRA_KEY_COPY_SELECTED_UUIDS_ARRAYLIST", CollectionUtils.asArrayList(selectedUUids))

    return intent
  }

  fun createActionEditKeyAuthorizationsIntent(keyUuid: String?, selectedCylinders: Set<String>): Intent {
    val intent = Intent(ContextProvider.getApplicationContext(), KeysIntentService::class.java)
    intent.action = "ACTION_EDIT_KEY_AUTHORIZATIONS"

    intent.putExtra("EXTRA_KEY_UUID", keyUuid)
    intent.putExtra("EXTRA_KEY_AUTHORIZATION_UUIDS", CollectionUtils.asArrayList(selectedCylinders))

    return intent
  }

  fun createActionEditKeyValidityIntent(keyUuid: String?, validity: Validity?): Intent {
    val intent = Intent(ContextProvider.getApplicationContext(), KeysIntentService::class.java)
    intent.action = "ACTION_EDIT_KEY_VALIDITY"

    intent.putExtra("EXTRA_KEY_UUID", keyUuid)
    intent.putExtra("EXTRA_KEY_VALIDITY", validity)

    return intent
  }

  /**
   * The Schedule object is not attached. KeyScheduleUtil first turns it into raw interval strings,
   * which is the same list shape that both hand-in intents use under EXTRA_KEY_SCHEDULE_INTERVALS.
   */
  fun createActionEditKeyScheduleIntent(keyUuid: String?, desiredSchedule: Schedule): Intent {
    val intent = Intent(ContextProvider.getApplicationContext(), KeysIntentService::class.java)
    intent.action = "ACTION_EDIT_KEY_SCHEDULE"

    intent.putExtra("EXTRA_KEY_UUID", keyUuid)
    intent.putExtra("EXTRA_KEY_SCHEDULE_INTERVALS", CollectionUtils.asArrayList(KeyScheduleUtil.parseScheduleToRawIntervals(desiredSchedule)))

    return intent
  }

  fun createActionEditKeyNameIntent(keyUuid: String, name: String): Intent {
    val intent = Intent(ContextProvider.getApplicationContext(), KeysIntentService::class.java)
    intent.action = "ACTION_EDIT_KEY_NAME"

    intent.putExtra("EXTRA_KEY_UUID", keyUuid)
    intent.putExtra("EXTRA_KEY_NAME", name)

    return intent
  }

  /**
   * This intent is keyed by a cylinder UUID instead of a key UUID. It reuses the authorization
   * extra name from the per-key edit, so the action alone tells the service how to read that list.
   */
  fun createActionEditBulkKeyAuthorizationsIntent(cylinderUuid: String?, checkedIds: Set<String>): Intent {
    val intent = Intent(ContextProvider.getApplicationContext(), KeysIntentService::class.java)
    intent.action = "ACTION_EDIT_BULK_KEY_AUTHORIZATIONS"

    intent.putExtra("EXTRA_KEY_AUTHORIZATION_CYLINDER_UUID", cylinderUuid)
    intent.putExtra("EXTRA_KEY_AUTHORIZATION_UUIDS", ArrayList(checkedIds))

    return intent
  }

  fun createActionHandOutIntent(keyUUid: String, name: String): Intent {
    val intent = Intent(ContextProvider.getApplicationContext(), KeysIntentService::class.java)
    intent.action = "ACTION_HAND_OUT"

    intent.putExtra("EXTRA_KEY_UUID", keyUUid)
    intent.putExtra("EXTRA_KEY_NAME", name)

    return intent
  }

  /**
   * This intent shares ACTION_HAND_IN with the keep-settings variant, and only the extra values
   * differ. Here fixed values replace the key's name, validity, schedule and authorizations, and
   * only the UUID is taken from the key.
   */
  fun createActionHandInResetSettingsIntent(key: KeyDto): Intent {
    val intent = Intent(ContextProvider.getApplicationContext(), KeysIntentService::class.java)
    intent.action = "ACTION_HAND_IN"

    intent.putExtra("EXTRA_KEY_UUID", key.uuid)
    intent.putExtra("EXTRA_KEY_NAME", "")
    intent.putExtra("EXTRA_KEY_VALIDITY", Validity.NEVER)
    // The single fixed interval is wrapped in an ArrayList, so its type matches the list that the
    // keep-settings variant attaches.
    intent.putExtra("EXTRA_KEY_SCHEDULE_INTERVALS", CollectionUtils.asArrayList(listOf("R/-W--T00:00/T24:00")))
    // An empty list is attached instead of leaving the extra out, so the service still finds an
    // authorization list under this action.
    intent.putExtra("EXTRA_KEY_AUTHORIZATION_UUIDS", ArrayList<String>())

    return intent
  }

  /**
   * Copies the key's desired validity and desired schedule intervals, not its current ones. The
   * authorizations combine current and added cylinders through KeyUtil.
   */
  fun createActionHandInKeepSettingsIntent(key: KeyDto): Intent {
    val intent = Intent(ContextProvider.getApplicationContext(), KeysIntentService::class.java)
    intent.action = "ACTION_HAND_IN"

    intent.putExtra("EXTRA_KEY_UUID", key.uuid)
    intent.putExtra("EXTRA_KEY_NAME", key.name)
    intent.putExtra("EXTRA_KEY_VALIDITY", key.validity.desired)
    intent.putExtra("EXTRA_KEY_SCHEDULE_INTERVALS", CollectionUtils.asArrayList(key.schedule.desiredIntervals))
    intent.putExtra("EXTRA_KEY_AUTHORIZATION_UUIDS", CollectionUtils.asArrayList(KeyUtil.getCurrentAndAddedCylinderUuids(key)))

    return intent
  }

  /**
   * When the flag is true, the service is told to refresh the key list only if it judges a refresh
   * necessary.
   */
  fun createActionRefreshIntent(refreshOnlyIfNeeded: Boolean): Intent {
    val intent = Intent(ContextProvider.getApplicationContext(), KeysIntentService::class.java)
    intent.action = "ACTION_REFRESH_LIST"

    intent.putExtra("EXTRA_REFRESH_ONLY_IF_NEEDED", refreshOnlyIfNeeded)

    return intent
  }

}
