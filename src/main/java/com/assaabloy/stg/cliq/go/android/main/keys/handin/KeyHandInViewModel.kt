/*
 * Builds the list of handed-out keys that can be handed back in, and reports the result of a
 * hand-in as dialog state. refreshList reads the key repository, filters and groups the keys by
 * search query and connection state, then posts a KeyHandInViewState to keysAvailableForHandin.
 * Refreshes run whenever the connected-device register reports a key connecting or disconnecting,
 * which only happens after registerKeyListener. Hand-in success and failure events from the event
 * bus become DialogState values, but only while registerEventBusListener is in effect.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.keyupdater.services.AvailableKeyService
import com.assaabloy.stg.cliq.go.android.keyupdater.state.ConnectedDeviceRegister
import com.assaabloy.stg.cliq.go.android.main.adapterItems.InformationAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.KeyAdapterItem
import com.assaabloy.stg.cliq.go.android.main.comparator.KeyStateNameMarkingComparator
import com.assaabloy.stg.cliq.go.android.main.keys.handin.messages.HandinSucceeded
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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class KeyHandInViewModel : ViewModel(), ConnectedDeviceRegister.KeyListener {

    private val keyRepository: com.assaabloy.stg.cliq.go.android.dataprovider.Repository<KeyDto> =
        KeyRepository
    private val connectedDeviceRegister: ConnectedDeviceRegister =
        AvailableKeyService.getInstance().connectedDeviceRegister

    val keysAvailableForHandin: LiveData<KeyHandInViewState>
        get() = _keysAvailableForHandin

    private val _keysAvailableForHandin: MutableLiveData<KeyHandInViewState> = MutableLiveData()

    /**
     * Each assignment also reloads keyDto from the repository, so the two always refer to the same
     * key after a set.
     */
    var keyToHandInUuid: String? = null
        set(value) {
            field = value
            keyDto = keyRepository.nullSafeGet(value)
        }

    /**
     * Only assigned through the keyToHandInUuid setter, so reading it before that setter has run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var keyDto: KeyDto

    var shouldResetKey = false

    /**
     * Read by refreshList on each call; changing it does not refresh the list by itself.
     */
    var searchQuery = ""

    private val _summaryViewState: MutableLiveData<DialogState> = MutableLiveData()
    val summaryViewState: LiveData<DialogState>
        get() = _summaryViewState

    fun registerEventBusListener() {
        EventBusProvider.register(this)
    }

    fun unregisterEventBusListener() {
        EventBusProvider.unregister(this)
    }

    /**
     * The same tag must be passed to unregisterKeyListener, since the register removes listeners
     * by tag.
     */
    fun registerKeyListener(tag: String) {
        connectedDeviceRegister.registerKeyListener(tag, this)
    }

    fun unregisterKeyListener(tag: String) {
        connectedDeviceRegister.unregisterKeyListener(tag)
    }

    override fun onKeyConnected(keyId: CliqIdentity) {
        // The refresh runs on the IO dispatcher in viewModelScope, so it is cancelled when the
        // view model is cleared.
        viewModelScope.launch(Dispatchers.IO) { refreshList() }
    }

    override fun onKeyDisconnected(keyId: CliqIdentity) {
        viewModelScope.launch(Dispatchers.IO) { refreshList() }
    }

    suspend fun refreshList() = coroutineScope {
        // Only handed-out keys are candidates, and their sort order is kept through the later
        // filtering and grouping.
        val dtos =
            keyRepository
                .list()
                .filter { it.isHandedOut }
                .sortedWith(KeyStateNameMarkingComparator())

        val filterOnSearchQuery = dtos.filterOnSearchQuery(searchQuery)

        // No direct match for the query: offer similar keys as suggestions
        val newState =
            if (filterOnSearchQuery.isEmpty() && !searchQuery.isBlank()) dtos
                .filterOnSimilarSearchQuery(searchQuery)
                .groupWithAdapterItemPredicate(
                    { KeyAdapterItem(it) },
                    AdapterItemPredicate(R.string.search_suggestion_header) { true }
                )
                .addInformationAdapterItemIfListNotEmpty(R.string.generic_list_empty)
                .takeIf { it.isNotEmpty() }
                ?.let { KeyHandInViewState.Showing(it) }
                ?: KeyHandInViewState.Empty(listOf(InformationAdapterItem(R.string.generic_list_empty)))
            else
                filterOnSearchQuery.takeIf { it.isNotEmpty() }?.let {
                    KeyHandInViewState.Showing(
                        it.groupWithAdapterItemPredicate(
                            { KeyAdapterItem(it) },
                            AdapterItemPredicate(R.string.com_connected_key) { key ->
                                connectedDeviceRegister.isKeyConnected(key.cliqIdentity)
                            },
                            AdapterItemPredicate(R.string.generic_available) { true }
                        )
                    )
                }
                    ?: KeyHandInViewState.Empty(
                        listOf(InformationAdapterItem(R.string.hand_out_select_key_list_empty))
                    )

        // postValue is required because this runs on a background thread. Observers get only the
        // latest state if several refreshes finish close together.
        _keysAvailableForHandin.postValue(newState)
    }

    /**
     * Delivered on the main thread, and only while this view model is registered with the event
     * bus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: HandinSucceeded) {
        _summaryViewState.postValue(DialogState.Done(R.string.generic_saving_succeeded))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyStateFailed) {
        _summaryViewState.postValue(DialogState.Error(event.errorCode))
    }

    /**
     * Both states carry adapter items, so the view can render either one. In the states this class
     * builds, Empty holds a single information item.
     */
    sealed class KeyHandInViewState(val adapterItems: List<AdapterItem>) {
        class Showing(adapterItems: List<AdapterItem>) : KeyHandInViewState(adapterItems)
        class Empty(adapterItems: List<AdapterItem>) : KeyHandInViewState(adapterItems)
    }

    sealed class DialogState {
        /**
         * message is a string resource id, for example R.string.generic_saving_succeeded.
         */
        data class Done(val message: Int) : DialogState()
        data class Error(val errorCode: ErrorCode) : DialogState()
    }
}
