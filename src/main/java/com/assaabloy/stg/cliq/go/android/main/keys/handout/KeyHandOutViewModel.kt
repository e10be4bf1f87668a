/*
 * Drives a key hand-out flow: it lists in-stock keys to pick from, lists cylinders to grant access
 * to, and reports whether saving succeeded. Both refresh methods read a repository, sort it,
 * filter it on the shared searchQuery and post a Showing or Empty state; when a non-blank query
 * matches nothing, they show similar-match suggestions instead. The chosen key, name, validity and
 * schedule live in lateinit fields that callers test through the has* properties before reading.
 * Key connect and disconnect callbacks and EventBus events reach this object only after the
 * matching register call.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handout

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.Validity
import com.assaabloy.stg.cliq.go.android.domain.schedule.Schedule
import com.assaabloy.stg.cliq.go.android.keyupdater.services.AvailableKeyService
import com.assaabloy.stg.cliq.go.android.keyupdater.state.ConnectedDeviceRegister
import com.assaabloy.stg.cliq.go.android.main.adapterItems.InformationAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.KeyAdapterItem
import com.assaabloy.stg.cliq.go.android.main.comparator.CylinderListComparator
import com.assaabloy.stg.cliq.go.android.main.comparator.KeyStateNameMarkingComparator
import com.assaabloy.stg.cliq.go.android.main.cylinders.CylinderMultipleSelectionListAdapter
import com.assaabloy.stg.cliq.go.android.main.keys.handout.messages.HandoutSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyStateFailed
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemPredicate
import com.assaabloy.stg.cliq.go.android.main.util.addInformationAdapterItemIfListNotEmpty
import com.assaabloy.stg.cliq.go.android.main.util.filterOnSearchQuery
import com.assaabloy.stg.cliq.go.android.main.util.filterOnSimilarSearchQuery
import com.assaabloy.stg.cliq.go.android.main.util.groupWithAdapterItemPredicate

import app.key.CliqIdentity

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.Collections

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the key listener so that any change in connected keys rebuilds the key selection
 * list.
 */
class KeyHandOutViewModel : ViewModel(), ConnectedDeviceRegister.KeyListener {

    private val keyRepository: Repository<KeyDto> = KeyRepository
    private val availableKeyService: AvailableKeyService = AvailableKeyService.getInstance()
    private val connectedDeviceRegister: ConnectedDeviceRegister = availableKeyService.connectedDeviceRegister
    private val cylinderRepository: Repository<CylinderDto> = CylinderRepository
    private val _keySelectionLiveData = MutableLiveData<KeySelectionViewState>()
    private val _cylinderAccessSelectionLiveData = MutableLiveData<CylinderSelectionViewState>()
    private val _summaryViewState = MutableLiveData<SummaryViewState>()
    val keySelectionLiveData: LiveData<KeySelectionViewState> = _keySelectionLiveData
    val summaryViewState: LiveData<SummaryViewState> = _summaryViewState
    val cylinderAccessSelectionLiveData: LiveData<CylinderSelectionViewState> =
        _cylinderAccessSelectionLiveData

    /**
     * Shared by both refresh methods, so changing it and refreshing one list leaves the other list
     * stale until it is refreshed too.
     */
    var searchQuery = ""
    /**
     * Must be set before refreshCylinderAccessSelectionLiveData runs or cylinderUuids is read
     * while unset; otherwise Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var keyToHandOut: KeyDto
    lateinit var keyToHandOutName: String
    lateinit var validity: Validity
    lateinit var desiredSchedule: Schedule
    /**
     * While the backing field is null, every read recomputes the list from keyToHandOut. Once a
     * non-null list is assigned, that list is returned, and assigning null brings back the derived
     * list.
     */
    var cylinderUuids: List<String>? = null
        get() {
            // Derived from the key's current or added authorizations until explicitly set
            if (field == null) {
                // Example: authorizations for cylinders A (current), B (added) and C (neither)
                // yield [A, B].
                return keyToHandOut.authorizations
                    .filter { loalEntry -> loalEntry.isCurrentState || loalEntry.isAddedState }
                    .map { loalEntry -> loalEntry.cylinderUuid }
                    .toList()
            }

            return field
        }

