package app.platform;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A utility class used for obtaining information about the current date and time.
 */
public abstract class Clock {

    /**
     * The instance of this singleton.
     */
    private static volatile Clock instance;

    /**
     * Protected constructor for subclasses.
     */
    protected Clock() {
    }

    /**
     * Converts a {@code Calendar} month to an ISO 8601 month.
     *
     * @param calendarMonth the {@code Calendar} month number.
     *
     * @return the ISO 8601 month.
     */
    public static int toIso8601Month(int calendarMonth) {
        // Calendar months are zero-based (JANUARY is 0) and ISO months one-based, so
        // Calendar.DECEMBER (11) becomes 12. Any value outside 0..11 throws.
        switch (calendarMonth) {
            case 0: {
                return 1;
            }
            case 1: {
                return 2;
            }
            case 2: {
                return 3;
            }
            case 3: {
                return 4;
            }
            case 4: {
                return 5;
            }
            case 5: {
                return 6;
            }
            case 6: {
                return 7;
            }
            case 7: {
                return 8;
            }
            case 8: {
                return 9;
            }
            case 9: {
                return 10;
            }
            case 10: {
                return 11;
            }
            case 11: {
                return 12;
            }

        }
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Invalid Calendar month number %d.", calendarMonth));
    }

    /**
     * Gets the current time in milliseconds.
     *
     * @return the current time in milliseconds since January 1, 1970.
     */
    public static long currentMillis() {
        return getInstance().millis();
    }

    private static Clock getInstance() {
        // Lazy creation by double-checked locking. The volatile field makes the instance fully
        // visible once published, and the local copy saves a second volatile read on the fast
        // path.
        Clock instance = Clock.instance;
        if (instance == null) {
            synchronized (Clock.class) {
                instance = Clock.instance;
                if (instance == null) {
                    Clock.instance = instance = new SystemClock();
                }
            }
        }
        return instance;
    }

    /**
     * Converts an ISO 8601 month to a {@code Calendar} month.
     *
     * @param month the ISO 8601 month.
     *
     * @return the {@code Calendar} month number.
     */
    public static int toCalendarMonth(int month) {
        // Inverse of toIso8601Month: 1..12 become 0..11, so 1 becomes Calendar.JANUARY. Any other
        // value throws.
        switch (month) {
            case 1: {
                return 0;
            }
            case 2: {
                return 1;
            }
            case 3: {
                return 2;
            }
            case 4: {
                return 3;
            }
            case 5: {
                return 4;
            }
            case 6: {
                return 5;
            }
            case 7: {
                return 6;
            }
            case 8: {
                return 7;
            }
            case 9: {
                return 8;
            }
            case 10: {
                return 9;
            }
            case 11: {
                return 10;
            }
            case 12: {
                return 11;
            }

        }
        throw new IllegalArgumentException(String.format(Locale.ROOT, "Invalid ISO 8601 month number %d.", month));
    }

    /**
     * Gets the current date.
     *
     * @return the current date.
     */
    public static Date currentDate() {
        return getInstance().date();
    }

    /**
     * Sets the calendar's time to the end of the day (24:00:00.000).
     *
     * @param calendar the calendar.
     */
    public static void setEndOfDay(Calendar calendar) {
        // Hour 24 is accepted only by a lenient Calendar, which rolls it to midnight at the start
        // of the next day once fields are recomputed. Example: 15:30 on the 3rd becomes
        // 00:00:00.000 on the 4th. A non-lenient calendar throws when it next computes its time.
        calendar.set(Calendar.HOUR_OF_DAY, 24);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Gets the current time in milliseconds.
     *
     * @return the current time in milliseconds since January 1, 1970.
     */
    public abstract long millis();

    /**
     * Gets the current date.
     *
     * @return the current date.
     */
    public abstract Date date();

    /**
     * Default clock, reading system wall time, which can jump when the device time is changed.
     */
    private static class SystemClock extends Clock {

        @Override
        public long millis() {
            return System.currentTimeMillis();
        }

        @Override
        public Date date() {
            return new Date();
        }
    }
}
