/*
 * Drives an access-log request screen where the user picks a cylinder and then an updater key for
 * it. Each refresh method asks AccessLogRequestModel for the sorted candidates, filters them by
 * searchQuery, falls back to similar-match suggestions when a non-blank query finds nothing, and
 * posts the result to its own LiveData. Request outcomes arrive as event-bus messages and are
 * turned into Done or Error view states. Key connect and disconnect callbacks trigger a key-list
 * refresh. cylinderUuid must be assigned before refreshKeySelection runs, and registerListeners
 * must be paired with unregisterListeners.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs.request

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.errors.ErrorMessageCreator
import com.assaabloy.stg.cliq.go.android.keyupdater.services.AvailableKeyService
import com.assaabloy.stg.cliq.go.android.keyupdater.state.ConnectedDeviceRegister
import com.assaabloy.stg.cliq.go.android.main.adapterItems.CylinderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.InformationAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.KeyAdapterItem
import com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs.AccessLogRequestViewState
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylinderAccessLogRequestFailed
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylinderAccessLogRequestSucceeded
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemPredicate
import com.assaabloy.stg.cliq.go.android.main.util.addInformationAdapterItemIfListNotEmpty
import com.assaabloy.stg.cliq.go.android.main.util.filterOnSearchQuery
import com.assaabloy.stg.cliq.go.android.main.util.filterOnSimilarSearchQuery
import com.assaabloy.stg.cliq.go.android.main.util.groupWithAdapterItemPredicate

import com.assaabloy.stg.cliq.android.common.util.ContextProvider
import app.key.CliqIdentity

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The constructor takes the key service and both repositories, with shared defaults, so they can
 * be replaced.
 */