    /**
     * Checks the property reference with isInitialized, so callers can test for a value without
     * triggering the uninitialized-access exception.
     */
    val hasKey get() = ::keyToHandOut.isInitialized
    val hasName get() = ::keyToHandOutName.isInitialized
    val hasValidity get() = ::validity.isInitialized
    val hasDesiredSchedule get() = ::desiredSchedule.isInitialized

    /**
     * Both states carry a ready-to-render list. Empty always holds exactly one information item
     * explaining why there are no rows.
     */
    sealed class KeySelectionViewState(val adapterItems: List<AdapterItem>) {
        class Showing(items: List<AdapterItem>) : KeySelectionViewState(items)
        class Empty(items: List<AdapterItem>) : KeySelectionViewState(items)
    }

    sealed class SummaryViewState {
        /**
         * message is a string resource id, not literal text.
         */
        data class Done(val message: Int) : SummaryViewState()
        data class Error(val errorCode: ErrorCode) : SummaryViewState()
    }

    sealed class CylinderSelectionViewState(val adapterItems: List<AdapterItem>) {
        class Showing(items: List<AdapterItem>) : CylinderSelectionViewState(items)
        class Empty(items: List<AdapterItem>) : CylinderSelectionViewState(items)
    }

    /**
     * Uses postValue, so it can run off the main thread, as the key listener callbacks do on
     * Dispatchers.IO.
     */
    suspend fun refreshKeySelectionViewState() {
        coroutineScope {
            // Sorting happens before filtering, so both the matches and the suggestions keep the
            // comparator's order.
            val keys = keyRepository.list()
                .filter { key -> key.isInStock }
                .sortedWith(KeyStateNameMarkingComparator())
            val keysFilteredOnSearchQuery = keys.filterOnSearchQuery(searchQuery)

            when {
                // Suggestions are offered only for a non-blank query with no direct hits. An empty
                // key list with a blank query falls to the else branch and shows
                // hand_out_select_key_list_empty.
                keysFilteredOnSearchQuery.isEmpty() && searchQuery.isNotBlank() -> {
                    // All similar matches go under one suggestion header whose predicate accepts
                    // every key.
                    val items = keys.filterOnSimilarSearchQuery(searchQuery).groupWithAdapterItemPredicate(
                        ::KeyAdapterItem,
                        *arrayOf(
                            AdapterItemPredicate(
                                title = R.string.search_suggestion_header,
                                predicate = { true }
                            )
                        )
                    ).addInformationAdapterItemIfListNotEmpty(R.string.generic_list_empty)

                    _keySelectionLiveData.postValue(
                        when {
                            // If there are no similar matches either, the view gets
                            // generic_list_empty rather than an empty list.
                            items.isNotEmpty() -> KeySelectionViewState.Showing(items)
                            else -> KeySelectionViewState.Empty(listOf(InformationAdapterItem(R.string.generic_list_empty)))
                        }
                    )
                }
                else -> {
                    // The predicates are passed in order: connected keys first, then a catch-all
                    // "available" group.
                    val items = keysFilteredOnSearchQuery.groupWithAdapterItemPredicate(
                        ::KeyAdapterItem,
                        *arrayOf(
                            AdapterItemPredicate(
                                title = R.string.com_connected_key,
                                predicate = { key ->
                                    availableKeyService.connectedDeviceRegister.isKeyConnected(
                                        key.cliqIdentity
                                    )
                                }
                            ),
                            AdapterItemPredicate(
                                title = R.string.generic_available,
                                predicate = { true }
                            )
                        )
                    )

                    // An empty grouping gives the hand-out-specific empty message instead of the
                    // search message.
                    _keySelectionLiveData.postValue(
                        when {
                            items.isNotEmpty() -> KeySelectionViewState.Showing(items)
                            else -> KeySelectionViewState.Empty(listOf(InformationAdapterItem(R.string.hand_out_select_key_list_empty)))
                        }
                    )
                }
            }
        }
    }

