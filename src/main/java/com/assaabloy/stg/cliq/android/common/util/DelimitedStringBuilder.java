package com.assaabloy.stg.cliq.android.common.util;

import java.io.Serializable;

import org.apache.commons.lang3.Validate;

/**
 * Inserts the delimiter before every append except when the buffer is still empty. With ", ",
 * appending "a" then "b" gives "a, b".
 */
public class DelimitedStringBuilder implements Serializable, Appendable, CharSequence {
	/*
	Consider implementing an API in which the DelimitedStringBuilder should be build up as an
	immutable chain.
	 */

	private final String delimiter;
	private final StringBuilder stringBuilder;

	public DelimitedStringBuilder(final CharSequence delimiter) {
		Validate.notNull(delimiter);

		// The delimiter is taken as a String now, so later changes to a mutable CharSequence have
		// no effect.
		this.delimiter = delimiter.toString();
		stringBuilder = new StringBuilder();
	}

	@Override
	public DelimitedStringBuilder append(final char character) {
		appendDelimiterIfNecessary();
		stringBuilder.append(character);
		return this;
	}

	@Override
	public DelimitedStringBuilder append(final CharSequence charSequence) {
		appendDelimiterIfNecessary();
		stringBuilder.append(charSequence);
		return this;
	}

	@Override
	public DelimitedStringBuilder append(final CharSequence charSequence, final int start,
		final int end) {
		appendDelimiterIfNecessary();
		stringBuilder.append(charSequence, start, end);
		return this;
	}

	@Override
	public int length() {
		// length, charAt and subSequence all count the inserted delimiters.
		return stringBuilder.length();
	}

	/**
	 * Returns the {@code char} value in this sequence at the specified index.
	 *
	 * @param index the index of the {@code char} value to be returned
	 *
	 * @return the specified {@code char} value
	 *
	 * @throws IndexOutOfBoundsException if the index argument is negative or not less than
	 *                                   {@code length()}.
	 */
	@Override
	public char charAt(final int index) {
		return stringBuilder.charAt(index);
	}

	/**
	 * Returns a {@code CharSequence} that is a subsequence of this sequence. The subsequence starts
	 * with the {@code char} value at the specified index and ends with the {@code char} value at
	 * index {@code end - 1}. The length (in {@code char}s) of the returned sequence is {@code end
	 * - start}, so if {@code start == end} then an empty sequence is returned.
	 *
	 * @param start the start index, inclusive
	 * @param end   the end index, exclusive
	 *
	 * @return the specified subsequence
	 *
	 * @throws IndexOutOfBoundsException if {@code start} or {@code end} are negative, if {@code end}
	 *                                   is greater than {@code length()}, or if {@code start} is
	 *                                   greater than {@code end}
	 */
	@Override
	public CharSequence subSequence(final int start, final int end) {
		return stringBuilder.subSequence(start, end);
	}

	@Override
	public boolean equals(final Object o) {
		final boolean result;

		if (this == o) {
			result = true;
		} else if (o == null || getClass() != o.getClass()) {
			result = false;
		} else {
			final DelimitedStringBuilder that = (DelimitedStringBuilder) o;

			result = delimiter.equals(that.delimiter) &&
				stringBuilder.toString().equals(that.stringBuilder.toString());
		}

		return result;
	}

	@Override
	public int hashCode() {
		// The hash changes with every append, so an instance must not be mutated while it is a
		// hash key.
		int result = delimiter.hashCode();
		result = 31 * result + stringBuilder.toString().hashCode();
		return result;
	}

	@Override
	public String toString() {
		return stringBuilder.toString();
	}

	private void appendDelimiterIfNecessary() {
		// Emptiness is checked on the whole buffer. A leading "" adds no delimiter, but with ","
		// the appends "a", "", "b" give "a,,b".
		if (stringBuilder.length() > 0) {
			stringBuilder.append(delimiter);
		}
	}
}
