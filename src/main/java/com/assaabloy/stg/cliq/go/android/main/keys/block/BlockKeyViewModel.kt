/*
 * Drives a two-step key-blocking flow: the user picks an unblocked key to block, then picks an
 * updater key that can carry the block. Connect and disconnect callbacks from the connected-device
 * register rebuild both pick lists on an IO coroutine, and the lists are published as LiveData
 * view states. Outcome events from the event bus become dialog states. keyToBlock is lateinit, so
 * setKeyToBlockUuid must run before refreshUpdaterKeyList, isAnyAffectedCylinders or
 * keyToBlockUuid are used.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.block

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.keyupdater.services.AvailableKeyService
import com.assaabloy.stg.cliq.go.android.keyupdater.state.ConnectedDeviceRegister
import com.assaabloy.stg.cliq.go.android.main.keys.block.messages.BlockKeySucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyStateFailed
import com.assaabloy.stg.cliq.go.android.main.adapterItems.InformationAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.KeyAdapterItem
import com.assaabloy.stg.cliq.go.android.main.comparator.KeyStateNameMarkingComparator
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemPredicate
import com.assaabloy.stg.cliq.go.android.main.util.AffectedCylindersCalculator
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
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

class BlockKeyViewModel : ViewModel(), ConnectedDeviceRegister.KeyListener {

    /**
     * Check this before reading keyToBlockUuid or calling refreshUpdaterKeyList, because reading
     * an unset lateinit property throws UninitializedPropertyAccessException.
     */
    val hasKeyToBlock: Boolean
        get() = ::keyToBlock.isInitialized

    val hasUpdaterKey: Boolean
        get() = ::updaterKey.isInitialized

    /**
     * Throws if no key to block has been chosen yet, so guard it with hasKeyToBlock.
     */
    val keyToBlockUuid: String
        get() = keyToBlock.uuid

    val updaterKeyUuid: String
        get() = updaterKey.uuid

    /**
     * Both refresh methods read this key's blocked flag to detect that the chosen key was blocked
     * by another change.
     */
    lateinit var keyToBlock: KeyDto
    lateinit var updaterKey: KeyDto

    internal val keyRepository: Repository<KeyDto> = KeyRepository
    internal val availableKeyService = AvailableKeyService.getInstance()
    private val connectedDeviceRegister = availableKeyService.connectedDeviceRegister

    /**
     * The underscore fields are the writable side, and the public LiveData exposes them read-only.
     * Refreshes run on Dispatchers.IO, so every update goes through postValue.
     */
    internal val _dialogState = MutableLiveData<DialogState>()
    val dialogState: LiveData<DialogState> = _dialogState

    internal val _possibleKeysToBlockLiveData = MutableLiveData<SelectBlockedKeyViewState>()
    val possibleKeysToBlockLiveData: LiveData<SelectBlockedKeyViewState> = _possibleKeysToBlockLiveData

    internal val _selectUpdaterKeyViewState = MutableLiveData<SelectUpdaterKeyViewState>()
    val selectUpdaterKeyViewState: LiveData<SelectUpdaterKeyViewState> = _selectUpdaterKeyViewState

    /**
     * Shared by both refresh methods. Changing it does not rebuild any list by itself, so the
     * caller must call the matching refresh afterwards.
     */
    var searchQuery = ""

    /**
     * Requires keyToBlock to be set, or the lateinit access throws.
     */
    fun isAnyAffectedCylinders(): Boolean {
        return AffectedCylindersCalculator().isAnyAffectedCylindersForBlocking(keyToBlock)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BlockKeySucceeded) {
        // Picks the success message. An assignment always wins. Without one, the text depends on
        // whether cylinders were affected. For example, isAssignment false with affected cylinders
        // gives block_key_success_no_assignment.
        val resId = if (event.isAssignment) {
            R.string.block_key_success_with_assignment
        } else {
            if (event.hasAffectedCylinders()) {
                R.string.block_key_success_no_assignment
            } else {
                R.string.block_key_success_no_affected
            }

        }

        _dialogState.postValue(DialogState.Success(resId))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyStateFailed) {
        // Passes the failure's error code straight to the dialog.
        _dialogState.postValue(DialogState.Error(event.errorCode))
    }

    /**
     * Rebuilds the lists off the main thread. The updater list is only rebuilt once a key to block
     * exists, because refreshUpdaterKeyList reads keyToBlock without a guard.
     */
    override fun onKeyConnected(keyId: CliqIdentity) {
        viewModelScope.launch(Dispatchers.IO) {
            refreshPossibleKeysToBlock()
            if (hasKeyToBlock) refreshUpdaterKeyList()
        }
    }

    override fun onKeyDisconnected(keyId: CliqIdentity) {
        viewModelScope.launch(Dispatchers.IO) {
            refreshPossibleKeysToBlock()
            if (hasKeyToBlock) refreshUpdaterKeyList()
        }
    }

    /**
     * If the chosen key is already blocked, it reports CONCURRENT_MODIFICATION and leaves the
     * previous list state in place. Otherwise it lists all unblocked keys from the repository,
     * sorts them, filters them by searchQuery and posts the grouped result.
     */
    suspend fun refreshPossibleKeysToBlock() = coroutineScope {
        if (hasKeyToBlock && keyToBlock.isBlocked()) {
            _dialogState.postValue(DialogState.Error(ErrorCode.CONCURRENT_MODIFICATION))
        } else {
            val unblockedKeys = keyRepository.list().filterNot { it.isBlocked() }

            val allItems = unblockedKeys.sortedWith(KeyStateNameMarkingComparator())

            val itemsMatchingSearchQuery = allItems.filterOnSearchQuery(searchQuery)

            // Fallback when a non-blank query matches nothing exactly. Similar matches are
            // searched over the whole sorted list and shown under a single suggestion header whose
            // predicate accepts every key. A blank query never takes this branch, so an empty list
            // with no query falls through to the not-available message.
            val state = if (itemsMatchingSearchQuery.isEmpty() && !searchQuery.isBlank()) {
                val similarSearchQuery = allItems.filterOnSimilarSearchQuery(searchQuery)
                val adapterItems = similarSearchQuery.groupWithAdapterItemPredicate(
                        { item: KeyDto -> KeyAdapterItem(item) },
                        AdapterItemPredicate(
                                R.string.search_suggestion_header) { _ -> true })

                val items = adapterItems.addInformationAdapterItemIfListNotEmpty(R.string.generic_list_empty)

                // If grouping the similar matches yields no items, a single generic empty-list row
                // is shown instead.
                if (items.isNotEmpty()) {
                    SelectBlockedKeyViewState.Showing(items)
                } else {
                    SelectBlockedKeyViewState.Empty(listOf(InformationAdapterItem(R.string.generic_list_empty)))
                }
            } else {
                if (itemsMatchingSearchQuery.isNotEmpty()) {
                    // Groups the matches in two sections: keys the register reports as connected,
                    // and a catch-all whose predicate accepts any key.
                    val adapterItems = itemsMatchingSearchQuery.groupWithAdapterItemPredicate(
                            { item -> KeyAdapterItem(item) },
                            AdapterItemPredicate(R.string.com_connected_key) {
                                availableKeyService.connectedDeviceRegister.isKeyConnected(it.cliqIdentity)
                            },
                            AdapterItemPredicate(R.string.generic_available) { _ -> true }
                    )

                    SelectBlockedKeyViewState.Showing(adapterItems)
                } else {
                    // Reached when there is no query and no unblocked key, or when the query
                    // matches nothing at all.
                    SelectBlockedKeyViewState.Empty(listOf(InformationAdapterItem(R.string.block_key_not_available_for_blocking)))
                }
            }

            _possibleKeysToBlockLiveData.postValue(state)
        }
    }

    /**
     * Same pipeline as refreshPossibleKeysToBlock, but the candidates come from KeyUtil for the
     * chosen keyToBlock. keyToBlock must therefore be set, and onKeyConnected and
     * onKeyDisconnected check hasKeyToBlock first.
     */
    suspend fun refreshUpdaterKeyList() = coroutineScope {
        // A key blocked elsewhere while the user picks an updater key ends the flow with a
        // concurrent-modification error, and no list state is posted.
        if (keyToBlock.isBlocked) {
            _dialogState.postValue(DialogState.Error(ErrorCode.CONCURRENT_MODIFICATION))
        } else {
            val allItems = KeyUtil.getAssignableUpdaterKeysForBlockingKey(keyToBlock).sortedWith(KeyStateNameMarkingComparator())

            val itemsMatchingSearchQuery = allItems.filterOnSearchQuery(searchQuery)

            val state = if (itemsMatchingSearchQuery.isEmpty() && !searchQuery.isBlank()) {
                val similarSearchQuery = allItems.filterOnSimilarSearchQuery(searchQuery)
                val adapterItems = similarSearchQuery.groupWithAdapterItemPredicate(
                        { item: KeyDto -> KeyAdapterItem(item) },
                        AdapterItemPredicate(
                                R.string.search_suggestion_header) { _ -> true })

                val items = adapterItems.addInformationAdapterItemIfListNotEmpty(R.string.generic_list_empty)

                if (items.isNotEmpty()) {
                    SelectUpdaterKeyViewState.Showing(items)
                } else {
                    SelectUpdaterKeyViewState.Empty(listOf(InformationAdapterItem(R.string.generic_list_empty)))
                }
            } else {
                if (itemsMatchingSearchQuery.isNotEmpty()) {
                    val adapterItems = itemsMatchingSearchQuery.groupWithAdapterItemPredicate(
                            { item -> KeyAdapterItem(item) },
                            AdapterItemPredicate(R.string.com_connected_key) {
                                availableKeyService.connectedDeviceRegister.isKeyConnected(it.cliqIdentity)
                            },
                            AdapterItemPredicate(R.string.generic_available) { _ -> true }
                    )

                    SelectUpdaterKeyViewState.Showing(adapterItems)
                } else {
                    // Uses a carrying-specific message, unlike the blocking list's not-available
                    // text.
                    SelectUpdaterKeyViewState.Empty(listOf(InformationAdapterItem(R.string.block_key_not_available_for_carrying)))
                }
            }

            _selectUpdaterKeyViewState.postValue(state)
        }
    }

    /**
     * Replaces the current selection; later refreshes and the cylinder check use the key loaded
     * here.
     */
    fun setKeyToBlockUuid(uuid: String) {
        keyToBlock = keyRepository.nullSafeGet(uuid)
    }

    fun setUpdaterKeyUuid(uuid: String) {
        updaterKey = keyRepository.nullSafeGet(uuid)
    }

    /**
     * Enables the two onEvent handlers. Pair it with unregisterEventBusListeners so the bus does
     * not keep delivering to this view model.
     */
    fun registerEventBusListeners() {
        EventBusProvider.register(this)
    }

    fun unregisterEventBusListeners() {
        EventBusProvider.unregister(this)
    }

    /**
     * The tag identifies this registration, and unregisterListeners must be called with the same
     * tag to remove it.
     */
    fun registerListeners(tag: String) {
        connectedDeviceRegister.registerKeyListener(tag, this)
    }

    fun unregisterListeners(tag: String) {
        connectedDeviceRegister.unregisterKeyListener(tag)
    }

    /**
     * Success carries a string resource id for the message, and Error carries the failure's
     * ErrorCode.
     */
    sealed class DialogState {
        data class Success(val messageResId: Int) : DialogState()
        data class Error(val errorCode: ErrorCode) : DialogState()
    }

    /**
     * Both states carry adapter items. In the shown code, Empty always holds one information row
     * with the reason the list is empty.
     */
    sealed class SelectBlockedKeyViewState(val adapterItems: List<AdapterItem>) {
        class Showing(adapterItems: List<AdapterItem>) : SelectBlockedKeyViewState(adapterItems)
        class Empty(adapterItems: List<AdapterItem>) : SelectBlockedKeyViewState(adapterItems)
    }

    /**
     * Mirrors SelectBlockedKeyViewState for the updater-key list, so the screen can render both
     * lists the same way.
     */
    sealed class SelectUpdaterKeyViewState(val adapterItems: List<AdapterItem>) {
        class Showing(adapterItems: List<AdapterItem>) : SelectUpdaterKeyViewState(adapterItems)
        class Empty(adapterItems: List<AdapterItem>) : SelectUpdaterKeyViewState(adapterItems)
    }
}
