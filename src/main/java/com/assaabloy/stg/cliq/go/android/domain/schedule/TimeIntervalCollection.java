/*
 * Holds the intervals of a single day index in insertion order, acting as a set because add skips
 * equal intervals. Each add, contains and remove first checks that the interval's day matches this
 * collection and throws IllegalArgumentException otherwise. Iteration is read-only, and retainAll
 * is not supported. Schedule keeps seven of these, one per day, and compares them through equals
 * and hashCode.
 */
package com.assaabloy.stg.cliq.go.android.domain.schedule;

import org.apache.commons.lang3.Validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

class TimeIntervalCollection implements Collection<TimeInterval>, Serializable {

    private static final long serialVersionUID = -7980841708896223315L;

    /**
     * Day index this collection is bound to, checked by every add, contains and remove.
     */
    private final int day;
    private final ArrayList<TimeInterval> timeIntervals;

    TimeIntervalCollection(final int day) {
        this.day = day;
        this.timeIntervals = new ArrayList<>();
    }

    // Private copy constructor
    private TimeIntervalCollection(final TimeIntervalCollection other) {
        day = other.day;
        // New list holding the same interval objects, so later adds or removes on either copy do
        // not affect the other.
        timeIntervals = new ArrayList<>(other.timeIntervals);
    }

    /**
     * Throws NullPointerException if timeInterval is null.
     * @param timeInterval  TimeInterval. Must be not null, and day of week must match this collection.
     * @return              <code>true</code> if added.
     */
    @Override
    public boolean add(final TimeInterval timeInterval) {
        Validate.notNull(timeInterval);
        // For example, a TUESDAY interval added to the collection for day 0 throws
        // IllegalArgumentException here.
        Validate.isTrue(timeInterval.getDayOfWeek() == day);
        // Equality covers day, start and end, so a second interval with the same values returns
        // false and is not stored.
        if (timeIntervals.contains(timeInterval)) {
            return false;
        }
        return timeIntervals.add(timeInterval);
    }

    @Override
    public boolean addAll(final Collection<? extends TimeInterval> newTimeIntervals) {
        // True if at least one interval was added; if an element fails midway, the earlier ones
        // stay added.
        boolean result = false;
        for (final TimeInterval timeInterval : newTimeIntervals) {
            final boolean b = add(timeInterval);
            result |= b;
        }
        return result;
    }

    @Override
    public void clear() {
        timeIntervals.clear();
    }

    @Override
    public boolean contains(final Object obj) {
        // A null argument throws NullPointerException, a non-TimeInterval throws
        // ClassCastException at the cast, and another day's interval throws rather than returning
        // false.
        Validate.notNull(obj);
        final TimeInterval other = (TimeInterval) obj;
        Validate.isTrue(other.getDayOfWeek() == day);

        for (final TimeInterval timeInterval : timeIntervals) {
            if (timeInterval.equals(other)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsAll(final Collection<?> objs) {
        // Stops at the first missing element; an empty argument gives true.
        for (final Object obj : objs) {
            if (!contains(obj)) {
                return false;
            }
        }
        return true;
    }

    public TimeIntervalCollection copy() {
        return new TimeIntervalCollection(this);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        final TimeIntervalCollection that = (TimeIntervalCollection) obj;
        // List equality depends on order, so insertion order affects equality.
        return (day == that.day) && timeIntervals.equals(that.timeIntervals);
    }

    @Override
    public int hashCode() {
        int result = day;
        result = 31 * result + timeIntervals.hashCode();
        return result;
    }

    @Override
    public boolean isEmpty() {
        return timeIntervals.isEmpty();
    }

    boolean isFullDay() {
        // True only for exactly one interval spanning 0 to 1440.
        return timeIntervals.size() == 1 && timeIntervals.get(0).isFullDay();
    }

    @Override
    public Iterator<TimeInterval> iterator() {
        // The unmodifiable view makes iterator.remove throw UnsupportedOperationException, so
        // removals must go through remove.
        return Collections.unmodifiableList(timeIntervals).iterator();
    }

    /**
     * Throws NullPointerException if timeInterval is null.
     * @param obj   Object should be can be cast to {@link TimeInterval}. If it is null the error is thrown.
     * @return  true if removed.
     */
    @Override
    public boolean remove(final Object obj) {
        Objects.requireNonNull(obj);
        final TimeInterval timeInterval = (TimeInterval) obj;
        Validate.isTrue(timeInterval.getDayOfWeek() == day);
        // add prevents duplicates, so at most one equal element is removed.
        return timeIntervals.remove(timeInterval);
    }

    @Override
    public boolean removeAll(final Collection<?> objs) {
        boolean result = false;
        for (final Object obj : objs) {
            // Each element is still checked for day, so an argument mixing days throws partway and
            // leaves earlier removals done.
            final boolean b = remove(obj);
            result |= b;
        }
        return result;
    }

    @Override
    public boolean retainAll(final Collection<?> objs) {
        throw new UnsupportedOperationException("retainAll(Collection<?> collection) is not supported by TimeIntervalCollection.");
    }

    @Override
    public int size() {
        return timeIntervals.size();
    }

    @Override
    public Object[] toArray() {
        // Elements come out in insertion order.
        return timeIntervals.toArray();
    }

    @Override
    public <T> T[] toArray(final T[] a) {
        return timeIntervals.toArray(a);
    }
}
