/*
 * Shows the confirmation step of the key-unblocking wizard. It shows a two-part explanation and
 * the marking, name and tinted icon of the key to be unblocked. The key is read through the
 * keyToUnblock getter, which looks it up from wizard state and KeyRepository on every access. No
 * data is saved here; the step only displays and records a screen view in onResume.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.unblock

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.assaabloy.stg.cliq.go.android.AndroidUtil
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.util.getColor
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Key Unblocking :: Confirmation"

class UnblockKeyVerifyFragment : WizardStepFragment(TAG, R.layout.fragment_unblock_verify_key) {
    override val stepTitleResourceId: Int = R.string.block_key_verify_header
    private val keyRepository: Repository<KeyDto> = KeyRepository

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each %n is the platform line separator, so the two %n leave one blank line between the
        // two text parts.
        requireView().findViewById<TextView>(R.id.textView_fragmentUnblockVerifyKey_keyInfoBody).text =
                String.format(
                    "%s%n%n%s",
                    getString(R.string.block_key_unblock_verify_body_part_2),
                    getString(R.string.block_key_unblock_verify_body_part_3)
                )

        requireView().findViewById<TextView>(R.id.textView_fragmentUnblockVerifyKey_keyToAssignMarking)
            .apply {
                text = keyToUnblock.marking
                setTextColor(getColor(KeyUtil.getMarkingColorResId(keyToUnblock)))
            }
        requireView().findViewById<TextView>(R.id.textView_fragmentUnblockVerifyKey_keyToAssignName)
            .apply {
                text = KeyUtil.getDisplayName(keyToUnblock)
                setTextColor(getColor(KeyUtil.getNameColorResId(keyToUnblock)))
            }
        requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentUnblockVerifyKey_icon)
            .apply {
                setImageResource(KeyUtil.getIconResId(keyToUnblock))
                AndroidUtil.setDrawableColor(this, KeyUtil.getIconColorResId(keyToUnblock))
            }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)
    }

    /**
     * There is no caching, so each access repeats the wizard-state read and the repository lookup.
     * onViewCreated does this several times. The declared type is non-null, so callers use the
     * result without null checks.
     */
    private val keyToUnblock: KeyDto
        get() = keyRepository.nullSafeGet(wizardStateHandler!!.get("UnblockKeyActivity.ARG_KEY_TO_UNBLOCK") as String?)

    companion object {
        // Cut to 23 characters to fit Android's log tag length limit on older API levels.
        const val TAG = "UnblockKeyVerifyFragmen"
    }
}
