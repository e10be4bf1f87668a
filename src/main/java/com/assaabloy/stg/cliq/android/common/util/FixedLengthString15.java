/*
 * Fixed-length string of exactly 15 characters; byte input is decoded as US-ASCII.
 */
package com.assaabloy.stg.cliq.android.common.util;

public class FixedLengthString15 extends FixedLengthString {
	public FixedLengthString15(byte[] bytes) {
		super(15, bytes);
	}

	public FixedLengthString15(String string) {
		super(15, string);
	}
}
