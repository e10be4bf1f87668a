/*
 * Converts between byte arrays and uppercase hex strings that use two digits per byte, and makes
 * reversed copies of byte arrays; each method throws on null input.
 */
package com.assaabloy.stg.cliq.android.common.util;

import org.apache.commons.lang3.Validate;

public final class ByteUtil {
	public static byte[] toByteArray(final String hexString) {
		Validate.notNull(hexString, "Given hex string was null.");
		Validate.isTrue(hexString.length() % 2 == 0,
			"The hex string is not evenly divisible by 2.");
		// Rejects a minus sign, which Integer.parseInt would otherwise accept inside a pair such
		// as "-1".
		Validate.isTrue(!hexString.contains("-"),
			"The hex string can only contain hex characters.");

		final byte[] bytes = new byte[hexString.length() / 2];

		for (int i = 0; i < bytes.length; i++) {
			final int hexStringIndex = 2 * i;
			// Each pair parses to 0..255 and is then narrowed to a byte, so "FF" becomes -1; an
			// empty string yields an empty array.
			bytes[i] = (byte) Integer.parseInt(
				hexString.substring(hexStringIndex, hexStringIndex + 2), 16);
		}

		return bytes;
	}

	public static String toHexString(final byte[] data) {
		Validate.notNull(data);

		final StringBuilder hexStringBuilder = new StringBuilder();

		for (final byte b : data) {
			hexStringBuilder.append(toHexString(b));
		}

		return hexStringBuilder.toString();
	}

	public static String toHexString(final byte data) {
		// %02X pads to two digits and prints a negative byte unsigned, so -1 gives "FF".
		return String.format("%02X", data);
	}

	public static byte[] reverse(final byte[] bytes) {
		Validate.notNull(bytes);

		final int length = bytes.length;
		final byte[] result = new byte[length];

		for (int i = 0; i < length; i++) {
			result[i] = bytes[length - i - 1];
		}

		return result;
	}
}
