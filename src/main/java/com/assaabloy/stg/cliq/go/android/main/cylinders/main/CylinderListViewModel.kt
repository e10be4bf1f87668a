/*
 * Builds the cylinder list screen's state by reading cylinders from a CylinderListModel, narrowing
 * them by the active filter and the search query, grouping them into adapter items and publishing
 * the result through LiveData. A separate dialog state reports loading and errors. Each refresh
 * runs on the IO dispatcher in viewModelScope and is triggered by event bus messages or key
 * container status callbacks, which arrive only between registerListeners and unregisterListeners.
 * searchQuery and activeFilterId are plain fields read during a refresh, so changing them alters
 * the published state only when refreshViewState runs again.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd.BlePdStatus
import com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd.UsbPdStatus
import com.assaabloy.stg.cliq.go.android.keyupdater.state.KeyContainerStatusRegister
import com.assaabloy.stg.cliq.go.android.main.adapterItems.CylinderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.InformationAdapterItem
import com.assaabloy.stg.cliq.go.android.main.comparator.CylinderListComparator
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylindersRefreshedFailed
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylindersRefreshedSucceeded
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderNameSucceeded
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemPredicate
import com.assaabloy.stg.cliq.go.android.main.util.addInformationAdapterItemIfListNotEmpty
import com.assaabloy.stg.cliq.go.android.main.util.filterOnSearchQuery
import com.assaabloy.stg.cliq.go.android.main.util.filterOnSimilarSearchQuery
import com.assaabloy.stg.cliq.go.android.main.util.groupWithAdapterItemPredicate
import com.assaabloy.stg.cliq.go.android.main.util.isAtRisk
import app.cache.notify.MacAddress
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class CylinderListViewModel :
	ViewModel(),
	KeyContainerStatusRegister.Listener
{
	private val logger: Logger = Logger(
		this,
		"CylinderListFragment"
	)


	// Source of the cylinder list and the point where this view model registers as a key container
	// status listener.
	private val cylinderListModel = CylinderListModel()



	// Loading is posted at the start of a refresh and None at its end. Error carries the code from
	// a failed refresh event.
	sealed class DialogViewState {
		object None : DialogViewState()
		object Loading : DialogViewState()
		data class Error(val errorCode: ErrorCode) : DialogViewState()
	}

	// Both subclasses carry adapter items. The Empty states built here always hold a single
	// information item.
	sealed class CylinderFragmentViewState(val adapterItems: List<AdapterItem>) {
		class Showing(adapterItems: List<AdapterItem>) : CylinderFragmentViewState(adapterItems)
		class Empty(adapterItems: List<AdapterItem>) : CylinderFragmentViewState(adapterItems)
	}

	private val _cylinderFragmentViewState = MutableLiveData<CylinderFragmentViewState>()
	private val cylinderFragmentViewState: LiveData<CylinderFragmentViewState> = _cylinderFragmentViewState

	private val _dialogViewState = MutableLiveData<DialogViewState>()
	private val dialogViewState: LiveData<DialogViewState> = _dialogViewState








	fun getCylinderFragmentViewState(): LiveData<CylinderFragmentViewState> {
		return cylinderFragmentViewState
	}

	fun getDialogViewState(): LiveData<DialogViewState> {
		return dialogViewState
	}

	var searchQuery: String = ""
	private var activeFilterId = CylinderListFragment.FilterId.ALL

	fun getActiveFilterId(): CylinderListFragment.FilterId {
		return activeFilterId
	}

	fun setActiveFilterId(filterId: CylinderListFragment.FilterId) {
		activeFilterId = filterId
	}

	// Used only when the query is not blank and matches no filtered cylinder. It offers
	// similar-name suggestions under one header, whose predicate accepts every cylinder.
	private fun getCylinderFragmentViewStateForEmptyResultWithNonEmptySearchQuery(filteredCylinders: List<CylinderDto>): CylinderFragmentViewState {
		val searchSuggestionsAdapterItem = filteredCylinders
			.filterOnSimilarSearchQuery(searchQuery)
			.groupWithAdapterItemPredicate(
				{ CylinderAdapterItem(it) },
				AdapterItemPredicate(R.string.search_suggestion_header) { true }
			)
			.addInformationAdapterItemIfListNotEmpty(R.string.generic_list_empty)

		// With no suggestions, the message depends on whether a filter other than ALL is active.
		return if (searchSuggestionsAdapterItem.isNotEmpty()) {
			CylinderFragmentViewState.Showing(searchSuggestionsAdapterItem)
		} else {
			if (getActiveFilterId() != CylinderListFragment.FilterId.ALL) {
				CylinderFragmentViewState.Empty(listOf(InformationAdapterItem(R.string.cylinder_list_empty_after_search_and_filter)))
			} else {
				CylinderFragmentViewState.Empty(listOf(InformationAdapterItem(R.string.generic_list_empty)))
			}
		}
	}

	// ALL returns the input list unchanged. The other two options keep only cylinders whose
	// matching flag is true.
	private fun filterCylinders(cylinders: List<CylinderDto>): List<CylinderDto> {
		return when (getActiveFilterId()) {
			CylinderListFragment.FilterId.IN_STOCK -> {
				cylinders.filter(CylinderDto::isInStock)
			}
			CylinderListFragment.FilterId.INSTALLED -> {
				cylinders.filter(CylinderDto::isInstalled)
			}
			CylinderListFragment.FilterId.ALL -> {
				cylinders
			}
		}
	}

	// postValue hands values to the main thread and keeps only the latest pending one. After a
	// quick refresh, an observer can therefore receive None without first seeing Loading.
	suspend fun refreshViewState() {
		coroutineScope {
			_dialogViewState.postValue(DialogViewState.Loading)

			// Filtering happens before sorting, so both the search results and the suggestions
			// keep the comparator's order.
			val cylinders = cylinderListModel
				.cylinders
				.let(this@CylinderListViewModel::filterCylinders)
				.sortedWith(CylinderListComparator())

			val searchResult = cylinders.filterOnSearchQuery(searchQuery)

			// There are three cases. If the query is non-blank and nothing matches, suggestions
			// are built. If something matches, the grouped list is shown. Otherwise an empty
			// message is shown: with INSTALLED active, no installed cylinders and an empty query,
			// the result is cylinder_list_empty_after_filter.
			_cylinderFragmentViewState.postValue(if (searchResult.isEmpty() && searchQuery.isNotBlank()) {
				getCylinderFragmentViewStateForEmptyResultWithNonEmptySearchQuery(cylinders)

			}
			else if (searchResult.isNotEmpty()) {
				// Groups are given in the order at risk, needs update, then other. The final
				// predicate always returns true.
				CylinderFragmentViewState.Showing(
					searchResult.groupWithAdapterItemPredicate(
						{ CylinderAdapterItem(it) },
						AdapterItemPredicate(R.string.generic_at_risk, CylinderDto::isAtRisk),
						AdapterItemPredicate(R.string.generic_need_update, CylinderDto::hasPendingJob),
						AdapterItemPredicate(R.string.generic_other) { true }
					)
				)
			} else {
				if (getActiveFilterId() != CylinderListFragment.FilterId.ALL) {
					CylinderFragmentViewState.Empty(listOf(InformationAdapterItem(R.string.cylinder_list_empty_after_filter)))
				} else {
					CylinderFragmentViewState.Empty(listOf(InformationAdapterItem(R.string.cylinder_list_empty)))
				}
			})

			_dialogViewState.postValue(DialogViewState.None)
		}
	}

	// Subscribers run on the main thread, while the refresh is launched on IO so that filtering
	// and sorting happen off the main thread.
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(event: CylindersRefreshedSucceeded) {
		logger.debug("onEvent(event=[%s])".format(event))

		viewModelScope.launch(Dispatchers.IO) {
			refreshViewState()
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(event: CylindersRefreshedFailed) {
		logger.debug("onEvent(event=[%s])".format(event))

		// Only the dialog state changes here, so the previously published list stays on screen.
		_dialogViewState.postValue(DialogViewState.Error(event.errorCode))
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(event: EditCylinderNameSucceeded) {
		logger.debug("onEvent(event=[%s])".format(event))

		// A refresh runs only when the event's isSuccess flag is true, even though the event type
		// suggests success.
		if (event.isSuccess) {
			viewModelScope.launch(Dispatchers.IO) {
				refreshViewState()
			}
		}
	}

	// The address and status are only logged, and any BLE status change triggers a full refresh.
	override fun onBlePdStatusChanged(macAddress: MacAddress, status: BlePdStatus) {
		logger.verbose("onBlePdStatusChanged(macAddress=[$macAddress], status=[$status])")

		viewModelScope.launch(Dispatchers.IO) {
			refreshViewState()
		}
	}

	override fun onUsbPdStatusChanged(serialNumber: String, status: UsbPdStatus) {
		logger.verbose("onUsbPdStatusChanged(serialNumber=[$serialNumber], status=[$status])")

		viewModelScope.launch(Dispatchers.IO) {
			refreshViewState()
		}
	}

	fun registerListeners() {
		EventBusProvider.registerIfNotRegistered(this)
		// The tag must match the one passed to unregisterKeyContainerStatusRegisterListener in
		// unregisterListeners.
		cylinderListModel.registerKeyContainerStatusRegisterListener("CylinderListFragment", this)
	}

	fun unregisterListeners() {
		EventBusProvider.unregister(this)
		cylinderListModel.unregisterKeyContainerStatusRegisterListener("CylinderListFragment")
	}
}
