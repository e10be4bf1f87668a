/*
 * Keeps the details screen of one key, found by keyUuid, up to date through three LiveData
 * streams: connection state, the cylinder list and dialog results. Event bus events and key
 * container status callbacks mostly call refreshKeyDto. It rebuilds the connection state from the
 * connected device register and then calls refreshAdapterItems, which rebuilds the cylinder list
 * from the key and the cylinder repository. keyUuid must be assigned before any refresh, because
 * every read of keyDto looks the key up by it. registerListeners and unregisterListeners are meant
 * to be called as a pair around the time the screen observes these streams.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.details

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.cache.notify.MacAddress
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.LoalEntryDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.domain.predicates.IsPossiblyBlockingKey
import com.assaabloy.stg.cliq.go.android.keyupdater.services.AvailableKeyService
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd.BlePdStatus
import com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd.UsbPdStatus
import com.assaabloy.stg.cliq.go.android.keyupdater.state.KeyContainerStatusRegister
import com.assaabloy.stg.cliq.go.android.main.adapterItems.CylinderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.HeaderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.comparator.CylinderListComparator
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylindersRefreshedSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.block.messages.BlockKeySucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyAuthorizationsSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyHandInFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyHandInSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyHandoutFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyHandoutSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyNameFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyNameSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyScheduleSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyValiditySucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.unblock.messages.UnblockKeySucceeded
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemPredicate
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import com.assaabloy.stg.cliq.go.android.main.util.groupWithAdapterItemPredicate
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Collections

/**
 * Also listens to BLE and USB key container status changes, and receives the event bus events
 * handled by the onEvent methods once registerListeners has run.
 */
class KeyDetailsViewModel: ViewModel(), KeyContainerStatusRegister.Listener {

    private val logger = Logger(this, "KeyDetailsFragment")
    private val keyRepository: Repository<KeyDto> = KeyRepository
    private val availableKeyService = AvailableKeyService.getInstance()

    /**
     * The mutable backing fields are written only inside this class; observers get the read-only
     * LiveData views declared below.
     */
    private val _adapterItemLiveData = MutableLiveData<KeyDetailsCylinderListViewState>()
    private val _keyDtoLiveData = MutableLiveData<KeyConnectionViewState>()
    private val _dialogLiveData = MutableLiveData<DialogViewState>()

    val keyDtoLiveData : LiveData<KeyConnectionViewState>
        get() = _keyDtoLiveData

    val adapterItemLiveData : LiveData<KeyDetailsCylinderListViewState>
        get() = _adapterItemLiveData

    val dialogLiveData : LiveData<DialogViewState>
        get() = _dialogLiveData

    /**
     * Reading keyDto, and so calling any refresh method, before this is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var keyUuid : String

    /**
     * Saved is posted after a successful hand-in, handout or name edit; Error carries the error
     * code of the matching failure event.
     */
    sealed class DialogViewState {

        object Saved: DialogViewState()

        data class Error(val errorCode: ErrorCode): DialogViewState()
    }

    sealed class KeyDetailsCylinderListViewState {

        /**
         * reason is a string resource id explaining why the list is empty, such as
         * R.string.key_access_no_access.
         */
        data class Empty(val reason: Int): KeyDetailsCylinderListViewState()

        data class Showing(val adapterItems: List<AdapterItem>): KeyDetailsCylinderListViewState()
    }

    /**
     * The third predicate also matches every entry the first two match, so where a removed or
     * added entry lands depends on groupWithAdapterItemPredicate and the order given here. Pairs
     * with no loal entry come only from the possibly-blocking cylinders added in
     * getCylinderLoalEntryPairs.
     */
    private fun convertToAccessibleLoalAdapterItems(authorizedCylinders: List<CylinderLoalEntryPair>): List<AdapterItem> =
            authorizedCylinders.groupWithAdapterItemPredicate(
                    { item -> KeyDetailListAdapter.CylinderEntryPairHolder(item, keyUuid)},
                    AdapterItemPredicate(R.string.generic_to_be_removed) {
                        // The elvis fallback is needed because blocking-only pairs have a null
                        // loal entry.
                        it.loalEntry?.isRemovedState() ?: false },
                    AdapterItemPredicate(R.string.generic_to_be_added) {
                        it.loalEntry?.isAddedState() ?: false },
                    AdapterItemPredicate(R.string.generic_up_to_date) { it.loalEntry != null },
                    AdapterItemPredicate(R.string.key_blocked_in) { it.loalEntry == null })

    /**
     * Two cylinders at risk give three items, a header and then both cylinders; an empty input
     * gives an empty list with no header.
     */
    private fun convertToBlockedAdapterItems(cylindersAtRisk: List<CylinderDto>): List<AdapterItem> {
        val adapterItems = mutableListOf<AdapterItem>()
        if (cylindersAtRisk.isNotEmpty()) {
            adapterItems.add(HeaderAdapterItem(R.string.key_access_cylinders_at_risk))

            cylindersAtRisk.forEach {
                adapterItems.add(CylinderAdapterItem(it))
            }
        }
        return adapterItems
    }

