/*
 * Converts between MksId objects and text of the form "<number>:<name>": createFromString parses
 * one string, parseToString formats one id, and parseToStrings applies parseToString to every
 * element of an iterable.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import app.key.MksId;
import app.key.MksName;

import org.apache.commons.collections4.IterableUtils;

import java.util.List;
import java.util.Locale;

/**
 * Utility class for converting MKS IDs to and from their String representation.
 */
public final class MksIdFormatter
{
	private static final int MKS_ID_NUM_PARTS = 2;
	
	private MksIdFormatter()
	{
		// Utility class; don't allow instantiation.
	}
	
	public static MksId createFromString(String mksIdAsString)
	{
		// Outer whitespace is trimmed before splitting, so " 12:AB " yields "12" and "AB"; a name
		// containing another colon gives three parts and is rejected below.
		String[] parts = mksIdAsString.trim().split(":");
		
		if (parts.length != MKS_ID_NUM_PARTS)
		{
			throw new IllegalArgumentException(String.format(Locale.ROOT, "MKS ID should consist of %d parts, delimited by a colon.", MKS_ID_NUM_PARTS));
		}
		
		// A non-numeric first part makes Integer.parseInt throw NumberFormatException.
		return new MksId(Integer.parseInt(parts[0]), MksName.of(parts[1]));
	}
	
	public static String parseToString(MksId mksId)
	{
		return mksId.getAaCode() + ":" + mksId.getMksName();
	}
	
	public static List<String> parseToStrings(Iterable<MksId> mksIds)
	{
		return IterableUtils.toList(IterableUtils.transformedIterable(mksIds, MksIdFormatter::parseToString));
	}
}