class AccessLogRequestViewModel(
    private val availableKeyService: AvailableKeyService = AvailableKeyService.getInstance(),
    private val cylinderRepository: Repository<CylinderDto> = CylinderRepository,
    private val keyRepository: Repository<KeyDto> = KeyRepository,
) : ViewModel() {

    var cylinderUuid: String? = null
        set(value) {
            field = value
            // Every assignment looks the cylinder up again through nullSafeGet, so cylinder always
            // matches the last assigned id.
            cylinder = cylinderRepository.nullSafeGet(value)
        }

    var updaterKeyUuid: String? = null
        set(value) {
            field = value
            // The same lookup as for cylinderUuid, applied to the key repository; updaterKey
            // follows the last assigned id.
            updaterKey = keyRepository.nullSafeGet(value)
        }

    /**
     * Reading either lateinit property before its id setter has run throws
     * UninitializedPropertyAccessException; callers check hasCylinder or hasUpdaterKey first.
     */
    lateinit var cylinder: CylinderDto
    lateinit var updaterKey: KeyDto
    val hasCylinder get() = ::cylinder.isInitialized
    val hasUpdaterKey get() = ::updaterKey.isInitialized

    private val accessLogRequestModel = AccessLogRequestModel()

    private val logger = Logger(this, TAG)
    /**
     * Both refresh methods read this value, but changing it does not trigger a refresh; the caller
     * must call refreshCylinderSelection or refreshKeySelection again afterwards.
     */
    var searchQuery = ""

    private val cylinderSelectionMutableLiveData = MutableLiveData<CylinderSelectionViewState>()
    val cylinderSelectionLiveData: LiveData<CylinderSelectionViewState> =
        cylinderSelectionMutableLiveData

    private val updaterKeySelectionMutableLiveData = MutableLiveData<KeySelectionViewState>()
    val updaterKeySelectionLiveData: LiveData<KeySelectionViewState> =
        updaterKeySelectionMutableLiveData

    private val viewStateMutableLiveData = MutableLiveData<AccessLogRequestViewState>()
    val viewStateLiveData: LiveData<AccessLogRequestViewState> = viewStateMutableLiveData

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CylinderAccessLogRequestFailed) {
        logger.debug("onEvent(event=[$event])")
        // The failure event's errorCode is mapped to user-facing text through the application
        // context.
        val errorMessage = ErrorMessageCreator().getErrorMessage(ContextProvider.getApplicationContext(), event.errorCode)
        viewStateMutableLiveData.postValue(AccessLogRequestViewState.Error(errorMessage))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CylinderAccessLogRequestSucceeded) {
        logger.debug("onEvent(event=[$event])")
        // isAssignment selects between the two success texts.
        viewStateMutableLiveData.postValue(
            AccessLogRequestViewState.Done(
                ContextProvider.getString(if (event.isAssignment) R.string.request_audit_trail_success_with_assignment else R.string.request_audit_trail_success_no_assignment)
            )
        )
    }

    /**
     * This method gives three outcomes. A query that matches nothing but is non-blank yields
     * similar-name suggestions under a suggestion header, or Empty with the generic empty text if
     * none are similar. Any match yields Showing under the available header. Otherwise the result
     * is Empty with the no-cylinders text. For example, with a blank query and no selectable
     * cylinders, the first branch is skipped because the query is blank, so the else branch is
     * chosen.
     */
    suspend fun refreshCylinderSelection() = coroutineScope {
        val sortedSelectableCylinders = accessLogRequestModel.getSortedSelectableCylinders()
        val filteredAvailableCylinders =
            sortedSelectableCylinders.filterOnSearchQuery(searchQuery)
        val selectionViewState = when {
            // Suggestions are only searched for when the user actually typed something; a blank
            // query with no results means the list itself is empty.
            filteredAvailableCylinders.isEmpty() && searchQuery.isNotBlank() -> {
                val similarCylinders =
                    sortedSelectableCylinders.filterOnSimilarSearchQuery(searchQuery)
                val suggestedCylinders = similarCylinders
                    .groupWithAdapterItemPredicate(
                        { CylinderAdapterItem(it) },
                        AdapterItemPredicate<CylinderDto>(R.string.search_suggestion_header) { true }
                    )
                    .addInformationAdapterItemIfListNotEmpty(R.string.generic_list_empty)

                // This tests the list after the information item step, so the Empty branch is
                // taken only when that list is still empty.
                if (suggestedCylinders.isNotEmpty())
                    CylinderSelectionViewState.Showing(suggestedCylinders)
                else
                    CylinderSelectionViewState.Empty(
                        listOf(InformationAdapterItem(R.string.generic_list_empty))
                    )
            }
            filteredAvailableCylinders.isNotEmpty() -> CylinderSelectionViewState.Showing(
                filteredAvailableCylinders.groupWithAdapterItemPredicate(
                    { CylinderAdapterItem(it) },
                    AdapterItemPredicate<CylinderDto>(R.string.generic_available) { true }
                )
            )
            else -> CylinderSelectionViewState.Empty(
                listOf(InformationAdapterItem(R.string.cylinder_list_empty))
            )
        }
        // postValue is used because this runs on Dispatchers.IO when a key listener calls it. If
        // values are posted in quick succession, LiveData delivers only the last one.
        cylinderSelectionMutableLiveData.postValue(selectionViewState)
    }

    /**
     * This reads the lateinit cylinder, so it throws if cylinderUuid was never assigned. The
     * branches mirror refreshCylinderSelection, using key texts instead.
     */
    suspend fun refreshKeySelection() = coroutineScope {
        val sortedSelectableUpdaterKeys = accessLogRequestModel.getSortedSelectableUpdaterKeys(cylinder)
        val filteredSortedSelectableUpdaterKeys =
            accessLogRequestModel.getSortedSelectableUpdaterKeys(cylinder).filterOnSearchQuery(searchQuery)
        val selectionViewState = when {
            filteredSortedSelectableUpdaterKeys.isEmpty() && searchQuery.isNotBlank() -> {
                val similarKeys = sortedSelectableUpdaterKeys.filterOnSimilarSearchQuery(
                    searchQuery,
                )
                val suggestedKeys = similarKeys
                    .groupWithAdapterItemPredicate(
                        { KeyAdapterItem(it) },
                        AdapterItemPredicate<KeyDto>(R.string.search_suggestion_header) { true }
                    )
                    .addInformationAdapterItemIfListNotEmpty(R.string.generic_list_empty)

                if (suggestedKeys.isNotEmpty())
                    KeySelectionViewState.Showing(suggestedKeys)
                else
                    KeySelectionViewState.Empty(
                        listOf(InformationAdapterItem(R.string.generic_list_empty))
                    )
            }
            // The predicates are passed in order, connected keys first and a catch-all available
            // group second, so keys currently connected through the connected-device register can
            // be shown apart from the rest.
            filteredSortedSelectableUpdaterKeys.isNotEmpty() -> KeySelectionViewState.Showing(
                filteredSortedSelectableUpdaterKeys.groupWithAdapterItemPredicate(
                    { KeyAdapterItem(it) },
                    AdapterItemPredicate<KeyDto>(R.string.com_connected_key) { key ->
                        availableKeyService.connectedDeviceRegister.isKeyConnected(key.cliqIdentity)
                    },
                    AdapterItemPredicate<KeyDto>(R.string.generic_available) { true }
                )
            )
            else -> KeySelectionViewState.Empty(
                listOf(InformationAdapterItem(R.string.request_audit_trail_select_programming_key_list_empty))
            )
        }

        updaterKeySelectionMutableLiveData.postValue(selectionViewState)
    }

    /**
     * The listener is registered under a fixed id, and unregisterListeners must use that exact
     * string to remove it. Registering this object on the event bus is what lets the onEvent
     * handlers receive request results.
     */
    fun registerListeners() {
        availableKeyService.connectedDeviceRegister
            .registerKeyListener(
                "AccessLogRequestAssignK",
                ConnectedDeviceRegisterKeyListener(this)
            )
        EventBusProvider.register(this)
    }

    /**
     * This should be called whenever registerListeners was, so the register and event bus drop
     * their references to this ViewModel.
     */
    fun unregisterListeners() {
        availableKeyService.connectedDeviceRegister
            .unregisterKeyListener("AccessLogRequestAssignK")
        EventBusProvider.unregister(this)
    }

    /**
     * Both states carry adapter items. Empty still holds an information item for the view to
     * display.
     */
    sealed class CylinderSelectionViewState(val adapterItems: List<AdapterItem>) {
        class Showing(adapterItems: List<AdapterItem>) : CylinderSelectionViewState(adapterItems)
        class Empty(adapterItems: List<AdapterItem>) : CylinderSelectionViewState(adapterItems)
    }

    sealed class KeySelectionViewState(val adapterItems: List<AdapterItem>) {
        class Showing(adapterItems: List<AdapterItem>) : KeySelectionViewState(adapterItems)
        class Empty(adapterItems: List<AdapterItem>) : KeySelectionViewState(adapterItems)
    }  //KEY SELECTION

    //KEY CONNECTION LISTENER
    private data class ConnectedDeviceRegisterKeyListener(
        private val viewModel: AccessLogRequestViewModel,
    ) : ConnectedDeviceRegister.KeyListener {
        /**
         * The keyId is ignored, and the whole key list is rebuilt. The work runs in
         * viewModelScope, so it is cancelled once the ViewModel is cleared.
         */
        override fun onKeyConnected(keyId: CliqIdentity) {
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                viewModel.refreshKeySelection()
            }
        }

        /**
         * A disconnect must also refresh the list, so the key can leave the connected group.
         */
        override fun onKeyDisconnected(keyId: CliqIdentity) {
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                viewModel.refreshKeySelection()
            }
        }
    }

    companion object {
        /**
         * This tag is passed to the Logger created for this ViewModel.
         */
        const val TAG = "AuditTrailRequestViewMo"
    }
}
