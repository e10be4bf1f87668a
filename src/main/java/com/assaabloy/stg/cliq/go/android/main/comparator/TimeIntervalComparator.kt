/*
 * Orders time intervals by day of week, then start time, then end time. A ComparatorChain consults
 * each nested comparator only while all earlier ones return zero. Each nested comparator returns
 * the plain difference of its field.
 */
package com.assaabloy.stg.cliq.go.android.main.comparator

import com.assaabloy.stg.cliq.go.android.domain.schedule.TimeInterval

import org.apache.commons.collections4.comparators.ComparatorChain

import java.io.Serializable

class TimeIntervalComparator : Comparator<TimeInterval>, Serializable {
    override fun compare(lhs: TimeInterval, rhs: TimeInterval): Int = comparatorChain.compare(lhs, rhs)

    private val comparatorChain = ComparatorChain<TimeInterval>(listOf(
        TimeIntervalDayOfWeekComparator(),
        TimeIntervalStartTimeComparator(),
        TimeIntervalEndTimeComparator()
    ))

    private class TimeIntervalDayOfWeekComparator : Comparator<TimeInterval>, Serializable {
        // The subtraction gives both sign and size. For example, dayOfWeek 1 against 3 yields -2,
        // so lhs sorts first.
        override fun compare(lhs: TimeInterval, rhs: TimeInterval): Int = lhs.dayOfWeek - rhs.dayOfWeek

        companion object {
            private const val serialVersionUID = -6550483902018784105L
        }
    }

    private class TimeIntervalStartTimeComparator : Comparator<TimeInterval>, Serializable {
        /**
         * Reached only for equal days. Equal start times return 0 and pass on to the end time
         * comparison.
         */
        override fun compare(lhs: TimeInterval, rhs: TimeInterval): Int = lhs.startTime - rhs.startTime

        companion object {
            private const val serialVersionUID = 642774779071324338L
        }
    }

    private class TimeIntervalEndTimeComparator : Comparator<TimeInterval>, Serializable {
        override fun compare(lhs: TimeInterval, rhs: TimeInterval): Int = lhs.endTime - rhs.endTime

        companion object {
            private const val serialVersionUID = -5239109051200020388L
        }
    }

    companion object {
        private const val serialVersionUID = -4767924984063174123L
    }
}