    suspend fun refreshCylinderAccessSelectionLiveData() {
        coroutineScope {
            // Collections.sort sorts the list returned by list() in place, and also hands back
            // that same list.
            val cylinders = cylinderRepository.list().also {
                Collections.sort(it, CylinderListComparator())
            }

            val filtered = cylinders.filterOnSearchQuery(searchQuery)

            when {
                // Uses the same suggestion rule as the key list: a non-blank query with no direct
                // matches.
                filtered.isEmpty() && searchQuery.isNotBlank() -> {
                    // Each cylinder is wrapped together with keyToHandOut.uuid, so this branch,
                    // like the else branch, needs the key to be set first.
                    val items = cylinders.filterOnSimilarSearchQuery(searchQuery).groupWithAdapterItemPredicate(
                        { cylinderDto ->
                            CylinderMultipleSelectionListAdapter.CylinderAndKeyUuidHolder(
                                cylinderDto = cylinderDto,
                                keyToHandoutUuid = keyToHandOut.uuid
                            )
                        },
                        *arrayOf(
                            AdapterItemPredicate(
                                title = R.string.search_suggestion_header,
                                predicate = { true }
                            )
                        )
                    ).addInformationAdapterItemIfListNotEmpty(R.string.generic_list_empty)

                    _cylinderAccessSelectionLiveData.postValue(
                        when {
                            items.isNotEmpty() -> CylinderSelectionViewState.Showing(
                                items
                            )
                            else -> CylinderSelectionViewState.Empty(
                                listOf(
                                    InformationAdapterItem(R.string.generic_list_empty)
                                )
                            )
                        }
                    )
                }
                else -> {
                    // Uses a single catch-all group; if the filtered list is empty, the view shows
                    // cylinder_list_empty.
                    val items = filtered.groupWithAdapterItemPredicate(
                        { cylinderDto ->
                            CylinderMultipleSelectionListAdapter.CylinderAndKeyUuidHolder(
                                cylinderDto = cylinderDto,
                                keyToHandoutUuid = keyToHandOut.uuid
                            )
                        },
                        *arrayOf(
                            AdapterItemPredicate(
                                title = R.string.generic_available,
                                predicate = { true }
                            )
                        )
                    )

                    _cylinderAccessSelectionLiveData.postValue(
                        when {
                            items.isNotEmpty() -> CylinderSelectionViewState.Showing(
                                items
                            )
                            else -> CylinderSelectionViewState.Empty(
                                listOf(
                                    InformationAdapterItem(R.string.cylinder_list_empty)
                                )
                            )
                        }
                    )
                }
            }
        }
    }

    fun registerDeviceListener() {
        // The tag string passed here must match the one in unregisterDeviceListener, or the
        // listener stays registered.
        connectedDeviceRegister.registerKeyListener(
            "KeyHandOutSelectionFrag",
            this
        )
    }

    fun unregisterDeviceListener() {
        connectedDeviceRegister.unregisterKeyListener(
            "KeyHandOutSelectionFrag"
        )
    }

    fun registerEventBusListener() {
        EventBusProvider.register(this)
    }

    fun unregisterEventBusListener() {
        EventBusProvider.unregister(this)
    }

    /**
     * Delivered on the main thread, yet postValue still defers the update rather than setting the
     * value at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: HandoutSucceeded) {
        _summaryViewState.postValue(
            SummaryViewState.Done(R.string.generic_saving_succeeded))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyStateFailed) {
        // Passes the failure's error code to the view unchanged.
        _summaryViewState.postValue(SummaryViewState.Error(event.errorCode))
    }

    /**
     * Runs on viewModelScope, so the refresh is cancelled when the ViewModel is cleared. keyId is
     * ignored and the whole list is rebuilt.
     */
    override fun onKeyConnected(keyId: CliqIdentity) {
        viewModelScope.launch(Dispatchers.IO) {
            refreshKeySelectionViewState()
        }
    }

    /**
     * A disconnect also rebuilds the whole list, so the key moves out of the connected group.
     */
    override fun onKeyDisconnected(keyId: CliqIdentity) {
        viewModelScope.launch(Dispatchers.IO) {
            refreshKeySelectionViewState()
        }
    }
}
