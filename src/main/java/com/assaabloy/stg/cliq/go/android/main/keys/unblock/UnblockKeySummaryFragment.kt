/*
 * Shows the summary step of a key-unblocking wizard and starts the unblock when the user moves on.
 * onViewCreated reads the key to unblock, and optionally a key to assign, from wizard state as
 * uuid strings and looks them up in KeyRepository. It then fills the marking, name and icon views
 * and the warnings from AffectedCylindersCalculator. The next-step action starts
 * UnblockIntentService, and the result comes back as an UnblockKeySucceeded or EditKeyStateFailed
 * event. Those events are handled only while the fragment is subscribed to the event bus, which is
 * between onResume and onPause.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.unblock

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.predicates.IsAssignedToAnyKey
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyStateFailed
import com.assaabloy.stg.cliq.go.android.main.keys.unblock.messages.UnblockKeySucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.unblock.services.UnblockIntentService
import com.assaabloy.stg.cliq.go.android.main.util.AffectedCylindersCalculator
import com.assaabloy.stg.cliq.go.android.main.util.getQuantityString
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.showSuccessDialog
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import com.assaabloy.stg.cliq.go.android.main.util.gone
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

import org.apache.commons.collections4.IterableUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UnblockKeySummaryFragment : WizardStepFragment(TAG, R.layout.fragment_unblock_key_summary) {
    private val keyRepository: Repository<KeyDto> = KeyRepository
    /**
     * Set in onViewCreated, and save() dereferences it, so the wizard cannot advance before the
     * view has been created.
     */
    private var keyToUnblock: KeyDto? = null
    /**
     * Stays null when the wizard state holds no key to assign, and save() then leaves out the
     * assign extra.
     */
    private var keyToAssign: KeyDto? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        keyToUnblock = keyRepository.nullSafeGet(wizardStateHandler!!.get("UnblockKeyActivity.ARG_KEY_TO_UNBLOCK") as String?)
        requireView().findViewById<TextView>(R.id.textView_fragmentUnblockKeySummary_keyToUnblockMarking).apply {
            text = keyToUnblock!!.marking
            setTextColor(getColor(KeyUtil.getMarkingColorResId(keyToUnblock!!)))
        }
        requireView().findViewById<TextView>(R.id.textView_fragmentUnblockKeySummary_keyToUnblockName).apply {
            text = KeyUtil.getDisplayName(keyToUnblock!!)
            setTextColor(getColor(KeyUtil.getNameColorResId(keyToUnblock!!)))
        }

        val keyToAssignString = wizardStateHandler!!.get("UnblockKeyActivity.ARG_KEY_TO_ASSIGN") as String?
        if (keyToAssignString.isNullOrEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.relativeLayout_fragmentUnblockKeySummary_keyToAssignContainer).gone()
            requireView().findViewById<TextView>(R.id.textView_fragmentUnblockKeySummary_infoHeaderAssigned).gone()
            requireView().findViewById<LinearLayout>(R.id.linearLayout_fragmentUnblockKeySummary_warningContainer).gone()
            keyToAssign = null
        } else {
            keyToAssign = keyRepository.nullSafeGet(keyToAssignString)
            requireView().findViewById<TextView>(R.id.textView_fragmentUnblockKeySummary_assignMarking).apply {
                text = keyToAssign!!.marking
                setTextColor(getColor(KeyUtil.getMarkingColorResId(keyToAssign!!)))
            }
            requireView().findViewById<TextView>(R.id.textView_fragmentUnblockKeySummary_assignName).apply {
                text = KeyUtil.getDisplayName(keyToAssign!!)
                setTextColor(getColor(KeyUtil.getNameColorResId(keyToAssign!!)))
            }
            requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentUnblockKeySummary_assignNameIcon).apply {
                setImageColor(this, getColor(KeyUtil.getIconColorResId(keyToAssign!!)))
            }

            // The warning shows when at least one cylinder affected by the unblock already matches
            // IsAssignedToAnyKey.
            requireView().findViewById<LinearLayout>(R.id.linearLayout_fragmentUnblockKeySummary_warningContainer).visibility = if (isAssignmentNotPossibleForAllCylinders()) View.VISIBLE else View.GONE
        }

        requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentUnblockKeySummary_keyToUnblockIcon).apply {
            setImageResource(KeyUtil.getIconResId(keyToUnblock!!))
            setImageColor(this, getColor(KeyUtil.getIconColorResId(keyToUnblock!!)))
        }

        // For example, 3 affected cylinders picks the plural form with "3" and shows the info
        // warning, while 0 hides it.
        getNumAffectedCylinders().also {
            val text = getQuantityString(R.plurals.block_key_summary_num_affected_cylinders, it, it.toString())
            requireView().findViewById<TextView>(R.id.textView_fragmentUnblockKeySummary_cylinderJobsTasklist).text = text
            requireView().findViewById<LinearLayout>(R.id.linearLayout_fragmentUnblockKeySummary_infoWarning).visibility = if (it == 0) View.GONE else View.VISIBLE
        }

        super.onViewCreated(view, savedInstanceState)
    }

    override val stepTitleResourceId: Int
        get() {
            logger.debug("getStepTitleResourceId()")
            return R.string.generic_summary
        }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")
        // With EventBus, events posted while this fragment is not registered are not delivered to
        // it.
        EventBusProvider.registerIfNotRegistered(this)
        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)
    }

    /**
     * The wizard does not advance here. It advances only from the success dialog in
     * onEvent(UnblockKeySucceeded).
     */
    override fun wantsToGoToNextStep() {
        logger.debug("wantsToGoToNextStep()")
        save()
    }

    /**
     * mutate() gives this view its own drawable state, so the filter does not tint other users of
     * the same resource. SRC_IN paints the colour over the icon's opaque pixels only.
     */
    private fun setImageColor(icon: ImageView, color: Int) {
        icon.drawable.mutate()
            .colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    override fun onPause() {
        logger.debug("onPause()")
        EventBusProvider.unregister(this)
        super.onPause()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UnblockKeySucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))

        // An assignment takes precedence. With an assignment and zero affected cylinders, the
        // with-assignment text is still chosen.
        getString(when {
            event.isAssignment -> R.string.block_key_unblock_success_with_assignment
            event.hasAffectedCylinders() -> R.string.block_key_unblock_success_no_assignment
            else -> R.string.block_key_unblock_success_no_affected
        }).also {
            // Confirming the dialog marks the activity result as OK before the wizard moves on.
            showSuccessDialog(it) {
                requireActivity().setResult(Activity.RESULT_OK)
                wizardStepsHandler!!.goToNextStep()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyStateFailed) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // The wizard stays on this step, so the next action can run save() again.
        showFailureDialog(event.errorCode)
    }

    private fun save() {
        showProgressDialog()

        with(requireContext()) {
            // The service receives the action and the uuid of the key to unblock. It receives the
            // assign uuid only when keyToAssign is non-null.
            Intent(this, UnblockIntentService::class.java).also {
                it.action = "UnblockIntentService.ACTION_UNBLOCK_KEY_SAVE"
                it.putExtra("UnblockIntentService.EXTRA_UNBLOCK_KEY_UUID", keyToUnblock!!.uuid)
                keyToAssign?.let { assignableKey ->
                    it.putExtra("UnblockIntentService.EXTRA_UNBLOCK_KEY_ASSIGN_KEY_UUID", assignableKey.uuid)
                }
            }.also {
                this.startService(it)
            }
        }
    }

    companion object {
        /**
         * Kept to 23 characters, the tag length limit that Android's Log enforces on older API
         * levels.
         */
        const val TAG = "UnblockKeySummaryFragme"
        private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Key Unblocking :: Summary"
    }

    /**
     * matchesAny returns true if any element matches, so an empty set of affected cylinders gives
     * false and hides the warning.
     */
    private fun isAssignmentNotPossibleForAllCylinders(): Boolean {
        return IterableUtils.matchesAny(
            AffectedCylindersCalculator().getAffectedCylindersForUnblocking(keyToUnblock!!),
            IsAssignedToAnyKey()
        )
    }

    /**
     * A new calculator is built on each call. onViewCreated calls this once per view creation.
     */
    private fun getNumAffectedCylinders(): Int {
        return AffectedCylindersCalculator()
            .getNumberOfAffectedCylindersForUnblocking(keyToUnblock!!)
    }

    /**
     * Turns a colour resource id into a colour int for the current context. It needs the fragment
     * to be attached.
     */
    private fun getColor(resourceId: Int): Int {
        return ContextCompat.getColor(requireContext(), resourceId)
    }
}
