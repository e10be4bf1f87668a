/*
 * Options step of the hand-in wizard. It lists the reset choices from R.array.reset_values,
 * restores the earlier choice from the activity-scoped view model when the view is created, and
 * writes the choice back when the wizard saves its state.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handin

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.util.disableSearch
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

class KeyHandInOptionsFragment : WizardStepFragment(
    "KeyHandInOptionsFragmen",
    R.layout.fragment_handin_key_reset
) {

    companion object {
        const val TAG = "KeyHandInOptionsFragmen"
    }

    private val adapter = KeyHandInOptionsAdapter()
    override val stepTitleResourceId = R.string.hand_in_options_header
    /**
     * Lazy because resources are only available once the fragment is attached.
     */
    private val resetOptions by lazy { resources.getStringArray(R.array.reset_values) }
    /**
     * Scoped to the activity, so the choice is shared with the other steps and survives moving
     * between them.
     */
    private val viewModel: KeyHandInViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
        BehaviourTracker.trackScreen("Key Hand In :: Options")
        disableSearch()
    }

    override fun onSaveWizardState(wizardStateHandler: WizardStateHandler) {
        // Only index 1 means reset; any other index stores false.
        viewModel.shouldResetKey = adapter.selectedItemIndex == RESET
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter.items = resetOptions.toList()
        // For example, when shouldResetKey is true, row 1 starts checked. Both values are set
        // before the RecyclerView gets the adapter, so the first layout shows them.
        adapter.selectedItemIndex = if (viewModel.shouldResetKey) RESET else DO_NOT_RESET

        requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentHandinKeyReset).apply {
            adapter = this@KeyHandInOptionsFragment.adapter
        }

        super.onViewCreated(view, savedInstanceState)
    }
}

/**
 * Must agree with the adapter's positions and with the order of the reset_values array, where the
 * item at index 1 is the reset choice.
 */
private const val DO_NOT_RESET = 0
private const val RESET = 1
