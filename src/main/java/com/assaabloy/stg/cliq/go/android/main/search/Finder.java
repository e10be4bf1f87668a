/*
 * The strings to search are fixed at construction, and each gets its own ApproximateMatcher.
 */
package com.assaabloy.stg.cliq.go.android.main.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches a fixed set of strings for those approximately matching a query.
 */
public class Finder {
	private final List<ApproximateMatcher> matchers;

	public Finder(String... stringsToMatch) {
		matchers = new ArrayList<>(stringsToMatch.length);

		for (String s : stringsToMatch) {
			matchers.add(new ApproximateMatcher(s));
		}
	}

	/**
	 * Results follow the order of the constructor arguments. Duplicate input strings can appear
	 * more than once, and the result is empty when nothing matches.
	 */
	public List<String> findSimilar(String query) {
		List<String> similarResults = new ArrayList<>();

		for (ApproximateMatcher matcher : matchers) {
			if (matcher.findMatch(query)) {
				similarResults.add(matcher.getTextToSearch());
			}
		}

		return similarResults;
	}
}
