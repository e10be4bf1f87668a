/*
 * Wizard step where the user picks the target keys for a key copy, from repository keys that are
 * not blocked and are not the source key. The adapter holds the selection. onViewCreated restores
 * it from wizard state, and onSaveWizardState writes it back under the target-uuid entry. The list
 * is rebuilt when the view is created and each time the connected-device register reports a key
 * connecting or disconnecting; the listener is registered only between onResume and onPause. Each
 * tap refreshes the Next button, which isStepReadyForNext allows only while some key is selected.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.copy

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import app.key.CliqIdentity
import app.platform.CollectionUtils
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.keyupdater.services.AvailableKeyService
import com.assaabloy.stg.cliq.go.android.keyupdater.state.ConnectedDeviceRegister
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.comparator.KeyListComparator
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemPredicate
import com.assaabloy.stg.cliq.go.android.main.util.groupWithAdapterItemPredicate
import com.assaabloy.stg.cliq.go.android.main.util.showIfElseGone
import com.assaabloy.stg.cliq.go.android.main.adapterItems.KeyAdapterItem
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

class KeySelectionFragment : WizardStepFragment(
    TAG,
    R.layout.fragment_key_copy_select_targets
), KeyMultipleSelectionListAdapter.OnItemClicked, ConnectedDeviceRegister.KeyListener {

    companion object {
        const val TAG = "KeySelectionFragment"
    }

    override val stepTitleResourceId: Int = R.string.copy_key_header

    private val keyRepository: Repository<KeyDto> = KeyRepository
    private val adapter = KeyMultipleSelectionListAdapter(this)
    private val availableKeyService = AvailableKeyService.getInstance()
    private val connectedDeviceRegister = availableKeyService.connectedDeviceRegister

    override fun isStepReadyForNext(): Boolean {
        return adapter.hasSelectedKeys()
    }

    override fun onItemClicked() {
        // Called after every selection toggle, so Next turns on or off as the selection fills or
        // empties.
        wizardStepsHandler!!.refreshNextButton()
    }

    override fun onKeyConnected(keyId: CliqIdentity) {
        refreshList()
    }

    override fun onKeyDisconnected(keyId: CliqIdentity) {
        refreshList()
    }

    /**
     * Unregisters under the same TAG used in onResume, so connect and disconnect events do not
     * rebuild the list of a paused fragment.
     */
    override fun onPause() {
        logger.debug("onPause()")
        connectedDeviceRegister.unregisterKeyListener(TAG)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")
        connectedDeviceRegister.registerKeyListener(TAG, this)
        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)
    }

    /**
     * Removing the entry when nothing is selected stops the wizard state from keeping an earlier
     * selection.
     */
    override fun onSaveWizardState(wizardStateHandler: WizardStateHandler) {
        if (adapter.hasSelectedKeys()) {
            wizardStateHandler!!["KeyCopyActivity.ARG_TARGET_KEY_UUIDS"] = CollectionUtils.asArrayList(adapter.getSelectedItemsUUid())
        } else {
            wizardStateHandler!!.remove("KeyCopyActivity.ARG_TARGET_KEY_UUIDS")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The selection is restored before the first refreshList, because setSelectedItemsUUid
        // does not notify and the checks must be in place when rows first bind.
        val selectedKeys = wizardStateHandler!!.getList<String>("KeyCopyActivity.ARG_TARGET_KEY_UUIDS")
        val listView = requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentKeyCopySelectTargets)
        listView.adapter = adapter

        selectedKeys?.let {
            adapter.setSelectedItemsUUid(it)
        }
        refreshList()

        super.onViewCreated(view, savedInstanceState)
    }

    private fun refreshList() {
        // Keys are sorted before grouping, so each group keeps the comparator's order.
        val sortedKeys = getSelectableKeys().sortedWith(KeyListComparator())

        // Groups are headed by the given string resources. The first predicate asks the register
        // whether the key is connected now, and the second returns true for every key.
        adapter.submitList(sortedKeys.groupWithAdapterItemPredicate(
            { dto: KeyDto -> KeyAdapterItem(dto) },
            AdapterItemPredicate(R.string.com_connected_key) { key: KeyDto ->
                availableKeyService
                .connectedDeviceRegister
                .isKeyConnected(key.cliqIdentity) },
            AdapterItemPredicate(R.string.generic_available) { true }))
        val emptyView: RelativeLayout = requireView().findViewById(R.id.relativeLayout_fragmentKeyCopySelectTargets_emptyContainer)
        // The empty view shows only when the adapter has no rows at all, counting headers.
        emptyView.showIfElseGone(adapter.itemCount == 0)
    }

    private fun getSelectableKeys(): List<KeyDto> {
        // The source key of the copy is left out of the targets; blocked keys are left out as
        // well.
        val sourceKeyUUid = wizardStateHandler!!["KeyCopyActivity.ARG_KEY_UUID"] as String?
        val selectableKeys: MutableList<KeyDto> = ArrayList()
        for (key in keyRepository.list()) {
            if (!key.isBlocked && sourceKeyUUid != key.uuid) {
                selectableKeys.add(key)
            }
        }

        return selectableKeys
    }

    /**
     * Gives tests access to the private adapter.
     */
    object CallFromTestsOnly {

        @JvmStatic
        fun getAdapter(fragment: KeySelectionFragment): KeyMultipleSelectionListAdapter {
            return fragment.adapter
        }

    }

}
