/*
 * Backs a cylinder detail screen by turning event bus messages into LiveData states. The screen
 * sets cylinderUuid and calls registerListeners, after which matching events arrive through the
 * onEvent handlers on the main thread. Most events call refreshViewState, which reads the cylinder
 * and all keys from the repositories and posts a Showing state with the cylinder and its grouped
 * key rows. Edit results also post a dialog state: Error with the failure's code, or Saved with a
 * success message. Every read goes through getCylinderDto, so cylinderUuid must be set before any
 * getter or refresh runs.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.details

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.domain.predicates.LoukEntryWithKeyUuid
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.CliqKeyStatusUpdated
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylinderAccessLogRequestCancelSucceeded
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylinderAccessLogRequestSucceeded
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylindersRefreshedSucceeded
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderInStockFailed
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderInStockSucceeded
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderInstalledFailed
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderInstalledSucceeded
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderNameFailed
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderNameSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditBulkKeyAuthorizationsSucceeded
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemPredicate
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import com.assaabloy.stg.cliq.go.android.main.util.getAssociatedKeys
import com.assaabloy.stg.cliq.go.android.main.util.groupWithAdapterItemPredicate
import org.apache.commons.collections4.IterableUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CylinderDetailViewModel : ViewModel() {

    private val logger = Logger(this, "CylinderDetailsFragment")

    private val keyRepository: KeyRepository = KeyRepository
    private val cylinderRepository: CylinderRepository = CylinderRepository

    /**
     * The mutable holders stay private and are exposed below only as read-only LiveData, so only
     * this class can post states.
     */
    private val _viewStateLiveData = MutableLiveData<CylinderDetailViewState>()
    private val _dialogViewState = MutableLiveData<DialogViewState>()
    val viewStateLiveData: LiveData<CylinderDetailViewState> = _viewStateLiveData
    val dialogViewState: LiveData<DialogViewState> = _dialogViewState

    /**
     * This is lateinit, so reading it before assignment throws
     * UninitializedPropertyAccessException. The three getters below and refreshViewState all
     * depend on it.
     */
    lateinit var cylinderUuid: String

    /**
     * Each read looks the cylinder up in the repository again, so the value reflects the latest
     * stored data rather than a cached copy.
     */
    val cylinderName: String
        get() = getCylinderDto().name

    val isInStock: Boolean
        get() = getCylinderDto().isInStock()

    val isInstalled: Boolean
        get() = getCylinderDto().isInstalled()

    /**
     * Loads every key, keeps those that getAssociatedKeys links to this cylinder, and builds
     * adapter rows for them. Each AdapterItemPredicate pairs a heading string resource with a test
     * on one key, and the lambda wraps each key with the cylinder for its row.
     */
    private fun getAdapterItems(cylinder: CylinderDto): List<AdapterItem> {
        val keys = keyRepository.list()
        val associatedKeys = cylinder.getAssociatedKeys(keys)

        return associatedKeys.groupWithAdapterItemPredicate(
            { key -> AccessibleLoalEntryRowListAdapterTest.KeyAndCylinderHolder(key, cylinder) },
            AdapterItemPredicate(R.string.generic_to_be_blocked_in_cylinder) { key ->
                KeyUtil.isKeyHarmfulForCylinder(key, cylinder)
            },
            AdapterItemPredicate(R.string.generic_to_be_removed) { key -> hasPendingRemoveLoalForThisCylinder(key) },
            AdapterItemPredicate(R.string.generic_to_be_added) { key ->
                hasPendingAddLoalForThisCylinder(   key, cylinder)
            },
            AdapterItemPredicate(R.string.generic_up_to_date) { key ->
                hasCurrentLoalForThisCylinder(
                    key,
                    cylinder
                )
            },
            AdapterItemPredicate(R.string.generic_blocked_in_cylinder) { key ->
                isKeyBlockedInThisCylinder(
                    key,
                    cylinder
                )
            })
    }

    /**
     * The !! throws NullPointerException when the repository has no cylinder stored under
     * cylinderUuid.
     */
    private fun getCylinderDto(): CylinderDto {
        return cylinderRepository[cylinderUuid]!!
    }

    /**
     * Returns true as soon as one authorization entry targets this cylinder's uuid and is in the
     * current state. A key with no authorizations gives false.
     */
    private fun hasCurrentLoalForThisCylinder(key: KeyDto, cylinder: CylinderDto): Boolean{
        for (keyAuth in key.authorizations) {
            if (keyAuth.cylinderUuid == cylinder.uuid && keyAuth.isCurrentState) {
                return true
            }
        }
        return false
    }

    /**
     * Works like hasCurrentLoalForThisCylinder but looks for an entry in the added state for this
     * cylinder.
     */
    private fun hasPendingAddLoalForThisCylinder(keyDto: KeyDto, cylinder: CylinderDto): Boolean {
        for (loalEntry in keyDto.authorizations) {
            if (loalEntry.cylinderUuid == cylinder.uuid && loalEntry.isAddedState) {
                return true
            }
        }
        return false
    }

    /**
     * Unlike the sibling checks, it compares entries against the cylinderUuid property rather than
     * a cylinder argument, and it looks for the removed state.
     */
    private fun hasPendingRemoveLoalForThisCylinder(keyDto: KeyDto): Boolean {
        for (loalEntry in keyDto.authorizations) {
            if (loalEntry.cylinderUuid == this.cylinderUuid && loalEntry.isRemovedState) {
                return true
            }
        }
        return false
    }

    /**
     * Checks whether any entry in the cylinder's unauthorized key list matches this key's uuid
     * under LoukEntryWithKeyUuid. An empty list gives false.
     */
    private fun isKeyBlockedInThisCylinder(key: KeyDto, cylinder: CylinderDto): Boolean {
        return IterableUtils.matchesAny(cylinder.unauthorizedKeys, LoukEntryWithKeyUuid(key.uuid))
    }

    /**
     * ThreadMode.MAIN delivers these handlers on the main thread, and each one only logs the event
     * and rebuilds the view state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CliqKeyStatusUpdated) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        refreshViewState()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CylinderAccessLogRequestCancelSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        refreshViewState()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CylinderAccessLogRequestSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        refreshViewState()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CylindersRefreshedSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        refreshViewState()
    }

    /**
     * Failures post only an Error dialog state and do not refresh, so the screen keeps showing the
     * state it had before the edit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditCylinderInStockFailed) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        _dialogViewState.postValue(DialogViewState.Error(event.errorCode))
    }

    /**
     * Refreshes first and then posts Saved. Both go through postValue, so observers receive them
     * after this handler returns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditCylinderInStockSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        refreshViewState()
        _dialogViewState.postValue(DialogViewState.Saved(R.string.generic_saving_succeeded))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditCylinderInstalledFailed) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        _dialogViewState.postValue(DialogViewState.Error(event.errorCode))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditCylinderInstalledSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        refreshViewState()
        _dialogViewState.postValue(DialogViewState.Saved(R.string.generic_saving_succeeded))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditCylinderNameFailed) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        _dialogViewState.postValue(DialogViewState.Error(event.errorCode))
    }

    /**
     * The parameter is nullable, but the event is only formatted into the log line, so a null
     * value changes nothing else.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditCylinderNameSucceeded?) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        refreshViewState()
        _dialogViewState.postValue(DialogViewState.Saved(R.string.generic_saving_succeeded))
    }

    /**
     * A bulk change to key authorizations can change which headings the keys fall under, so the
     * rows are rebuilt without posting a dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditBulkKeyAuthorizationsSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        refreshViewState()
    }

    /**
     * getCylinderDto is called twice here, giving two repository lookups. With postValue, if
     * several refreshes happen before the main thread runs the posted task, observers see only the
     * last value.
     */
    fun refreshViewState() {
        _viewStateLiveData.postValue(CylinderDetailViewState.Showing(getCylinderDto(), getAdapterItems(getCylinderDto())))
    }

    /**
     * No onEvent handler runs until this registration with EventBusProvider.
     */
    fun registerListeners() {
        EventBusProvider.registerIfNotRegistered(this)
    }

    /**
     * Stops delivery to this object, so later refreshes come only from direct calls to
     * refreshViewState.
     */
    fun unregisterListeners() {
        EventBusProvider.unregister(this)
    }

    /**
     * Showing is the only state, so observers always receive a cylinder together with its adapter
     * items.
     */
    sealed class CylinderDetailViewState{
        data class Showing(val cylinderDto: CylinderDto, val adapterItems: List<AdapterItem>): CylinderDetailViewState()
    }

    sealed class DialogViewState{
        data class Error(val errorCode: ErrorCode): DialogViewState()
        /**
         * message holds a string resource id, such as R.string.generic_saving_succeeded, not
         * display text.
         */
        data class Saved(val message: Int): DialogViewState()
    }
}
