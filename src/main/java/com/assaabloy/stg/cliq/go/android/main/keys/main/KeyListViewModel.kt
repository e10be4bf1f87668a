/*
 * Turns the keys held by a KeyListModel into list view states for a key screen. Each refresh
 * applies the active filter, sorts the keys, applies the search query and groups the result under
 * headers. EventBus edit and refresh events, connected-key changes and BLE or USB PD status
 * changes all go through requestRefreshViewState, which runs refreshViewState on the main
 * dispatcher. Two LiveData streams are published: one for the list, and one for a loading or error
 * dialog. registerListeners and unregisterListeners are a pair keyed by TAG, so events reach this
 * object only between the two calls.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.cache.notify.MacAddress
import app.key.CliqIdentity
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd.BlePdStatus
import com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd.UsbPdStatus
import com.assaabloy.stg.cliq.go.android.keyupdater.state.ConnectedDeviceRegister
import com.assaabloy.stg.cliq.go.android.keyupdater.state.KeyContainerStatusRegister
import com.assaabloy.stg.cliq.go.android.main.adapterItems.InformationAdapterItem
import com.assaabloy.stg.cliq.go.android.main.comparator.KeyListComparator
import com.assaabloy.stg.cliq.go.android.main.keys.main.KeyListFragment.FilterId
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyAuthorizationsSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyNameSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyValiditySucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.KeysRefreshedFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.KeysRefreshedSucceeded
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemPredicate
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import com.assaabloy.stg.cliq.go.android.main.util.addInformationAdapterItemIfListNotEmpty
import com.assaabloy.stg.cliq.go.android.main.util.filterOnSimilarSearchQuery
import com.assaabloy.stg.cliq.go.android.main.util.filterOnSearchQuery
import com.assaabloy.stg.cliq.go.android.main.util.groupWithAdapterItemPredicate
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class KeyListViewModel : ViewModel(),
    ConnectedDeviceRegister.KeyListener,
    KeyContainerStatusRegister.Listener
{
    companion object {
        /**
         * Used both as the log tag and as the key under which this object registers with the
         * device and container-status registers.
         */
        const val TAG = "KeyListFragmentViewMode"
    }

    // Only this class writes the mutable backing fields; observers get the read-only LiveData
    // views below.
    private val _keyFragmentViewState = MutableLiveData<KeyFragmentViewState>()
    val keyFragmentViewState: LiveData<KeyFragmentViewState> = _keyFragmentViewState

    private val _dialogViewState = MutableLiveData<DialogViewState>()
    val dialogViewState: LiveData<DialogViewState> = _dialogViewState

    private val logger = Logger(this, TAG)

    private val keyListModel = KeyListModel()

    // Read at each refresh, so changing it only takes effect on the next refreshViewState call.
    var searchQuery = ""

    // Like searchQuery, this is only read during a refresh, so setting it does not update the list
    // by itself.
    var activeFilterId = FilterId.ALL

    // The when is exhaustive over FilterId; ALL returns the same list unchanged.
    private fun filterKeys(keys: List<KeyDto>): List<KeyDto> {
        return when (activeFilterId) {
            FilterId.HANDED_OUT -> keys.filter { it.isHandedOut }
            FilterId.IN_STOCK -> keys.filter { it.isInStock }
            FilterId.BLOCKED -> keys.filter { it.isBlocked }
            FilterId.ALL -> keys
        }
    }

    // Fallback used when the exact search matched nothing: similar matches of the filtered, sorted
    // keys are grouped under one suggestion header whose predicate accepts every key.
    private fun getKeyFragmentViewStateForEmptyResultAndNonEmptySearchQuery(filteredKeys: List<KeyDto>): KeyFragmentViewState {
        val adapterItems = filteredKeys.filterOnSimilarSearchQuery(searchQuery).groupWithAdapterItemPredicate(
            { KeyListAdapter.KeyAndConnectedDeviceRegisterHolder(it, keyListModel.connectedDeviceRegister) },
            AdapterItemPredicate(R.string.search_suggestion_header) { true },
        ).addInformationAdapterItemIfListNotEmpty(R.string.generic_list_empty)

        // If nothing similar exists either, the message depends on the filter, e.g. the BLOCKED
        // filter with no similar keys gives key_list_empty_after_search_and_filter, while ALL
        // gives generic_list_empty.
        return if (!adapterItems.isEmpty()) {
            KeyFragmentViewState.Showing(adapterItems)
        } else if (activeFilterId != FilterId.ALL) {
            KeyFragmentViewState.Empty(listOf(InformationAdapterItem(R.string.key_list_empty_after_search_and_filter)))
        } else {
            KeyFragmentViewState.Empty(listOf(InformationAdapterItem(R.string.generic_list_empty)))
        }
    }

    // Dispatchers.Main is required because refreshViewState assigns LiveData.value, which must
    // happen on the main thread; viewModelScope cancels pending refreshes once the ViewModel is
    // cleared.
    private fun requestRefreshViewState() {
        viewModelScope.launch(Dispatchers.Main) {
            refreshViewState()
        }
    }

    // region BLE PD status

    override fun onBlePdStatusChanged(macAddress: MacAddress, status: BlePdStatus) {
        logger.verbose("onBlePdStatusChanged(macAddress=[$macAddress], status=[$status)")
        requestRefreshViewState()
    }

    // endregion

    // region EventBus

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyAuthorizationsSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // A failed authorization edit leaves the list as it is.
        if (event.isSuccess) {
            requestRefreshViewState()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyNameSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        if (event.isSuccess) {
            requestRefreshViewState()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyValiditySucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // Unlike the name and authorization handlers, this one refreshes without checking
        // isSuccess.
        requestRefreshViewState()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: KeysRefreshedFailed) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // A failed refresh only raises the error dialog; the current list state is left in place.
        _dialogViewState.value = DialogViewState.Error(event.errorCode)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: KeysRefreshedSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        requestRefreshViewState()
    }

    // endregion

    // region KeyListener

    override fun onKeyConnected(keyId: CliqIdentity) {
        logger.debug("onKeyConnected(keyId=[$keyId])")
        requestRefreshViewState()
    }

    override fun onKeyDisconnected(keyId: CliqIdentity) {
        logger.debug("onKeyDisconnected(keyId=[$keyId])")
        requestRefreshViewState()
    }

    // endregion

    // region USB PD status

    override fun onUsbPdStatusChanged(serialNumber: String, status: UsbPdStatus) {
        logger.verbose("onUsbPdStatusChanged(serialNumber=[$serialNumber], status=[$status)")
        requestRefreshViewState()
    }

    // endregion

    suspend fun refreshViewState() {
        coroutineScope {
            // Loading is shown first and is replaced by None at the end, after the list state has
            // been set.
            _dialogViewState.value = DialogViewState.Loading
            // The sorted list is kept without the search applied so the suggestion fallback can
            // search it for similar keys.
            val sortedKeys = filterKeys(keyListModel.getKeys()).sortedWith(KeyListComparator())
            val filteredKeys = sortedKeys.filterOnSearchQuery(searchQuery)
            // Cases are checked in order: no match with a non-blank query gives suggestions; any
            // match gives grouped sections (connected, to be blocked in cylinder, needs update if
            // a job is pending and the key is not blocked, with started tasks, then other, whose
            // predicate accepts every key); otherwise an empty message. A query of only spaces
            // counts as blank, so it falls to the empty-message branches.
            _keyFragmentViewState.value = if (filteredKeys.isEmpty() && searchQuery.isNotBlank()) {
                getKeyFragmentViewStateForEmptyResultAndNonEmptySearchQuery(sortedKeys)
            } else if (filteredKeys.isNotEmpty()) KeyFragmentViewState.Showing(
                adapterItems = filteredKeys.groupWithAdapterItemPredicate(
                    { KeyListAdapter.KeyAndConnectedDeviceRegisterHolder(it, keyListModel.connectedDeviceRegister) },
                    AdapterItemPredicate(R.string.com_connected_key) { key -> keyListModel.connectedDeviceRegister.isKeyConnected(key.cliqIdentity) },
                    AdapterItemPredicate(R.string.generic_to_be_blocked_in_cylinder) { key -> KeyUtil.isKeyHarmful(key) },
                    AdapterItemPredicate(R.string.generic_need_update) { key -> key.hasPendingJob() && !key.isBlocked },
                    AdapterItemPredicate(R.string.generic_with_tasks) { key -> key.hasStartedTasks() },
                    AdapterItemPredicate(R.string.generic_other) { true },
                ),
            ) else if (activeFilterId != FilterId.ALL) {
                // The message differs from the unfiltered case so the screen can tell the filter
                // caused the empty list.
                KeyFragmentViewState.Empty(listOf(InformationAdapterItem(R.string.key_list_empty_after_filter)))
            } else {
                KeyFragmentViewState.Empty(listOf(InformationAdapterItem(R.string.key_list_empty)))
            }
            // Set only after the list state is assigned, so the dialog clears once the new list is
            // in place.
            _dialogViewState.value = DialogViewState.None
        }
    }

    // Listeners are keyed by TAG in both registers, which lets unregisterListeners remove them
    // with the same key.
    fun registerListeners() {
        EventBusProvider.registerIfNotRegistered(this)
        keyListModel.connectedDeviceRegister.registerKeyListener(TAG, this)
        keyListModel.registerKeyContainerStatusRegisterListener(TAG, this)
    }

    // Mirrors registerListeners in the same order; after this, neither the events nor the register
    // callbacks trigger refreshes.
    fun unregisterListeners() {
        EventBusProvider.unregister(this)
        keyListModel.connectedDeviceRegister.unregisterKeyListener(TAG)
        keyListModel.unregisterKeyContainerStatusRegisterListener(TAG)
    }

    // Both states carry adapter items; Empty holds a single InformationAdapterItem with the
    // message to show, and Showing holds the grouped or suggested keys.
    sealed class KeyFragmentViewState(val adapterItems: List<AdapterItem>) {
        class Showing(adapterItems: List<AdapterItem>) : KeyFragmentViewState(adapterItems)
        class Empty(adapterItems: List<AdapterItem>) : KeyFragmentViewState(adapterItems)
    }

    // Drives a dialog separate from the list: Loading during a refresh, Error carrying the failed
    // refresh's code, and None when nothing is shown.
    sealed class DialogViewState {
        object Loading : DialogViewState()
        data class Error(val errorCode: ErrorCode) : DialogViewState()
        object None : DialogViewState()
    }
}
