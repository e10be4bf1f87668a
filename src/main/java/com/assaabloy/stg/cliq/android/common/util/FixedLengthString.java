package com.assaabloy.stg.cliq.android.common.util;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Wraps text of exactly the subclass's length. Equality, ordering and hashing use only the text,
 * so instances of different subclasses with the same text are equal.
 */
abstract class FixedLengthString implements CharSequence, Serializable,
	Comparable<FixedLengthString> {
	private static final Charset DEFAULT_CHARSET = StandardCharsets.US_ASCII;

	private final String string;

	FixedLengthString(final int length, final byte[] bytes) {
		// Bytes are decoded as US-ASCII, one char per byte, so a 15-byte array always yields 15
		// chars.
		this(length, new String(Validate.notNull(bytes), DEFAULT_CHARSET));
	}

	FixedLengthString(final int length, final String string) {
		Validate.isTrue(length > 0, "The length needs to be positive.");
		Validate.notNull(string);
		// Length counts UTF-16 chars. Any mismatch, including an empty string, is rejected.
		Validate.isTrue(string.length() == length,
			String.format(Locale.ROOT, "The string length is %d but should be %d.", string.length(),
				length));

		this.string = string;
	}

	/**
	 * Returns a copy of this string with leading and trailing white space removed,
	 * where white space is any character with a code up to and including space (U+0020).
	 *
	 * @return A copy of this string with leading and trailing white
	 * space removed, or this string if it has no leading or
	 * trailing white space.
	 */
	public final String trim() {
		// The trimmed result can be shorter than the fixed length, so it is returned as a plain
		// String.
		return string.trim();
	}

	@Override
	public int length() {
		return string.length();
	}

	@Override
	public char charAt(final int index) {
		return string.charAt(index);
	}

	@Override
	public CharSequence subSequence(final int start, final int end) {
		return string.subSequence(start, end);
	}

	@Override
	public final String toString() {
		return string;
	}

	@Override
	public final int compareTo(final FixedLengthString rhs) {
		// Ordering is String's lexicographic order. A null rhs throws NullPointerException.
		return string.compareTo(rhs.string);
	}

	@Override
	public final boolean equals(final Object o) {
		final boolean equals;

		if (this == o) {
			equals = true;
		} else if (!(o instanceof FixedLengthString)) {
			equals = false;
		} else {
			final FixedLengthString that = (FixedLengthString) o;
			equals = new EqualsBuilder().append(string, that.string).isEquals();
		}

		return equals;
	}

	@Override
	public final int hashCode() {
		return new HashCodeBuilder(17, 37).append(string).toHashCode();
	}
}
