/*
 * Stores a weekly schedule as seven per-day interval collections indexed from MONDAY 0 to SUNDAY
 * 6, and converts between these indexes and java.util.Calendar day constants. Each interval added
 * is routed by its own day of week to the matching collection, which skips duplicates, so a day's
 * list keeps insertion order without repeats. copy builds new collections for every day, while
 * equals and hashCode compare the seven collections slot by slot.
 */
package com.assaabloy.stg.cliq.go.android.domain.schedule;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class Schedule implements Serializable {
    private static final long serialVersionUID = -1155485448672659270L;

    public static final int MONDAY = 0;
    public static final int TUESDAY = 1;
    public static final int WEDNESDAY = 2;
    public static final int THURSDAY = 3;
    public static final int FRIDAY = 4;
    public static final int SATURDAY = 5;
    public static final int SUNDAY = 6;
    public static final int NUM_DAYS = 7;

    /**
     * Calendar numbers Sunday first, so for example Calendar.SUNDAY maps to 6 here; any value
     * outside the seven Calendar day constants throws IllegalArgumentException.
     */
    public static int calendarWeekDayToScheduleWeekDay(int calendarWeekDay) {
        switch (calendarWeekDay) {
            case Calendar.MONDAY:
                return MONDAY;
            case Calendar.TUESDAY:
                return TUESDAY;
            case Calendar.WEDNESDAY:
                return WEDNESDAY;
            case Calendar.THURSDAY:
                return THURSDAY;
            case Calendar.FRIDAY:
                return FRIDAY;
            case Calendar.SATURDAY:
                return SATURDAY;
            case Calendar.SUNDAY:
                return SUNDAY;
        }
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Unknown Calendar day %d.", calendarWeekDay));
    }

    /**
     * Each day gets one interval from minute 0 to 1440, which is exactly what isFullWeekSchedule
     * tests for.
     */
    public static Schedule createSevenDayAlwaysSchedule() {
        Schedule schedule = new Schedule();

        // 1440 minutes: the whole day
        schedule.addTimeInterval(MONDAY, 0, 1440);
        schedule.addTimeInterval(TUESDAY, 0, 1440);
        schedule.addTimeInterval(WEDNESDAY, 0, 1440);
        schedule.addTimeInterval(THURSDAY, 0, 1440);
        schedule.addTimeInterval(FRIDAY, 0, 1440);
        schedule.addTimeInterval(SATURDAY, 0, 1440);
        schedule.addTimeInterval(SUNDAY, 0, 1440);

        return schedule;
    }

    /**
     * Inverse of calendarWeekDayToScheduleWeekDay; any index outside 0 to 6 throws
     * IllegalArgumentException.
     */
    public static int scheduleWeekDayToCalendarWeekDay(int scheduleWeekDay) {
        switch (scheduleWeekDay) {
            case MONDAY:
                return Calendar.MONDAY;
            case TUESDAY:
                return Calendar.TUESDAY;
            case WEDNESDAY:
                return Calendar.WEDNESDAY;
            case THURSDAY:
                return Calendar.THURSDAY;
            case FRIDAY:
                return Calendar.FRIDAY;
            case SATURDAY:
                return Calendar.SATURDAY;
            case SUNDAY:
                return Calendar.SUNDAY;
        }

        throw new IllegalArgumentException(String.format(Locale.ROOT, "Unknown Schedule day %d.", scheduleWeekDay));
    }

    /**
     * Slot i holds day i's intervals; both constructors fill every slot, so no slot is null
     * afterwards.
     */
    private final TimeIntervalCollection[] timeIntervalCollections = new TimeIntervalCollection[NUM_DAYS];

    // Private copy constructor
    private Schedule(Schedule other) {
        for (int i = 0; i < NUM_DAYS; i++) {
            // Each day's collection is copied, so adding to or removing from the copy leaves this
            // schedule unchanged.
            timeIntervalCollections[i] = other.timeIntervalCollections[i].copy();
        }
    }

    public Schedule() {
        for (int i = 0; i < NUM_DAYS; i++) {
            // Passing i binds the collection to that day, so it rejects intervals from any other
            // day.
            timeIntervalCollections[i] = new TimeIntervalCollection(i);
        }
    }

    /**
     * Throws {@link NullPointerException} if {@code otherSchedule} is null, or one of its {@link TimeInterval}s.
     * @param otherSchedule Schedule
     */
    public void addAllTimeIntervals(Schedule otherSchedule) {
        Validate.notNull(otherSchedule);
        for (int i = 0; i < NUM_DAYS; i++) {
            // Merges day by day; intervals already present on that day are skipped by the
            // collection's add.
            timeIntervalCollections[i].addAll(otherSchedule.timeIntervalCollections[i]);
        }
    }

    public void addAllTimeIntervals(Collection<TimeInterval> timeIntervals) {
        Validate.notNull(timeIntervals);
        for (TimeInterval timeInterval : timeIntervals) {
            // Each interval's own day chooses the slot; a day outside 0 to 6 throws
            // ArrayIndexOutOfBoundsException.
            addTimeInterval(timeInterval);
        }
    }

    private void addTimeInterval(int dayOfWeek, int startTime, int endTime) {
        timeIntervalCollections[dayOfWeek].add(new TimeInterval(dayOfWeek, startTime, endTime));
    }

    public void addTimeInterval(TimeInterval timeInterval) {
        // A duplicate interval is ignored silently, and the add result is discarded.
        timeIntervalCollections[timeInterval.getDayOfWeek()].add(timeInterval);
    }

    public Schedule copy() {
        return new Schedule(this);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final Schedule other = (Schedule) obj;
        final EqualsBuilder eb = new EqualsBuilder();
        // Compares the arrays element by element using the collection equals, which is
        // order-sensitive, so the same intervals added in a different order are not equal.
        eb.append(timeIntervalCollections, other.timeIntervalCollections);
        return eb.isEquals();
    }

    @SuppressWarnings("unchecked")
    public List<TimeInterval> getTimeIntervals() {
        // Result runs Monday to Sunday, each day in insertion order; it is a new list, so changing
        // it does not affect the schedule.
        final List<TimeInterval> timeIntervals = new ArrayList<>();
        for (final TimeIntervalCollection element : timeIntervalCollections) {
            for (final TimeInterval timeInterval : element) {
                timeIntervals.add(timeInterval);
            }
        }
        return timeIntervals;
    }

    public List<TimeInterval> getTimeIntervals(int day) {
        // Returns a copy of one day's intervals; day must be 0 to 6.
        return new ArrayList<>(timeIntervalCollections[day]);
    }

    @Override
    public int hashCode() {
        // Built from the same array that equals compares, so equal schedules hash alike.
        final HashCodeBuilder hcb = new HashCodeBuilder(3, 41);
        hcb.append(timeIntervalCollections);
        return hcb.toHashCode();
    }

    public boolean isEmpty() {
        for (TimeIntervalCollection element : timeIntervalCollections) {
            if (!element.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return  {@code true} if every day of the week holds exactly one interval covering
     *          the whole day (from minute 0 to minute 1440).
     */
    public boolean isFullWeekSchedule() {
        for (TimeIntervalCollection element : timeIntervalCollections) {
            // Stops at the first failing day; for example, Monday split into 0 to 720 and 720 to
            // 1440 fails because it holds two intervals.
            if (!element.isFullDay()) {
                return false;
            }
        }
        return true;
    }

    public void removeAllTimeIntervals() {
        for (TimeIntervalCollection element : timeIntervalCollections) {
            element.clear();
        }
    }

    public void removeTimeInterval(TimeInterval timeInterval) {
        // Removes by value equality; an interval that is not present is ignored.
        timeIntervalCollections[timeInterval.getDayOfWeek()].remove(timeInterval);
    }

    public int size() {
        int result = 0;
        for (TimeIntervalCollection element : timeIntervalCollections) {
            result += element.size();
        }
        return result;
    }
}
