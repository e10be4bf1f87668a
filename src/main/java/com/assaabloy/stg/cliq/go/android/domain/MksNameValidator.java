/*
 * Accepts an MKS name only when it is 1 to 15 characters long and contains neither a colon nor a
 * hash sign.
 */
package com.assaabloy.stg.cliq.go.android.domain;

final class MksNameValidator
{
	private static final int MKS_NAME_MIN_LENGTH = 1;
	private static final int MKS_NAME_MAX_LENGTH = 15;
	
	private MksNameValidator()
	{
		// Utility class; don't allow instantiation.
	}
	
	private static boolean isInRange(int value, int min, int max)
	{
		return (min <= value) && (value <= max);
	}
	
	static boolean isValid(String mksNameCandidate)
	{
		// A colon in the name would make MksIdFormatter.createFromString split the text into more
		// than two parts; a null candidate throws NullPointerException.
		return isInRange(mksNameCandidate.length(), MKS_NAME_MIN_LENGTH, MKS_NAME_MAX_LENGTH) && !mksNameCandidate.contains(":") && !mksNameCandidate.contains("#");
	}
}
