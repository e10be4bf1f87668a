/*
 * Converts month numbers between the ISO 8601 range 1 to 12 and Calendar's zero-based constants,
 * moves a Calendar to the end of its day, and reads the clock. Clock reads go through a lazily
 * created singleton whose abstract methods the private TimeUtilImpl answers from the system clock.
 */
package com.assaabloy.stg.cliq.android.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class TimeUtil {
	/**
	 * Created once, on the first clock read, with double-checked locking; volatile makes the built
	 * instance visible to other threads.
	 */
	private static volatile TimeUtil instance;

	protected TimeUtil() {
	}

	private static TimeUtil getInstance() {
		TimeUtil result = instance;

		if (result == null) {
			synchronized (TimeUtil.class) {
				if ((result = instance) == null) {
					result = instance = new TimeUtilImpl();
				}
			}
		}

		return result;
	}

	public static int iso8601MonthToCalendarMonth(final int month) {
		final int result;

		// Maps 1 to Calendar.JANUARY (0) through 12 to Calendar.DECEMBER (11); any other number,
		// such as 0 or 13, throws IllegalArgumentException.
		switch (month) {
			case 1: {
				result = Calendar.JANUARY;
				break;
			}
			case 2: {
				result = Calendar.FEBRUARY;
				break;
			}
			case 3: {
				result = Calendar.MARCH;
				break;
			}
			case 4: {
				result = Calendar.APRIL;
				break;
			}
			case 5: {
				result = Calendar.MAY;
				break;
			}
			case 6: {
				result = Calendar.JUNE;
				break;
			}
			case 7: {
				result = Calendar.JULY;
				break;
			}
			case 8: {
				result = Calendar.AUGUST;
				break;
			}
			case 9: {
				result = Calendar.SEPTEMBER;
				break;
			}
			case 10: {
				result = Calendar.OCTOBER;
				break;
			}
			case 11: {
				result = Calendar.NOVEMBER;
				break;
			}
			case 12: {
				result = Calendar.DECEMBER;
				break;
			}
			default: {
				throw new IllegalArgumentException(
					String.format(Locale.ROOT, "Invalid ISO 8601 month number %d.", month));
			}
		}

		return result;
	}

	public static int calendarMonthToIso8601Month(final int month) {
		final int result;

		// Inverse of the method above: Calendar.MARCH (2) gives 3, and values outside the twelve
		// Calendar month constants throw.
		switch (month) {
			case Calendar.JANUARY: {
				result = 1;
				break;
			}
			case Calendar.FEBRUARY: {
				result = 2;
				break;
			}
			case Calendar.MARCH: {
				result = 3;
				break;
			}
			case Calendar.APRIL: {
				result = 4;
				break;
			}
			case Calendar.MAY: {
				result = 5;
				break;
			}
			case Calendar.JUNE: {
				result = 6;
				break;
			}
			case Calendar.JULY: {
				result = 7;
				break;
			}
			case Calendar.AUGUST: {
				result = 8;
				break;
			}
			case Calendar.SEPTEMBER: {
				result = 9;
				break;
			}
			case Calendar.OCTOBER: {
				result = 10;
				break;
			}
			case Calendar.NOVEMBER: {
				result = 11;
				break;
			}
			case Calendar.DECEMBER: {
				result = 12;
				break;
			}
			default: {
				throw new IllegalArgumentException(
					String.format(Locale.ROOT, "Invalid Calendar month number %d.", month));
			}
		}

		return result;
	}

	/**
	 * Sets the given calendar to the very end of the day, i.e. 24:00:00.000.
	 *
	 * @param calendar the calendar to set to the end of the day
	 */
	// TODO: get() and set() have subtle but important side effects, consider implications.
	public static void setAtEndOfDay(final Calendar calendar) {
		// Hour 24 is out of range, so a lenient Calendar (the default) normalises it on the next
		// field computation to 00:00 of the following day. A time of 14:30 reads back as
		// 00:00:00.000 on the next day once the three lower fields below are cleared.
		calendar.set(Calendar.HOUR_OF_DAY, 24);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	public static long currentTimeMillis() {
		return getInstance().getCurrentTimeMillis();
	}

	public static Date newDate() {
		return getInstance().getNewDate();
	}

	public abstract long getCurrentTimeMillis();

	public abstract Date getNewDate();

	private static class TimeUtilImpl extends TimeUtil {
		@Override
		public long getCurrentTimeMillis() {
			return System.currentTimeMillis();
		}

		@Override
		public Date getNewDate() {
			return new Date();
		}
	}
}
