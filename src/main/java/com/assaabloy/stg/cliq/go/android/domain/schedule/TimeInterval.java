package com.assaabloy.stg.cliq.go.android.domain.schedule;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Immutable. Only start before end is enforced; the day and the minute range are not checked here.
 */
public class TimeInterval implements Serializable {
    private static final long serialVersionUID = -201330539830583021L;

    private static final int TIME_NOON = 12;

    /**
     * "09:30" gives 9 * 60 + 30 = 570; a string without ':' throws
     * StringIndexOutOfBoundsException.
     */
    private static int iso24HourFormatToMinuteOfDay(String time) {
        int fromIndex = time.indexOf(':');
        return Integer.parseInt(time.substring(0, fromIndex)) * 60 + Integer.parseInt(time.substring(fromIndex + 1));
    }

    /**
     * 570 gives "09:30", and 1440 gives "24:00", so a whole-day end round-trips through the ISO
     * constructor.
     */
    public static String minuteOfDayTo24HourFormat(int minuteOfDay) {
        int hour = minuteOfDay / 60;
        int minute = minuteOfDay % 60;
        return String.format(Locale.ROOT, "%02d:%02d", hour, minute);
    }

    /**
     * Uses the default locale's AM/PM strings. 785 gives "1:05" with the PM string and 0 gives
     * "12:00" with AM; 1440 is hour 24, which also gives "12:00" with AM.
     */
    public static String minuteOfDayToAmPmFormat(int minuteOfDay) {
        int hour = minuteOfDay / 60;
        int amOrPm = (hour / TIME_NOON == 1) ? 1 : 0;
        hour = hour % TIME_NOON;
        if (hour == 0) {
            hour = TIME_NOON;
        }
        int min = minuteOfDay % 60;
        String amPm = new DateFormatSymbols().getAmPmStrings()[amOrPm];

        return String.format(Locale.ROOT, "%d:%02d %s", hour, min, amPm);
    }

    private final int dayOfWeek;
    private final int endTime;
    private final int startTime;

    /**
     *
     * <p>Examples:
     *  <br><code>TimeInterval timeInterval = new TimeInterval(Schedule.MONDAY, 9 * 60, 17 * 60)</code>
     *  <br><code>TimeInterval timeInterval = new TimeInterval(Schedule.FRIDAY, 0, 24 * 60)</code></p>
     *
     * @param dayOfWeek  one of {@link Schedule#MONDAY}, {@link Schedule#TUESDAY}, ... {@link Schedule#SUNDAY}.
     * @param startTime start time in minutes of the day.
     * @param endTime   end time in minutes of the day; must be after the start time.
     */
    public TimeInterval(int dayOfWeek, int startTime, int endTime) {
        // Equal times, such as 540 and 540, are rejected with IllegalArgumentException.
        Validate.isTrue(startTime < endTime, "Start time must be before end time.");
        this.dayOfWeek = dayOfWeek;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     *
     * <p>Examples:
     *  <br><code>TimeInterval timeInterval = new TimeInterval(1, "09:00", "17:00")</code>
     *  <br><code>TimeInterval timeInterval = new TimeInterval(5, "00:00", "24:00")</code></p>
     * @param isoDayOfWeek  ISO day of week, from 1 (Monday) to 7 (Sunday).
     * @param isoStartTime  start time as an ISO string, like "01:00" in 24 hour format.
     * @param isoEndTime    end time as an ISO string, like "01:00" in 24 hour format.
     */
    public TimeInterval(int isoDayOfWeek, String isoStartTime, String isoEndTime) {
        // ISO Monday 1 becomes Schedule.MONDAY 0.
        this(isoDayOfWeek - 1, iso24HourFormatToMinuteOfDay(isoStartTime), iso24HourFormatToMinuteOfDay(isoEndTime));
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final TimeInterval other = (TimeInterval) obj;
        final EqualsBuilder eb = new EqualsBuilder();
        eb.append(dayOfWeek, other.dayOfWeek);
        eb.append(endTime, other.endTime);
        eb.append(startTime, other.startTime);
        return eb.isEquals();
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public int getEndTime() {
        return endTime;
    }

    /**
     * Undoes the minus one applied in the ISO constructor.
     */
    public int getIsoDayOfWeek() { return 1 + dayOfWeek; }

    public String getIsoEndTime() {
        return minuteOfDayTo24HourFormat(getEndTime());
    }

    public String getIsoStartTime() {
        return minuteOfDayTo24HourFormat(getStartTime());
    }

    public int getStartTime() {
        return startTime;
    }

    @Override
    public int hashCode() {
        final HashCodeBuilder hcb = new HashCodeBuilder(17, 37);
        hcb.append(dayOfWeek);
        hcb.append(startTime);
        hcb.append(endTime);
        return hcb.toHashCode();
    }

    public boolean isFullDay() {
        // 1440 minutes: the whole day
        return startTime == 0 && endTime == 1440;
    }

    @Override
    public String toString() {
        return "TimeInterval{dayOfWeek=" + dayOfWeek + ", startTime=" + startTime + ", endTime=" + endTime + '}';
    }
}
