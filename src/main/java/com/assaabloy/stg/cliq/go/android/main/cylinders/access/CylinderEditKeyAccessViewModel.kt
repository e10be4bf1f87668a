/*
 * Builds the list of unblocked keys shown while editing which keys can open a cylinder, and turns
 * the result of saving into a dialog state. refreshAdapterItems reads keys from the key
 * repository, narrows them by an optional uuid set and then by the search query, and publishes a
 * Showing or Empty view state through LiveData. cylinderUuid must be set before checkedIds is
 * read, because its setter is what loads cylinderDto. Bulk authorization results reach this class
 * over the event bus only between registerListeners and unregisterListeners, and become Success or
 * Error dialog states.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.access

import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.main.adapterItems.InformationAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.KeyAdapterItem
import com.assaabloy.stg.cliq.go.android.main.comparator.CylinderEditAccessComparator
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditBulkKeyAuthorizationsFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditBulkKeyAuthorizationsSucceeded
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemPredicate
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import com.assaabloy.stg.cliq.go.android.main.util.addInformationAdapterItemIfListNotEmpty
import com.assaabloy.stg.cliq.go.android.main.util.filterOnSearchQuery
import com.assaabloy.stg.cliq.go.android.main.util.filterOnSimilarSearchQuery
import com.assaabloy.stg.cliq.go.android.main.util.groupWithAdapterItemPredicate
import kotlinx.coroutines.coroutineScope
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CylinderEditKeyAccessViewModel : ViewModel() {

    private val _cylinderEditKeyAccessViewState = MutableLiveData<CylinderEditKeyAccessViewState>()
    val cylinderEditKeyAccessViewState: LiveData<CylinderEditKeyAccessViewState> =
        _cylinderEditKeyAccessViewState

    private val _dialogState = MutableLiveData<DialogState>()
    val dialogState: LiveData<DialogState>
        get() = _dialogState

    private val cylinderRepository: Repository<CylinderDto> = CylinderRepository
    private val keyRepository: Repository<KeyDto> = KeyRepository

    /**
     * A null set keeps every key, while a set keeps only keys whose uuid it contains, so an empty
     * set keeps none. For example, keys A, B and C with the set {B} leave just B before searching.
     * The view state value is assigned directly, so this must resume on the main thread.
     */
    suspend fun refreshAdapterItems(showOnlySelectedItems: Set<String>? = null) = coroutineScope {
        val allKeysSorted =
            keyRepository.list().filter { !it.isBlocked }.sortedWith(CylinderEditAccessComparator())
        val withOnlySelectionKeysApplied =
            allKeysSorted.filter { showOnlySelectedItems?.contains(it.uuid) ?: true }

        val searchFiltered =
            withOnlySelectionKeysApplied.filterOnSearchQuery(searchQuery)
        // When a non-blank query matches nothing, this falls back to similar matches under a
        // suggestion header. A blank query over no keys instead takes the else branch and shows
        // the key-list-empty message.
        _cylinderEditKeyAccessViewState.value = if (searchFiltered.isEmpty() && !searchQuery.isBlank()) {
            val recommendedKeys = withOnlySelectionKeysApplied.filterOnSimilarSearchQuery(searchQuery)
                .groupWithAdapterItemPredicate(
                    { KeyAdapterItem(it) },
                    AdapterItemPredicate(
                        R.string.search_suggestion_header
                    ) { true }
                )
                .addInformationAdapterItemIfListNotEmpty(R.string.generic_list_empty)

            // If no similar keys are found either, a single generic-empty information row is
            // shown.
            if (recommendedKeys.isNotEmpty()) {
                CylinderEditKeyAccessViewState.Showing(recommendedKeys)
            } else {
                CylinderEditKeyAccessViewState.Empty(
                    listOf(InformationAdapterItem(R.string.generic_list_empty))
                )
            }
        } else {
            // The predicate accepts every key, so all matches are grouped under one generic key
            // header.
            if (searchFiltered.isNotEmpty()) {
                CylinderEditKeyAccessViewState.Showing(
                    searchFiltered.groupWithAdapterItemPredicate(
                        { KeyAdapterItem(it) },
                        AdapterItemPredicate(R.string.generic_key) { true }
                    )
                )
            } else {
                CylinderEditKeyAccessViewState.Empty(
                    listOf(InformationAdapterItem(R.string.key_list_empty))
                )
            }
        }
    }

    /**
     * This stays uninitialized until cylinderUuid is assigned, and reading checkedIds before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var cylinderDto: CylinderDto

    var cylinderUuid: String = ""
        set(value) {
            field = value
            // The cylinder is reloaded on every assignment, so the DTO reflects the repository at
            // that moment.
            cylinderDto = cylinderRepository.nullSafeGet(value)
        }

    var searchQuery: String = ""

    /**
     * This is recomputed on each read from the last loaded cylinderDto.
     */
    val checkedIds: Collection<String>
        get() = KeyUtil.getCurrentAndAddedKeyUuids(cylinderDto)

    /**
     * Returns uuids of key rows only, skipping header and information items. An Empty state, or no
     * state yet, yields an empty list.
     */
    fun getCurrentlyShowingUuids(): List<String> {
        return (cylinderEditKeyAccessViewState.value as? CylinderEditKeyAccessViewState.Showing)
            ?.adapterItems
            ?.filterIsInstance<KeyAdapterItem>()
            ?.map { it.key.uuid }
            ?: listOf()
    }

    /**
     * The bus delivers this on the main thread, so setting the LiveData value directly is allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditBulkKeyAuthorizationsFailed) {
        _dialogState.value = DialogState.Error(event.errorCode)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditBulkKeyAuthorizationsSucceeded) {
        _dialogState.value = DialogState.Success(R.string.generic_saving_succeeded)
    }

    /**
     * Must be paired with unregisterListeners, otherwise the bus keeps a reference to this view
     * model after it is cleared.
     */
    fun registerListeners() {
        EventBusProvider.register(this)
    }

    fun unregisterListeners() {
        EventBusProvider.unregister(this)
    }

    /**
     * Both states carry adapter items, so the view can render Empty's information row the same way
     * as Showing's rows.
     */
    sealed class CylinderEditKeyAccessViewState(val adapterItems: List<AdapterItem>) {
        class Showing(adapterItems: List<AdapterItem>) : CylinderEditKeyAccessViewState(adapterItems)
        class Empty(adapterItems: List<AdapterItem>) : CylinderEditKeyAccessViewState(adapterItems)
    }

    sealed class DialogState {
        data class Success(@StringRes val messageId: Int) : DialogState()
        data class Error(val errorCode: ErrorCode) : DialogState()
    }
}
