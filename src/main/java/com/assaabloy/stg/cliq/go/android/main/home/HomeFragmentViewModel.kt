/*
 * Builds the home dashboard's grid of navigation tiles from key and cylinder statistics and
 * publishes it as a ViewState through LiveData. refreshHomeItems does all the work: it reads both
 * statistics from a HomeModel, picks LOADING or SHOWING, and sets the LiveData value. The three
 * EventBus handlers call it again, but only once registerEventbus has subscribed this instance,
 * and unregisterEventbus stops that. supportsBluetooth is read at each refresh, so it should be
 * set before the first call for the programming-devices tile to appear.
 */
package com.assaabloy.stg.cliq.go.android.main.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.CliqKeyStatusUpdated
import com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs.request.AccessLogRequestActivity
import com.assaabloy.stg.cliq.go.android.main.cylinders.main.CylinderListActivity
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylindersRefreshedSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.block.BlockKeyActivity
import com.assaabloy.stg.cliq.go.android.main.keys.handin.KeyHandInActivity
import com.assaabloy.stg.cliq.go.android.main.keys.handout.KeyHandOutActivity
import com.assaabloy.stg.cliq.go.android.main.keys.main.KeyListActivity
import com.assaabloy.stg.cliq.go.android.main.keys.messages.KeysRefreshedSucceeded
import com.assaabloy.stg.cliq.go.android.main.pds.BlePdListActivity
import com.assaabloy.stg.cliq.go.android.main.tasklist.TaskListActivity
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFragmentViewModel : ViewModel() {

    private val logger = Logger(this, TAG)

    /**
     * Holds the statistics objects for the lifetime of this ViewModel, so every refresh reads the
     * same two instances rather than creating new ones.
     */
    private val model = HomeModel()

    /**
     * Only this class writes the state; observers get the read-only LiveData view below.
     */
    private val _viewStateLiveData = MutableLiveData<ViewState>()
    val viewStateLiveData: LiveData<ViewState> = _viewStateLiveData

    /**
     * Consulted only inside refreshHomeItems, so changing it has no visible effect until the next
     * refresh.
     */
    var supportsBluetooth: Boolean = false

    /**
     * LOADING carries no items; SHOWING carries the full list the adapter should display.
     */
    sealed class ViewState {
        data class SHOWING(val adapterItems: List<AdapterItem>) : ViewState()
        object LOADING : ViewState()
    }

    /**
     * Each of the three handlers only logs the event and rebuilds the whole item list, so which
     * event arrived does not change the result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CliqKeyStatusUpdated) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        refreshHomeItems()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CylindersRefreshedSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        refreshHomeItems()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: KeysRefreshedSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        refreshHomeItems()
    }

    /**
     * Recomputes the whole state from the current statistics each time instead of patching the
     * previous list, so it can be called repeatedly from any handler or directly.
     */
    fun refreshHomeItems() {
        val keyStatistics = model.keyStatistics
        val cylinderStatistics = model.cylinderStatistics
        // Either count being zero yields LOADING: with 5 keys and 0 cylinders nothing is shown,
        // while 5 keys and 2 cylinders take the SHOWING branch.
        val viewState = when {
            (keyStatistics.count() == 0 || cylinderStatistics.count() == 0) -> ViewState.LOADING
            else -> {
                // The title shows the total key count and the subtitle the pending count, both as
                // plural resources that the adapter resolves later.
                val keyItem = HomeNavigationItemWithQuantityString(
                    quantityStringTitle = QuantityString(
                        stringRes = R.plurals.generic_num_keys,
                        quantity = keyStatistics.count()
                    ),
                    quantityStringSubtitle = QuantityString(
                        stringRes = R.plurals.generic_num_need_updating,
                        quantity = keyStatistics.countPending()
                    ),
                    activityClass = KeyListActivity::class.java,
                    iconId = R.drawable.ic_key_only,
                    analyticsName = "Dashboard :: List keys"
                )
                val cylinderItem = HomeNavigationItemWithQuantityString(
                    quantityStringTitle = QuantityString(
                        stringRes = R.plurals.generic_num_cylinders,
                        quantity = cylinderStatistics.count()
                    ),
                    quantityStringSubtitle = QuantityString(
                        stringRes = R.plurals.generic_num_need_updating,
                        quantity = cylinderStatistics.countPending()
                    ),
                    activityClass = CylinderListActivity::class.java,
                    iconId = R.drawable.ic_cylinder,
                    analyticsName = "Dashboard :: List cylinders"
                )
                // The fixed action tiles take plain string resources and carry no counts.
                val accessItem = HomeNavigationItem(
                    title = R.string.cylinder_audit_trail_send_request,
                    iconId = R.drawable.ic_dashboard_request_access_log,
                    activityClass = AccessLogRequestActivity::class.java,
                    analyticsName = "Dashboard :: Request access log"
                )
                val handOutItem = HomeNavigationItem(
                    title = R.string.action_key_hand_out,
                    iconId = R.drawable.ic_dashboard_hand_out_key,
                    activityClass = KeyHandOutActivity::class.java,
                    analyticsName = "Dashboard :: Hand out key"
                )
                val handInItem = HomeNavigationItem(
                    title = R.string.action_key_hand_in,
                    iconId = R.drawable.ic_dashboard_hand_in_key,
                    activityClass = KeyHandInActivity::class.java,
                    analyticsName = "Dashboard :: Hand in key"
                )
                val blockItem = HomeNavigationItem(
                    title = R.string.action_key_block,
                    iconId = R.drawable.ic_dashboard_block_key,
                    activityClass = BlockKeyActivity::class.java,
                    analyticsName = "Dashboard :: Block key"
                )
                val taskListItem = HomeNavigationItem(
                    title = R.string.generic_task_list,
                    iconId = R.drawable.ic_dashboard_task_list,
                    activityClass = TaskListActivity::class.java,
                    analyticsName = "Dashboard :: List cylinder tasks"
                )

                val pdListItem = HomeNavigationItem(
                    title = R.string.com_device_header,
                    iconId = R.drawable.ic_dashboard_programming_devices,
                    activityClass = BlePdListActivity::class.java,
                    analyticsName = "Dashboard :: Programming Devices"
                )

                // Grid order is fixed here and differs from the order the items are built in:
                // keys, cylinders, hand out, hand in, access log, block, task list.
                val adapterItems = mutableListOf<AdapterItem>(
                    keyItem, cylinderItem, handOutItem, handInItem, accessItem, blockItem, taskListItem
                )
                // The programming-devices tile is appended last, so with supportsBluetooth true
                // the list has eight items, otherwise seven.
                if (supportsBluetooth) {
                    adapterItems.add(pdListItem)
                }

                // toList copies the mutable list, so the published state cannot be altered
                // afterwards through adapterItems.
                ViewState.SHOWING(adapterItems.toList())
            }
        }

        // LiveData.setValue must run on the main thread. The handlers above are delivered on it;
        // the services post these events from their worker threads.
        _viewStateLiveData.value = viewState
    }

    /**
     * Until this runs, the handlers receive nothing, and the state changes only through direct
     * refreshHomeItems calls.
     */
    fun registerEventbus() {
        EventBusProvider.registerIfNotRegistered(this)
    }

    /**
     * After this, only direct calls to refreshHomeItems update the state.
     */
    fun unregisterEventbus() {
        EventBusProvider.unregister(this)
    }

    companion object {
        private const val TAG = "HomeFragmentViewModel"
    }
}
