/*
 * Builds the list of keys a user can pick to assign to a set of selected cylinders, and reports
 * the results of saving. refreshList reads the selected cylinders and all keys from the
 * repositories. It drops blocked keys and keys already in current or removed unauthorized state on
 * any selected cylinder, then filters by searchQuery, groups the rest into adapter items and posts
 * EMPTY or SHOWING to viewState. Key connect and disconnect callbacks re-run refreshList on the IO
 * dispatcher, while EventBus events post either a refresh request to actionState or a SUCCESS or
 * ERROR state. selectedCylinderUuids must be set before any refresh, and registerListerners and
 * unregisterListeners are meant to be called in pairs.
 */
package com.assaabloy.stg.cliq.go.android.main.tasklist.assign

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
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.CliqKeyStatusUpdated
import com.assaabloy.stg.cliq.go.android.keyupdater.services.AvailableKeyService
import com.assaabloy.stg.cliq.go.android.keyupdater.state.ConnectedDeviceRegister
import com.assaabloy.stg.cliq.go.android.main.adapterItems.InformationAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.KeyAdapterItem
import com.assaabloy.stg.cliq.go.android.main.comparator.KeyStateNameMarkingComparator
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderAssignedKeyFailed
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderAssignedKeySuccess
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

class TaskAssignViewModel : ViewModel(),
    ConnectedDeviceRegister.KeyListener {

    private val logger = Logger(this, "TaskAssignFragment")

    /**
     * Must be assigned before refreshList runs, because reading an unset lateinit property throws
     * UninitializedPropertyAccessException.
     */
    lateinit var selectedCylinderUuids: ArrayList<String>

    //If there will be more than one key to assign, chane this to a list.
    lateinit var keyToAssign: String

    /**
     * An empty or blank query skips the similar-match fallback in refreshList, so the normal
     * grouped list is shown.
     */
    var searchQuery = ""

    /**
     * EMPTY and SHOWING carry adapter items, SUCCESS carries a string resource id and ERROR
     * carries an error code.
     */
    sealed class TaskAssignFragmentViewState() {
        data class EMPTY(val adapterItems: List<AdapterItem>) : TaskAssignFragmentViewState()
        data class SHOWING(val adapterItems: List<AdapterItem>) : TaskAssignFragmentViewState()
        data class SUCCESS(val message: Int) : TaskAssignFragmentViewState()
        data class ERROR(val errorCode: ErrorCode) : TaskAssignFragmentViewState()
    }

    /**
     * A one-shot request asking the observer to reload repository data; nothing in this class
     * reacts to it.
     */
    sealed class ActionState {
        object RefreshRepositories : ActionState()
    }

    private val availableKeyService: AvailableKeyService = AvailableKeyService.getInstance()

    private val connectedDeviceRegister: ConnectedDeviceRegister =
        availableKeyService.connectedDeviceRegister

    private val cylinderRepository: Repository<CylinderDto> = CylinderRepository

    private val keyRepository: Repository<KeyDto> = KeyRepository

    private val _actionState = MutableLiveData<ActionState>()
    val actionState: LiveData<ActionState> = _actionState

    private val _viewState = MutableLiveData<TaskAssignFragmentViewState>()
    val viewState: LiveData<TaskAssignFragmentViewState> = _viewState

    /**
     * Lets callers check that keyToAssign was set before reading it.
     */
    val hasKeyToAssign: Boolean
        get() {
            return ::keyToAssign.isInitialized
        }

    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CliqKeyStatusUpdated) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // postValue can be called from any thread, and several posts made before the main thread
        // handles them collapse into the last one.
        _actionState.postValue(ActionState.RefreshRepositories)
    }

    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditCylinderAssignedKeyFailed) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // The !! throws NullPointerException if the event carries no error code.
        _viewState.postValue(TaskAssignFragmentViewState.ERROR(event.errorCode!!))
    }

    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditCylinderAssignedKeySuccess) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        _viewState.postValue(TaskAssignFragmentViewState.SUCCESS(R.string.generic_saving_succeeded))
    }

    override fun onKeyConnected(keyId: CliqIdentity) {
        // The refresh does repository reads, so it runs on IO, which is also why refreshList posts
        // its results instead of setting them directly.
        viewModelScope.launch(Dispatchers.IO) {
            refreshList()
        }
    }

    override fun onKeyDisconnected(keyId: CliqIdentity) {
        viewModelScope.launch(Dispatchers.IO) {
            refreshList()
        }
    }

    suspend fun refreshList() = coroutineScope {
        //Get all keys that are unauthorized on the cylinders.
        val allUnauthorizedKeys =
            selectedCylinderUuids.flatMap { cylinderUuid ->
                cylinderRepository.nullSafeGet(cylinderUuid).unauthorizedKeys
            }

        //Uuids of the unauthorized keys in current or removed state,
        //these keys are left out of the list.
        val unauthorizedKeyUuids =
            allUnauthorizedKeys.filter { it.isCurrentState || it.isRemovedState }
                .map { it.keyUuid }.toSet()

        // For example, if a selected cylinder lists key K1 in current state and K2 in another
        // state, K1 is hidden while K2 stays unless it is blocked.
        val keys =
            keyRepository.list()
                .filter { !it.isBlocked && !unauthorizedKeyUuids.contains(it.uuid) }
                .sortedWith(KeyStateNameMarkingComparator())

        val withFilterOnSearchQuery =
            keys.filterOnSearchQuery(searchQuery)

        // A non-blank query with no direct match falls back to similar matches, shown under the
        // suggestion header.
        val adapterItems =
            if (withFilterOnSearchQuery.isEmpty() && !searchQuery.isBlank()) {
                keys.filterOnSimilarSearchQuery(searchQuery)
                    .groupWithAdapterItemPredicate(
                        { item: KeyDto -> KeyAdapterItem(item) },
                        AdapterItemPredicate(R.string.search_suggestion_header) { true })
                    .addInformationAdapterItemIfListNotEmpty(R.string.key_list_empty_after_filter)
            } else {
                // Connected keys get the connected header, and the always-true predicate serves as
                // a catch-all group for the rest.
                withFilterOnSearchQuery
                    .groupWithAdapterItemPredicate(
                        { item: KeyDto -> KeyAdapterItem(item) },
                        AdapterItemPredicate(R.string.com_connected_key) { key -> connectedDeviceRegister.isKeyConnected(key.cliqIdentity) },
                        AdapterItemPredicate(R.string.generic_available) { true }
                    )
            }

        // For example, query "abc" with no direct or similar match yields an empty list and so
        // EMPTY with the after-filter message. An empty query shows the generic empty message, but
        // a query of spaces still shows the after-filter one.
        if (adapterItems.isEmpty()) {
            _viewState.postValue(
                TaskAssignFragmentViewState.EMPTY(listOf(InformationAdapterItem(if (searchQuery.isEmpty()) R.string.generic_list_empty else R.string.key_list_empty_after_filter))))
        } else {
            _viewState.postValue(TaskAssignFragmentViewState.SHOWING(adapterItems))
        }
    }

    fun registerListerners() {
        // The same tag must be passed to unregisterKeyListener to remove this listener.
        connectedDeviceRegister.registerKeyListener("TaskAssignFragment", this)
        // Registering only if not already registered allows this method to be called again without
        // a duplicate EventBus registration.
        EventBusProvider.registerIfNotRegistered(this)
    }

    fun unregisterListeners() {
        connectedDeviceRegister.unregisterKeyListener("TaskAssignFragment")
        EventBusProvider.unregister(this)
    }
}
