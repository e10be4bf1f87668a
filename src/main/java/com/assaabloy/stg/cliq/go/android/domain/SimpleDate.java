/*
 * Holds an immutable year, month and day, built either from numbers or by slicing fixed positions
 * out of an ISO "YYYY-MM-DD" string. isBefore and isAfter compare field by field, and Validity
 * pairs them with FIRST_CLIQ_DATE and LAST_CLIQ_DATE to bound key validity ranges. No calendar
 * check is made, so a value such as month 13 is stored exactly as given.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.io.Serializable;
import java.util.Locale;

public class SimpleDate implements Serializable
{
	private static final long serialVersionUID = -3263523669647716032L;
	
	/**
	 * Outer limits of the supported span; Validity.isValidRange rejects a range starting before
	 * the first or ending after the last.
	 */
	public static final SimpleDate FIRST_CLIQ_DATE = new SimpleDate(2000, 1, 1);
	public static final SimpleDate LAST_CLIQ_DATE = new SimpleDate(2178, 12, 31);
	
	private static final int ISO_YEAR_START = 0;
	private static final int ISO_YEAR_LENGTH = 4;
	/**
	 * Each start skips one hyphen: month starts at 0 + 4 + 1 = 5 and day at 5 + 2 + 1 = 8, so in
	 * "YYYY-MM-DD" the slices are [0,4), [5,7) and [8,10).
	 */
	private static final int ISO_MONTH_START = ISO_YEAR_START + ISO_YEAR_LENGTH + 1;
	private static final int ISO_MONTH_LENGTH = 2;
	private static final int ISO_DAY_START = ISO_MONTH_START + ISO_MONTH_LENGTH + 1;
	private static final int ISO_DAY_LENGTH = 2;
	
	private final int year;
	private final int month;
	private final int day;
	
	public SimpleDate(int year, int month, int day)
	{
		this.year = year;
		this.month = month;
		this.day = day;
	}
	
	public SimpleDate(String isoDateString)
	{
		// A string shorter than ten characters throws StringIndexOutOfBoundsException, non-digit
		// slices throw NumberFormatException, the separators at positions 4 and 7 are never
		// checked, and anything past position 9 is ignored.
		this(getYear(isoDateString), getMonth(isoDateString), getDay(isoDateString));
	}
	
	private static int getDay(String isoDateString)
	{
		return Integer.parseInt(isoDateString.substring(ISO_DAY_START, ISO_DAY_START + ISO_DAY_LENGTH));
	}
	
	private static int getMonth(String isoDateString)
	{
		return Integer.parseInt(isoDateString.substring(ISO_MONTH_START, ISO_MONTH_START + ISO_MONTH_LENGTH));
	}
	
	private static int getYear(String isoDateString)
	{
		return Integer.parseInt(isoDateString.substring(ISO_YEAR_START, ISO_YEAR_START + ISO_YEAR_LENGTH));
	}
	
	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		if ((other == null) || (getClass() != other.getClass()))
		{
			return false;
		}
		
		SimpleDate that = (SimpleDate) other;
		EqualsBuilder simpleDateEquals = new EqualsBuilder();
		// All three fields take part, matching the fields fed to hashCode.
		simpleDateEquals.append(year, that.year);
		simpleDateEquals.append(month, that.month);
		simpleDateEquals.append(day, that.day);

		return simpleDateEquals.isEquals();
	}
	
	public int getDay()
	{
		return day;
	}
	
	public int getMonth()
	{
		return month;
	}
	
	public int getYear()
	{
		return year;
	}
	
	@Override
	public int hashCode()
	{
		HashCodeBuilder createHashCodeBuilderStyle = new HashCodeBuilder(17, 37);
		createHashCodeBuilderStyle.append(year);
		createHashCodeBuilderStyle.append(month);
		createHashCodeBuilderStyle.append(day);
		return createHashCodeBuilderStyle.toHashCode();
	}
	
	public boolean isAfter(SimpleDate simpleDateToCompareWith)
	{
		// Years decide first, then months, and days only when both are equal; with the same year,
		// month 3 is after month 2 whatever the days, and two equal dates give false from both
		// isAfter and isBefore.
		if (year != simpleDateToCompareWith.year)
		{
			return year > simpleDateToCompareWith.year;
		}
		if (month != simpleDateToCompareWith.month)
		{
			return month > simpleDateToCompareWith.month;
		}
		
		return day > simpleDateToCompareWith.day;
	}
	
	public boolean isBefore(SimpleDate simpleDateToCompareWith)
	{
		if (year != simpleDateToCompareWith.year)
		{
			return year < simpleDateToCompareWith.year;
		}
		if (month != simpleDateToCompareWith.month)
		{
			return month < simpleDateToCompareWith.month;
		}
		
		return day < simpleDateToCompareWith.day;
	}
	
	/**
	 * Zero-padding to four, two and two digits lets the String constructor read the output back
	 * for years 0 to 9999; a wider or negative year shifts the fixed slice positions.
	 */
	public String toIso8601Date()
	{
		// Locale.ROOT keeps the digits ASCII regardless of the user's locale settings.
		return String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day);
	}
	
	@Override
	public String toString()
	{
		// The text form is the same ISO string, so it can be logged and parsed back alike.
		return toIso8601Date();
	}
}