    /**
     * Returns on the first authorization whose cylinder uuid is a repository key; an empty
     * authorization list gives false.
     */
    private fun cylinderRepositoryContainsLoalEntryCylinders(
            authorizedCylinders: Iterable<LoalEntryDto>,
            cylinders: Set<String>): Boolean {

        authorizedCylinders.forEach {
            if (cylinders.contains(it.cylinderUuid)) {
                return true
            }
        }
        return false
    }

    /**
     * Example: authorizations for cylinders A and B, with only A in the map, and A and C possibly
     * blocked by the key. This gives pairs (A, entry) and (C, no entry). B is skipped, and A is
     * not added a second time.
     */
    private fun getCylinderLoalEntryPairs(
            keyDto: KeyDto,
            allCylinders: Map<String, CylinderDto>): List<CylinderLoalEntryPair> {

        val loalEntries = keyDto.authorizations
        val pairs = mutableListOf<CylinderLoalEntryPair>()
        // Collects the cylinders already paired, so a blocking cylinder that also has an
        // authorization is not listed twice. The lookup relies on CylinderDto equality.
        val validCylinders = mutableSetOf<CylinderDto>()

        loalEntries.forEach {
            // An authorization that names a cylinder not in the map is skipped. The caller only
            // checks that at least one of them is present.
            val cylinder = allCylinders[it.cylinderUuid] ?: return@forEach
            validCylinders += cylinder
            pairs += CylinderLoalEntryPair(cylinder, loalEntry = it)
        }

        // Cylinders the key may block without an authorization get a pair without a loal entry
        val isPossiblyBlockingKey = IsPossiblyBlockingKey(keyDto)
        val cylindersToCheck = allCylinders.values.filter { isPossiblyBlockingKey.evaluate(it) }

        cylindersToCheck.forEach {
            if (!validCylinders.contains(it)) {
                pairs += CylinderLoalEntryPair(it)
            }
        }

        return pairs
    }

    /**
     * A cylinder refresh changes only the list, so the connection state is not rebuilt here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CylindersRefreshedSucceeded) {
        logger.debug("onEvent(event=[%s])".format(event))
        refreshAdapterItems()
    }

    /**
     * Handlers run on the main thread because they assign LiveData.value, which must be set on the
     * main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BlockKeySucceeded) {
        logger.debug("onEvent(event=[%s])".format(event))
        refreshKeyDto()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyAuthorizationsSucceeded) {
        logger.debug("onEvent(event=[%s])".format(event))
        refreshKeyDto()
    }

    /**
     * A failure only reports the error; the key is not reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyHandInFailed) {
        logger.debug("onEvent(event=[%s])".format(event))
        _dialogLiveData.value = DialogViewState.Error(event.errorCode)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyHandInSucceeded) {
        logger.debug("onEvent(event=[%s])".format(event))
        // The key and list are refreshed before Saved is posted, so observers see the updated data
        // when the dialog state arrives.
        refreshKeyDto()
        _dialogLiveData.value = DialogViewState.Saved
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyHandoutFailed) {
        logger.debug("onEvent(event=[%s])".format(event))
        _dialogLiveData.value = DialogViewState.Error(event.errorCode)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyHandoutSucceeded) {
        logger.debug("onEvent(event=[%s])".format(event))
        refreshKeyDto()
        _dialogLiveData.value = DialogViewState.Saved
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyNameFailed) {
        logger.debug("onEvent(event=[%s])".format(event))
        _dialogLiveData.value = DialogViewState.Error(event.errorCode)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyNameSucceeded) {
        logger.debug("onEvent(event=[%s])".format(event))
        refreshKeyDto()
        _dialogLiveData.value = DialogViewState.Saved
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyScheduleSucceeded) {
        logger.debug("onEvent(event=[%s])".format(event))
        refreshKeyDto()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyValiditySucceeded) {
        logger.debug("onEvent(event=[%s])".format(event))
        refreshKeyDto()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UnblockKeySucceeded) {
        logger.debug("onEvent(event=[%s])".format(event))
        refreshKeyDto()
    }

    /**
     * The MAC address and status arguments are ignored; the whole connection state is read again
     * from the register.
     */
    override fun onBlePdStatusChanged(macAddress: MacAddress, status: BlePdStatus) {
        refreshKeyDto()
    }

    override fun onUsbPdStatusChanged(serialNumber: String, status: UsbPdStatus) {
        refreshKeyDto()
    }

