/*
 * Builds the task list screen's state from the cylinder and key repositories, narrowed by a search
 * query, and publishes it as LiveData alongside dialog outcomes for key assignment edits. Key
 * status and repository update events trigger a refresh on the IO dispatcher. The refresh lists
 * cylinders, keeps those with tasks, applies exact and similar search filters, and then picks an
 * empty or showing state. Showing states put an unassigned section first and an assigned section,
 * grouped per key, after it. Events arrive only between registerEventBus and unregisterEventBus,
 * and searchQuery is read when each refresh runs.
 */
package com.assaabloy.stg.cliq.go.android.main.tasklist

import androidx.annotation.StringRes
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
import com.assaabloy.stg.cliq.go.android.main.adapterItems.InformationAdapterItem
import com.assaabloy.stg.cliq.go.android.main.comparator.TaskListComparator
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderAssignedKeyFailed
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderAssignedKeySuccess
import com.assaabloy.stg.cliq.go.android.main.tasklist.messages.RepositoriesUpdatedSuccess
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemPredicate
import com.assaabloy.stg.cliq.go.android.main.util.addInformationAdapterItemIfListNotEmpty
import com.assaabloy.stg.cliq.go.android.main.util.filterOnAssigned
import com.assaabloy.stg.cliq.go.android.main.util.filterOnHasTask
import com.assaabloy.stg.cliq.go.android.main.util.filterOnNotAssigned
import com.assaabloy.stg.cliq.go.android.main.util.filterOnSearchQueryIncludingAssignedKey
import com.assaabloy.stg.cliq.go.android.main.util.filterOnSimilarSearchQueryIncludingAssignedKey
import com.assaabloy.stg.cliq.go.android.main.util.groupWithAdapterItemPredicate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TaskListViewModel : ViewModel() {

    private val cylinderRepository: Repository<CylinderDto> = CylinderRepository
    private val keyRepository: Repository<KeyDto> = KeyRepository
    private val logger = Logger(this, "TaskListFragment")

    /**
     * adapterItems is a var so the suggestion branch of refreshTaskListItems can append an
     * information item after the state is built. Empty and Showing carry the same data and differ
     * only by type, which lets the observer tell them apart.
     */
    sealed class ViewState(var adapterItems: List<AdapterItem>) {
        class Empty(adapterItems: List<AdapterItem>) : ViewState(adapterItems)

        class Showing(
            adapterItems: List<AdapterItem>
        ) : ViewState(adapterItems)
    }

    /**
     * Success carries a string resource id for the message to show. Error carries the ErrorCode of
     * a failed key assignment edit.
     */
    sealed class DialogState {
        data class Success(
            @StringRes val message: Int
        ) : DialogState()

        data class Error(
            val errorCode: ErrorCode
        ) : DialogState()
    }


    private val _viewState = MutableLiveData<ViewState>()
    val viewState: LiveData<ViewState> = _viewState

    private val _dialogState = MutableLiveData<DialogState>()
    val dialogState: LiveData<DialogState> = _dialogState

    /**
     * Changing the query triggers nothing by itself: it takes effect on the next
     * refreshTaskListItems call.
     */
    var searchQuery: String = ""

    /**
     * Builds one flat list: each unassigned cylinder becomes its own item, sorted and grouped
     * under unassignedHeader; assigned cylinders follow under assignedHeader. Both groupings use a
     * predicate that accepts every item.
     */
    private fun getViewStateShowing(
        serviceLocks: List<CylinderDto>,
        @StringRes unassignedHeader: Int,
        @StringRes assignedHeader: Int
    ): ViewState.Showing {
        val mutableListItems = mutableListOf<AdapterItem>()

        serviceLocks.filterOnNotAssigned()
            .map { TaskRecyclerViewAdapter.UnassignedTaskListItem(it) }
            .sortedWith(TaskListComparator())
            .groupWithAdapterItemPredicate({ it }, AdapterItemPredicate(unassignedHeader, {true}))
            .also { mutableListItems.addAll(it) }

        // Assigned cylinders are grouped per key they are assigned to
        serviceLocks.filterOnAssigned()
            .groupBy { it.assignedToKeyUuid }
            .entries
            .map { entry ->
                val dto = keyRepository.nullSafeGet(entry.key)
                // One item per key, holding all cylinders assigned to it. For example, three
                // cylinders on key A and one on key B give two items, which are then sorted
                // together.
                TaskRecyclerViewAdapter.AssignedTaskListItem(dto, entry.value)
            }
            .sortedWith(TaskListComparator())
            .groupWithAdapterItemPredicate({ it }, AdapterItemPredicate(assignedHeader, {true}))
            .also { mutableListItems.addAll(it) }

        return ViewState.Showing(mutableListItems)
    }

    private fun requestRefreshViewState() {
        // Repository reads run off the main thread, and refreshTaskListItems publishes through
        // postValue, which delivers the result on the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            refreshTaskListItems()
        }
    }


    /**
     * Runs on the main thread and only schedules a refresh, so the event handler returns without
     * waiting for repository reads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CliqKeyStatusUpdated) {
        logger.debug("onEvent(event=[%s])".format(event))
        requestRefreshViewState()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditCylinderAssignedKeyFailed) {
        logger.debug("onEvent(event=[%s])".format(event))
        // The event must carry an error code, because the non-null assertion throws if it is null.
        _dialogState.postValue(DialogState.Error(event.errorCode!!))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditCylinderAssignedKeySuccess) {
        logger.debug("onEvent(event=[%s])".format(event))
        _dialogState.postValue(DialogState.Success(R.string.generic_saving_succeeded))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RepositoriesUpdatedSuccess) {
        logger.debug("onEvent(event=[%s])".format(event))
        requestRefreshViewState()
    }


    /**
     * Reads searchQuery at call time. Exact matches drive the normal view, and similar matches are
     * used only when there is no exact hit.
     */
    suspend fun refreshTaskListItems() = coroutineScope {
        val serviceLocks = cylinderRepository.list()

        val filteredServiceLocksByTaskList = serviceLocks
            .filterOnHasTask()
        val filteredServiceLocks = filteredServiceLocksByTaskList
            .filterOnSearchQueryIncludingAssignedKey(searchQuery = searchQuery, keyRepository)
        val filteredServiceLocksBySimilarQuery = filteredServiceLocksByTaskList
            .filterOnSimilarSearchQueryIncludingAssignedKey(searchQuery = searchQuery, keyRepository)

        // Branches are checked in order. If no cylinder has tasks, the task-list-empty message is
        // shown. If there are neither exact nor similar matches, the generic empty message is
        // shown. If there is no exact match but the query is not blank, similar matches are shown
        // under the suggestion header. Otherwise exact matches are shown, or the generic empty
        // message.
        _viewState.postValue(
            if (serviceLocks.none { it.hasTasks() }) {
                ViewState.Empty(listOf(InformationAdapterItem(R.string.task_list_empty)))
            } else if (filteredServiceLocks.isEmpty() && filteredServiceLocksBySimilarQuery.isEmpty()){
                ViewState.Empty(listOf(InformationAdapterItem(R.string.generic_list_empty)))
            } else if(filteredServiceLocks.isEmpty() && searchQuery.isNotBlank()){
                // No exact matches: show similar matches as suggestions
                val viewState = getViewStateShowing(filteredServiceLocksBySimilarQuery, R.string.search_suggestion_header, R.string.search_suggestion_header)
                // Appends the generic empty notice so the user sees that the suggestions are not
                // exact results.
                viewState.adapterItems = viewState.adapterItems.addInformationAdapterItemIfListNotEmpty(R.string.generic_list_empty)
                viewState
            }else if (filteredServiceLocks.isNotEmpty()){
                getViewStateShowing(filteredServiceLocks, R.string.task_list_unassigned_header, R.string.task_list_assigned_header)
            } else{
                ViewState.Empty(listOf(InformationAdapterItem(R.string.generic_list_empty)))
            }
        )
    }

    fun registerEventBus() = EventBusProvider.register(this)

    fun unregisterEventBus() = EventBusProvider.unregister(this)

}
