/*
 * Shows the summary step of a key hand-in wizard and, when the user advances, starts a background
 * service to save the hand-in. The key and the reset choice come from a view model shared with the
 * activity. They fill the summary views and go into the service intent as the key's uuid and reset
 * flag. The outcome arrives through the view model's summaryViewState, which this fragment
 * observes to show a success or failure dialog.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.activityViewModels

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.keys.handin.services.HandinIntentService
import com.assaabloy.stg.cliq.go.android.main.util.invisible
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.showSuccessDialog
import com.assaabloy.stg.cliq.go.android.main.util.visible
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

class KeyHandInSummaryFragment :
    WizardStepFragment(TAG, R.layout.fragment_handin_summary) {

    companion object {
        const val TAG = "KeyHandInSummaryFragmen"
    }

    override val stepTitleResourceId: Int = R.string.generic_summary

    /**
     * Scoped to the activity, so this step reads the keyDto and shouldResetKey chosen in earlier
     * wizard steps.
     */
    private val viewModel: KeyHandInViewModel by activityViewModels()

    /**
     * Assigned in setupViewForKey during onViewCreated; saveHandinToServer reads it, so it must
     * run after the view exists or the lateinit access throws.
     */
    private lateinit var keyToHandin: KeyDto

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Clears whatever items the superclass or activity added, so this step shows no options
        // menu entries.
        menu.clear()
    }

    override fun onPause() {
        super.onPause()

        // Paired with the registration in onResume, so the listener is held only while the
        // fragment is resumed.
        viewModel.unregisterEventBusListener()
    }

    override fun onResume() {
        super.onResume()

        viewModel.registerEventBusListener()

        // Tracked on every resume, including returns from the background, not only on first
        // display.
        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs before the observers attach, so keyToHandin and the views are filled before any
        // dialog state is handled.
        setupViewForKey()
        setUpLiveDataListeners()
    }

    override fun wantsToGoToNextStep() {
        saveHandinToServer()
    }

    private fun saveHandinToServer() {
        // Shown before the service starts, covering the time until summaryViewState reports Done
        // or Error.
        showProgressDialog()

        val app = requireContext()
        // The service receives an action string plus the key uuid and the reset flag taken from
        // the shared view model at the moment the user advances.
        val importLicenseIntent = Intent(app, HandinIntentService::class.java).apply {
            action = "HandinIntentService.ACTION_HANDOUT_KEY_SAVE"
            putExtra("HandinIntentService.EXTRA_KEY_UUID", keyToHandin.uuid)
            putExtra("HandinIntentService.EXTRA_RESET_KEY", viewModel.shouldResetKey)
        }
        app.startService(importLicenseIntent)
    }

    private fun setUpLiveDataListeners() {
        viewModel.run {
            summaryViewState.observe(viewLifecycleOwner) { dialogState ->
                when (dialogState) {
                    is KeyHandInViewModel.DialogState.Done -> {
                        // The activity result and the step change happen only in the dialog's
                        // callback, after the user dismisses the success dialog;
                        // wizardStepsHandler must be non-null by then.
                        showSuccessDialog(dialogState.message) {
                            requireActivity().setResult(Activity.RESULT_OK)
                            wizardStepsHandler!!.goToNextStep()
                        }
                    }
                    is KeyHandInViewModel.DialogState.Error -> {
                        showFailureDialog(
                            dialogState.errorCode,
                            true,
                        )
                    }
                }
            }
        }
    }

    private fun setupViewForKey() {
        keyToHandin = viewModel.keyDto

        requireView()
            .findViewById<TextView>(R.id.textView_fragmentHandinSummary_name)
            .text = keyToHandin.name
        requireView()
            .findViewById<TextView>(R.id.textView_fragmentHandinSummary_marking)
            .text = keyToHandin.marking

        // With shouldResetKey true, the summary shows the reset label, a delete icon, a warning
        // icon and the insert-key warning. With false, it shows the keep-settings label and a
        // bookmark icon, and the warning is made invisible.
        if (viewModel.shouldResetKey) {
            requireView()
                .findViewById<TextView>(R.id.textView_fragmentHandinSummary_reset)
                .text = getString(R.string.action_hand_in_options_reset)
            requireView()
                .findViewById<AppCompatImageView>(R.id.imageView_fragmentHandinSummary_iconReset)
                .setImageResource(R.drawable.ic_delete)
            requireView()
                .findViewById<AppCompatImageView>(R.id.imageView_fragmentHandinSummary_iconWarning)
                .setImageResource(R.drawable.ic_warning)
            requireView()
                .findViewById<RelativeLayout>(R.id.relativeLayout_fragmentHandinSummary_insertKeyWarning)
                .visible()
        } else {
            requireView()
                .findViewById<TextView>(R.id.textView_fragmentHandinSummary_reset)
                .text = getString(R.string.action_hand_in_options_keep_settings)
            requireView()
                .findViewById<AppCompatImageView>(R.id.imageView_fragmentHandinSummary_iconReset)
                .setImageResource(R.drawable.ic_bookmark)
            requireView()
                .findViewById<RelativeLayout>(R.id.relativeLayout_fragmentHandinSummary_insertKeyWarning)
                .invisible()
        }

    }

}

/**
 * Screen name sent to BehaviourTracker from onResume.
 */
private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Key Hand In :: Summary"