    /**
     * A blocked key shows the cylinders it puts at risk. Otherwise the list shows the authorized
     * and possibly-blocked cylinders grouped by state.
     */
    fun refreshAdapterItems() {

        when (keyDto.isBlocked()) {
            true -> {
                val cylindersAtRisk = KeyUtil.getCylindersAtRiskDueToKey(keyDto)
                // Sorts the returned list in place before it is turned into adapter items.
                Collections.sort(cylindersAtRisk, CylinderListComparator())

                if (cylindersAtRisk.isNotEmpty()) {
                    _adapterItemLiveData.value = KeyDetailsCylinderListViewState.Showing(convertToBlockedAdapterItems(cylindersAtRisk))
                } else {
                    _adapterItemLiveData.value = KeyDetailsCylinderListViewState.Empty(R.string.key_access_no_cylinders_at_risk)
                }
            }
            false -> {
                val authorizedCylinders = keyDto.authorizations
                val cylindersSubject = CylinderRepository.map()

                // The list is Empty only when the key has authorizations and none of their
                // cylinders is in the repository. With no authorizations at all, the else branch
                // still runs, so possibly-blocked cylinders can appear.
                if (!cylinderRepositoryContainsLoalEntryCylinders(authorizedCylinders, cylindersSubject.keys) && authorizedCylinders.isNotEmpty()) {
                    _adapterItemLiveData.value = KeyDetailsCylinderListViewState.Empty(R.string.key_access_no_access)
                } else {
                    // The pairs are sorted with a comparator built from the same cylinder map
                    // before grouping, so item order inside each group follows that comparator.
                    val adapterItems = convertToAccessibleLoalAdapterItems(getCylinderLoalEntryPairs(keyDto, cylindersSubject).sortedWith(CylinderLoalPairPendingFirstComparator(cylindersSubject)))

                    if (adapterItems.isNotEmpty()) {
                        _adapterItemLiveData.value = KeyDetailsCylinderListViewState.Showing(adapterItems)
                    } else {
                        // Reached when there are no authorized and no possibly-blocked cylinders,
                        // such as a key with no authorizations whose predicate matches no
                        // cylinder.
                        _adapterItemLiveData.value = KeyDetailsCylinderListViewState.Empty(R.string.key_access_no_access)
                    }
                }
            }
        }
    }

    /**
     * A key with no container id in the register is shown as NotConnected. In every case the
     * cylinder list is rebuilt afterwards.
     */
    fun refreshKeyDto() {

        val keyContainerId = availableKeyService.connectedDeviceRegister.getKeyContainerIdForKey(keyDto.cliqIdentity)
        if (keyContainerId != null) {
            when {
                keyContainerId.isForBlePd() -> {
                    val macAddress = keyContainerId.macAddress
                    val status = availableKeyService.connectedDeviceRegister.keyContainerStatusRegister.getBlePdStatus(macAddress)
                    _keyDtoLiveData.value = KeyConnectionViewState.ConnectedOverBluetooth(keyDto, macAddress, status)
                }
                keyContainerId.isForUsbPd() -> {
                    val serialNumber = keyContainerId.serialNumber
                    val status = availableKeyService.connectedDeviceRegister.keyContainerStatusRegister.getUsbPdStatus(serialNumber)
                    _keyDtoLiveData.value = KeyConnectionViewState.ConnectedOverUsb(keyDto, serialNumber, status)
                }
                else -> {
                    // A container id that is neither BLE nor USB is logged and shown as not
                    // connected, so the screen still gets a state.
                    logger.warning("Unknown key container id %s.".format(keyContainerId))
                    _keyDtoLiveData.value = KeyConnectionViewState.NotConnected(keyDto)
                }
            }
        } else {
            _keyDtoLiveData.value = KeyConnectionViewState.NotConnected(keyDto)
        }

        refreshAdapterItems()
    }

    /**
     * The status listener is stored under the name "KeyDetailsFragment", and unregisterListeners
     * removes it by that same name, so both strings must stay equal.
     */
    fun registerListeners() {
        EventBusProvider.registerIfNotRegistered(this)
        availableKeyService.connectedDeviceRegister.keyContainerStatusRegister.registerListener("KeyDetailsFragment", this)
    }

    fun unregisterListeners() {
        EventBusProvider.unregisterIfRegistered(this)
        availableKeyService.connectedDeviceRegister.keyContainerStatusRegister.unregisterListener("KeyDetailsFragment")
    }

    /**
     * Every state carries the key it was built from, so observers can render the key whatever the
     * connection.
     */
    sealed class KeyConnectionViewState(open val keyDto: KeyDto) {
        data class NotConnected(override val keyDto: KeyDto): KeyConnectionViewState(keyDto)
        data class ConnectedOverUsb(override val keyDto: KeyDto, val serialNumber: String, val status: UsbPdStatus): KeyConnectionViewState(keyDto)
        data class ConnectedOverBluetooth(override val keyDto: KeyDto, val macAddress: MacAddress, val status: BlePdStatus): KeyConnectionViewState(keyDto)
    }

    /**
     * Each read looks the key up in the repository again, so refresh methods always use its
     * current stored version.
     */
    private val keyDto: KeyDto
        get() = keyRepository.nullSafeGet(keyUuid)
}
