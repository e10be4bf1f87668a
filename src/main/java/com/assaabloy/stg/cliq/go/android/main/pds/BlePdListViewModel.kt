/*
 * Publishes the selected BLE PDs to the UI as either EMPTY or SHOWING with adapter items. Events
 * for a successful PD removal or BLE PD selection each trigger refresh(). refresh() reads the
 * selection repository and posts the result to the live data. The onEvent handlers receive events
 * only between registerListeners() and unregisterListeners(). Because refresh() runs on the IO
 * dispatcher, it uses postValue rather than setValue.
 */
package com.assaabloy.stg.cliq.go.android.main.pds

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.RequestPdRemovalSucceeded
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.ble.pd.RequestBlePdSelectSucceeded
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BlePdListViewModel : ViewModel() {
    private val logger = Logger(this, "BlePdListFragment")

    private val blePdSelectionRepository = BlePdRepositoryFactory.getSelectionRepository()

    /**
     * Only refresh() writes this, always through postValue. Observers read it through
     * adapterItemLiveData.
     */
    private val _adapterItemLiveData = MutableLiveData<AdapterItemsViewState>()
    val adapterItemLiveData: LiveData<AdapterItemsViewState> = _adapterItemLiveData

    sealed class AdapterItemsViewState {
        object EMPTY : AdapterItemsViewState()
        data class SHOWING(val adapterItems: List<BlePdAdapterItem>) : AdapterItemsViewState()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RequestPdRemovalSucceeded) {
        logger.info("onEvent(event=[%s])".format(event))

        // The repository read runs on the IO dispatcher so the main thread stays free. It runs
        // inside viewModelScope, so it is cancelled when the view model is cleared.
        viewModelScope.launch(Dispatchers.IO) { refresh() }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RequestBlePdSelectSucceeded) {
        logger.info("onEvent(event=[%s])".format(event))

        viewModelScope.launch(Dispatchers.IO) { refresh() }
    }

    suspend fun refresh() {
        coroutineScope {
            val fenced = blePdSelectionRepository.listSelected()
            // An empty selection always maps to EMPTY, never to SHOWING with an empty list.
            if (fenced.isEmpty()) {
                _adapterItemLiveData.postValue(AdapterItemsViewState.EMPTY)
            } else {
                _adapterItemLiveData.postValue(
                    AdapterItemsViewState.SHOWING(BlePdAdapterItemUtil.convertToAdapterItems(fenced))
                )
            }
        }
    }

    /**
     * Events reach the onEvent handlers only after this call. Pair it with unregisterListeners().
     */
    fun registerListeners() {
        EventBusProvider.registerIfNotRegistered(this)
    }

    fun unregisterListeners() {
        EventBusProvider.unregisterIfRegistered(this)
    }
}
