/*
 * Serves a two-page pager: page 0 is the schedule list fragment and page 1 the week view fragment,
 * both built by the caller and returned by getItem. The adapter also listens for page changes. It
 * remembers the selected page so that refresh and setSchedules redraw only the fragment on that
 * page.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.schedule

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.assaabloy.stg.cliq.android.common.util.ContextProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.domain.schedule.Schedule

/**
 * fragmentManager is nullable but forced non-null, so passing null throws at construction. With
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the shown page's fragment is resumed.
 */
open class SchedulePagerAdapter(
    fragmentManager: FragmentManager?,
    private val listViewFragment: ScheduleListViewFragment,
    private val weekViewFragment: ScheduleWeekViewFragment
) :
    FragmentPagerAdapter(fragmentManager!!, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT), ViewPager.OnPageChangeListener {

    /**
     * Page index last reported by onPageSelected. It starts at 0, the list page. Any value other
     * than 0 or 1 only logs a warning in refresh.
     */
    private var currentPage = 0

    // Give both fragments empty argument bundles that are filled in later.
    init {
        listViewFragment.arguments = Bundle()
        weekViewFragment.arguments = Bundle()
    }

    // Refreshes the fragment shown on the current page.
    private fun refresh() {
        when (currentPage) {
            0 -> listViewFragment.refresh()
            1 -> weekViewFragment.refresh()
            else -> {
                Logger.warning(TAG, "Trying to refresh unknown item at position $currentPage")
            }
        }
    }

    override fun getCount() = NUMBER_OF_VIEWS

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> listViewFragment
            1 -> weekViewFragment
            else -> throw IllegalArgumentException("Unknown position $position")
        }
    }

    /**
     * Titles come from string resources through ContextProvider. Unlike getItem, positions other
     * than 0 or 1 get an empty title instead of an exception.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> getString(R.string.key_schedule_list_view)
            1 -> getString(R.string.key_schedule_week_view)
            else -> ""
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * This is the only place currentPage changes. If the adapter is not registered as the pager's
     * page change listener, currentPage stays 0 and the week page is never refreshed on selection.
     */
    override fun onPageSelected(position: Int) {
        currentPage = position
        refresh()
    }

    /**
     * The list page gets only the desired schedule, while the week page gets both. Only the page
     * at currentPage is refreshed now; the other is refreshed when onPageSelected next selects it.
     */
    open fun setSchedules(programmedSchedule: Schedule, desiredSchedule: Schedule) {
        listViewFragment.setSchedule(desiredSchedule)
        weekViewFragment.setSchedules(programmedSchedule, desiredSchedule)
        refresh()
    }

    companion object {
        const val TAG = "SchedulePagerAdapter"
        private const val NUMBER_OF_VIEWS = 2

        private fun getString(resId: Int): String = ContextProvider.getString(resId)
    }
}
