/*
 * Holds the list and dialog state for editing which cylinders the key named by keyUuid can access.
 * refreshAdapterItems reads every cylinder from the repository, sorts and filters them by
 * searchQuery, and posts a Showing or Empty state of adapter items. When nothing matches a
 * non-blank query, it offers similar cylinders as suggestions instead. Save results arrive as
 * event-bus events and become dialog states, so registerListeners and unregisterListeners must
 * bracket the period in which those events are wanted.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.access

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
import com.assaabloy.stg.cliq.go.android.main.adapterItems.CylinderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.InformationAdapterItem
import com.assaabloy.stg.cliq.go.android.main.comparator.CylinderListComparator
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyAuthorizationsFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyAuthorizationsSucceeded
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

class KeyEditCylinderAccessViewModel : ViewModel() {
    /**
     * Results of saving authorizations: Success carries a string resource id to show, and Error
     * carries the code taken from the failure event.
     */
    sealed class DialogState {
        data class Success(val messageId: Int) : DialogState()
        data class Error(val errorCode: ErrorCode) : DialogState()
    }

    /**
     * Both states carry adapter items; getCurrentlyShowingUuids reads cylinder ids only from
     * Showing, so items inside an Empty state are never counted.
     */
    sealed class KeyEditCylinderAccessViewState(val adapterItems: List<AdapterItem>) {
        class Showing(adapterItems: List<AdapterItem>) : KeyEditCylinderAccessViewState(adapterItems)
        class Empty(adapterItems: List<AdapterItem>) : KeyEditCylinderAccessViewState(adapterItems)
    }

    private val _keyEditCylinderAccessViewState = MutableLiveData<KeyEditCylinderAccessViewState>()
    val keyEditCylinderAccessViewState: LiveData<KeyEditCylinderAccessViewState> = _keyEditCylinderAccessViewState

    private val _dialogState = MutableLiveData<DialogState>()
    val dialogState: LiveData<DialogState> = _dialogState

    /**
     * Must be assigned before getKeyDto runs, because getCheckedIds and getKeyDisplayName would
     * otherwise throw UninitializedPropertyAccessException.
     */
    lateinit var keyUuid: String
    /**
     * Read on each refresh; a blank query with no matches selects the cylinder_list_empty message
     * instead of suggestions.
     */
    var searchQuery = ""

    private val keyRepository: Repository<KeyDto> = KeyRepository
    private val cylinderRepository: Repository<CylinderDto> = CylinderRepository

    private fun getKeyDto(): KeyDto = keyRepository.nullSafeGet(keyUuid)

    /**
     * The checked ids are the key's current cylinders plus any added ones, read fresh from the
     * repository on each call.
     */
    fun getCheckedIds(): Collection<String> = KeyUtil.getCurrentAndAddedCylinderUuids(getKeyDto())

    /**
     * Returns an empty list when no state has been posted yet (a null value falls to else) or when
     * the state is Empty; because postValue is asynchronous, a refresh that was just posted may
     * not be reflected yet.
     */
    fun getCurrentlyShowingUuids(): List<String> {
        return keyEditCylinderAccessViewState.value.let { state ->
            when (state) {
                is KeyEditCylinderAccessViewState.Showing -> state.adapterItems.filterIsInstance<CylinderAdapterItem>().map { it.cylinderDto.uuid }
                else -> emptyList()
            }
        }
    }

    /**
     * In-stock keys are shown by their marking, and others by KeyUtil's display name; each
     * getKeyDto call is a separate repository lookup.
     */
    fun getKeyDisplayName(): String = if (getKeyDto().isInStock) {
        getKeyDto().marking
    } else {
        KeyUtil.getDisplayName(getKeyDto())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyAuthorizationsFailed) {
        _dialogState.postValue(DialogState.Error(event.errorCode))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyAuthorizationsSucceeded) {
        _dialogState.postValue(DialogState.Success(R.string.generic_saving_succeeded))
    }

    /**
     * Example: for query "x" with no direct match, similar cylinders become a suggestion group
     * followed by a generic_list_empty information item; if none are similar, Empty is posted with
     * that item alone.
     */
    suspend fun refreshAdapterItems() {
        coroutineScope {
            // Sorting happens before any filtering, so both direct matches and suggestions keep
            // the comparator's order.
            val cylinderDtos = cylinderRepository.list().sortedWith(CylinderListComparator())
            val filteredCylinderDtos = cylinderDtos.filterOnSearchQuery(searchQuery)

            val newState = when {
                filteredCylinderDtos.isNotEmpty() -> KeyEditCylinderAccessViewState.Showing(
                    filteredCylinderDtos.groupWithAdapterItemPredicate(
                        { CylinderAdapterItem(it) },
                        AdapterItemPredicate(
                            R.string.generic_cylinder
                        ) { true })
                )

                searchQuery.isBlank() -> KeyEditCylinderAccessViewState.Empty(
                    listOf(InformationAdapterItem(R.string.cylinder_list_empty))
                )

                else -> {
                    // No direct match for the query: offer similar cylinders as suggestions
                    val filteredSimilarCylinders =
                        cylinderDtos.filterOnSimilarSearchQuery(searchQuery)

                    val list = filteredSimilarCylinders.groupWithAdapterItemPredicate(
                        { CylinderAdapterItem(it) },
                        AdapterItemPredicate(
                            R.string.search_suggestion_header
                        ) { true }).addInformationAdapterItemIfListNotEmpty(
                        R.string.generic_list_empty
                    )

                    // The list is empty only when the suggestion grouping produced nothing, so an
                    // information item was not appended.
                    if (list.isNotEmpty()) {
                        KeyEditCylinderAccessViewState.Showing(
                            list
                        )
                    } else {
                        KeyEditCylinderAccessViewState.Empty(
                            listOf(InformationAdapterItem(R.string.generic_list_empty))
                        )
                    }
                }
            }

            // postValue lets this be called off the main thread; observers receive only the latest
            // of several quick posts.
            _keyEditCylinderAccessViewState.postValue(newState)
        }
    }

    /**
     * Needed for the onEvent handlers to receive save results.
     */
    fun registerListeners() = EventBusProvider.register(this)

    fun unregisterListeners() = EventBusProvider.unregister(this)
}
