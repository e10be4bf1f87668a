/*
 * Shows the wizard step where the user picks the key to assign while another key is unblocked. The
 * candidate keys come from the key being unblocked, whose UUID the activity stored in the wizard
 * state. They are sorted, then grouped with connected keys first and all others under available.
 * The step listens for key connects and disconnects only between onResume and onPause, and
 * rebuilds the list on each change. The Next button depends on whether a key is selected. The
 * chosen UUID is written to or removed from the wizard state when the state is saved, so it comes
 * back when the user returns to the step.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.unblock

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.key.CliqIdentity
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.keyupdater.services.AvailableKeyService
import com.assaabloy.stg.cliq.go.android.keyupdater.state.ConnectedDeviceRegister
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.comparator.KeyStateNameMarkingComparator
import com.assaabloy.stg.cliq.go.android.main.keys.KeySingleSelectionListAdapter
import com.assaabloy.stg.cliq.go.android.main.adapterItems.KeyAdapterItem
import com.assaabloy.stg.cliq.go.android.main.keys.unblock.UnblockKeyActivity.Companion.ARG_KEY_TO_ASSIGN
import com.assaabloy.stg.cliq.go.android.main.keys.unblock.UnblockKeyActivity.Companion.ARG_KEY_TO_UNBLOCK
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemPredicate
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import com.assaabloy.stg.cliq.go.android.main.util.groupWithAdapterItemPredicate
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

class UnblockKeySelectAssignKeyFragment :
    WizardStepFragment(TAG, R.layout.fragment_unblock_assign_key),
    KeySingleSelectionListAdapter.OnItemClickedListener, ConnectedDeviceRegister.KeyListener {
    /**
     * This is always true, so the user may skip this step without choosing a key.
     */
    private val manualSkipStepAllowed: Boolean = true
    override val stepTitleResourceId = R.string.block_key_select_programming_key_header

    // members
    private val keyRepository: Repository<KeyDto> = KeyRepository
    private val adapter: KeySingleSelectionListAdapter = KeySingleSelectionListAdapter(this)
    private val availableKeyService: AvailableKeyService = AvailableKeyService.getInstance()
    private val connectedDeviceRegister: ConnectedDeviceRegister =
        availableKeyService.connectedDeviceRegister


    override fun isManualSkipStepAllowed(): Boolean {
        return manualSkipStepAllowed
    }

    /**
     * Next is enabled only after the user has selected a key in the adapter.
     */
    override fun isStepReadyForNext(): Boolean {
        return adapter.hasSelectedKey()
    }

    // ItemClickedListener methods
    override fun onItemClicked(keyDto: KeyDto) {
        // A click only refreshes Next, which asks isStepReadyForNext again to see whether a key is
        // now selected.
        wizardStepsHandler!!.refreshNextButton()
    }

    /**
     * A connect or disconnect moves a key between the connected and available groups, so the whole
     * list is rebuilt.
     */
    override fun onKeyConnected(keyId: CliqIdentity) {
        refreshList()
    }

    override fun onKeyDisconnected(keyId: CliqIdentity) {
        refreshList()
    }

    override fun onPause() {
        logger.debug("onPause()")
        // Unregistering by TAG here matches the registration in onResume, so connection callbacks
        // cannot reach a paused fragment.
        connectedDeviceRegister.unregisterKeyListener(TAG)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")
        connectedDeviceRegister.registerKeyListener(TAG, this)
        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)
        // This refresh makes Next match any selection restored in onViewCreated.
        wizardStepsHandler!!.refreshNextButton()
    }

    /**
     * With no selection the entry is removed, so an earlier choice does not stay in the wizard
     * state after it is cleared.
     */
    override fun onSaveWizardState(wizardStateHandler: WizardStateHandler) {
        if (adapter.hasSelectedKey()) {
            wizardStateHandler!![ARG_KEY_TO_ASSIGN] = adapter.getSelectedItemUUid()
        } else {
            wizardStateHandler!!.remove(ARG_KEY_TO_ASSIGN)
        }
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The earlier choice is read first and applied only after the adapter is attached and
        // filled, so the list comes back with it selected.
        val assignedUuid = wizardStateHandler!![ARG_KEY_TO_ASSIGN] as String?
        refreshList()
        val recyclerView = this.view!!
            .findViewById<RecyclerView>(R.id.recyclerView_fragmentUnblockAssignKey)
        recyclerView.adapter = adapter
        adapter.setSelectedItemUUid(assignedUuid)
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Every access reads the UUID the activity stored under ARG_KEY_TO_UNBLOCK and looks it up
     * again in the repository.
     */
    private val preselectedKey: KeyDto
        get() {
            val keyToUnblockUuid =
                wizardHandler?.wizardStateHandler!![ARG_KEY_TO_UNBLOCK] as String?
            return keyRepository.nullSafeGet(keyToUnblockUuid)
        }

    /**
     * Example: candidates A (connected), B and C give A under the connected header and B and C
     * under available. The second predicate always matches, so every key falls into some group.
     */
    private fun refreshList() {
        val keyToUnblock = preselectedKey
        val availableKeysForUnblocking: List<KeyDto> =
            KeyUtil.getAssignableUpdaterKeysForUnblockingKey(keyToUnblock)
                .sortedWith(KeyStateNameMarkingComparator())
        // The check runs while the list is built, so it records the connection state at that
        // moment. Later changes arrive through onKeyConnected and onKeyDisconnected.
        val connectedDto =
            { key: KeyDto ->
                availableKeyService.connectedDeviceRegister.isKeyConnected(key.cliqIdentity)
            }
        // Connected keys are grouped first, all remaining keys under "available"
        adapter.submitList(
            availableKeysForUnblocking.groupWithAdapterItemPredicate(
                { KeyAdapterItem(it) },
                AdapterItemPredicate(R.string.com_connected_key, connectedDto),
                AdapterItemPredicate(R.string.generic_available) { true }
            )
        )
    }

    companion object {
        /**
         * This tag is also the key used to register and unregister the connection listener.
         */
        const val TAG = "UnblockKeySelectAssignK"
    }
}

/**
 * This screen name is reported on every onResume, not only on the first time the step is shown.
 */
private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Key Unblocking :: Updater Key Selection"
