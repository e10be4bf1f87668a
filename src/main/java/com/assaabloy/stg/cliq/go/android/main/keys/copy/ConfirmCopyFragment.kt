/*
 * Builds the read-only summary page that ends the key-copy wizard, showing one "header: value"
 * line for each part the user chose to copy (validity, schedule, authorizations), taken from the
 * source key. onViewCreated reads the source key UUID and three Boolean flags from the shared
 * wizardStateHandler and looks the key up in KeyRepository. For each flag that is set, it fills in
 * a text view and reveals that section's container. Each private builder works out a value string
 * and passes it through getColonDelimitedFormattedString. The key UUID must already be in the
 * wizard state, put there by KeyCopyActivity.onCreate, before this view is created.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.copy

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.LoalEntryDto
import com.assaabloy.stg.cliq.go.android.domain.ScheduleDto
import com.assaabloy.stg.cliq.go.android.domain.SimpleDate
import com.assaabloy.stg.cliq.go.android.domain.predicates.IsDesiredLoalEntry
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.util.DateTimeUtil
import com.assaabloy.stg.cliq.go.android.main.util.getQuantityString
import com.assaabloy.stg.cliq.go.android.main.util.hasNoTimeIntervals
import com.assaabloy.stg.cliq.go.android.main.util.isFullWeek
import com.assaabloy.stg.cliq.go.android.main.util.visible
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment

import org.apache.commons.collections4.IterableUtils

class ConfirmCopyFragment : WizardStepFragment(TAG, R.layout.fragment_key_copy_summary) {
    private val keyRepository: Repository<KeyDto> = KeyRepository

    /**
     * Set in onViewCreated; the section builders dereference it with !!, so they must run after
     * that lookup and throw if the repository found no key.
     */
    private var sourceKey: KeyDto? = null
    override val stepTitleResourceId = R.string.generic_summary


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called for this fragment and the menu would not
        // be cleared.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(
            menu: Menu,
            inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Drops every item already in the menu, so this summary step shows no option actions.
        menu.clear()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so coming back to this step reports the screen again.
        BehaviourTracker.trackScreen("Key Copy :: Summary")
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?) {
        requireView()
                .findViewById<TextView>(R.id.textView_fragmentKeyCopySummary_optionHeader)
                .text = requireContext().getString(R.string.copy_key_summary_body)
        // The cast allows a missing UUID; the looked-up key is stored for the three section
        // builders below.
        sourceKey = keyRepository.nullSafeGet(wizardStateHandler!!.get(
                KeyCopyActivity.ARG_KEY_UUID) as String?)

        // An absent flag reads as false, so a section not chosen in earlier steps keeps the
        // visibility it has in the layout.
        val shouldCopyValidity = wizardStateHandler!!
                .get(KeyCopyActivity.ARG_COPY_VALIDITY, false) as Boolean
        if (shouldCopyValidity) {
            requireView()
                    .findViewById<AppCompatTextView>(R.id.textView_fragmentKeyCopySummary_headerValidity)
                    .text = getValidityString()
            requireView()
                    .findViewById<LinearLayout>(R.id.linearLayout_fragmentKeyCopySummary_validityContainer)
                    .visible()
        }

        val shouldCopySchedule = wizardStateHandler!!
                .get(KeyCopyActivity.ARG_COPY_SCHEDULE, false) as Boolean
        if (shouldCopySchedule) {
            requireView()
                    .findViewById<AppCompatTextView>(R.id.textView_fragmentKeyCopySummary_headerSchedule)
                    .text = getScheduleString(sourceKey!!.schedule)
            requireView()
                    .findViewById<LinearLayout>(R.id.linearLayout_fragmentKeyCopySummary_container)
                    .visible()
        }

        val shouldCopyAuthorizations = wizardStateHandler!!
                .get(KeyCopyActivity.ARG_COPY_AUTHORIZATION, false) as Boolean
        if (shouldCopyAuthorizations) {
            requireView()
                    .findViewById<AppCompatTextView>(R.id.textView_fragmentKeyCopySummary_headerAuthorizations)
                    .text = getAuthorizationsString(sourceKey!!.authorizations)
            requireView()
                    .findViewById<LinearLayout>(R.id.linearLayout_fragmentKeyCopySummary_accessContainer)
                    .visible()
        }

        // Called after all sections are filled, so the base class sees the finished view.
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Only entries matching IsDesiredLoalEntry are counted; the Long count is narrowed to Int for
     * the plural lookup, e.g. 5 entries with 3 matching gives the plural form for 3 with "3"
     * inserted.
     */
    private fun getAuthorizationsString(authorizations: Iterable<LoalEntryDto>): CharSequence {
        // Counts the entries matching the predicate
        val numAuthorized = IterableUtils.countMatches(authorizations, IsDesiredLoalEntry()).toInt()

        return getColonDelimitedFormattedString(
                getString(R.string.generic_access),
                getQuantityString(
                        R.plurals.generic_num_cylinders,
                        numAuthorized,
                        numAuthorized.toString()
                )
        )
    }

    private fun getScheduleString(schedule: ScheduleDto): CharSequence {
        // Order matters: a full week is checked first and shown as off, even before the interval
        // count is looked at.
        val schedulePartialString: String = if (schedule.isFullWeek()) {
            getString(R.string.key_schedule_off)
        } else if (!schedule.hasNoTimeIntervals()) {
            // With a pending job the desired count is shown, otherwise the programmed count, e.g.
            // pending with 4 desired and 2 programmed shows 4.
            val desiredIntervals = schedule
                    .takeIf { it.hasPendingJob() }
                    ?.let { it.numDesiredIntervals }
                    ?: schedule.numProgrammedIntervals
            getQuantityString(
                    R.plurals.key_schedule_num_periods,
                    desiredIntervals,
                    desiredIntervals.toString()
            )
        } else {
            getString(R.string.key_schedule_no_periods)
        }

        return getColonDelimitedFormattedString(
                getString(R.string.generic_schedule),
                schedulePartialString
        )
    }

    private fun getValidityString(): CharSequence {
        val validity = sourceKey!!.validity

        // Always-valid wins over never-valid; only when neither holds is a date range built.
        val validityPartialString = if (validity.isDesiredAlwaysValid()) {
            getString(R.string.key_validity_always)
        } else if (validity.isDesiredNeverValid()) {
            getString(R.string.key_validity_never)
        } else {
            val desiredRangeStartDate: SimpleDate = validity.desiredRangeStartDate
            val desiredRangeEndDate: SimpleDate = validity.desiredRangeEndDate

            // Gives "start - end" with each date localized, using the default locale for the
            // format itself.
            String.format("%s - %s",
                    DateTimeUtil.getLocalizedDate(desiredRangeStartDate),
                    DateTimeUtil.getLocalizedDate(desiredRangeEndDate))
        }

        return getColonDelimitedFormattedString(
                getString(R.string.key_validity_header),
                validityPartialString
        )
    }


    companion object {
        const val TAG = "ConfirmCopyFragment"
    }
}

/**
 * Top-level and private, so it is visible only in this file; header "A" and value "B" give "A: B".
 */
private fun getColonDelimitedFormattedString(header: String, value: String): CharSequence =
        String.format("%s: %s", header, value)
