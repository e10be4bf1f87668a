/*
 * Adds text search to a filterable adapter. Items are kept when any of their searchable strings
 * contains the query, ignoring case. The most recent query is remembered so callers can read it
 * back.
 */
package com.assaabloy.stg.cliq.go.android.main.search;

import android.content.Context;
import android.text.TextUtils;

import com.assaabloy.stg.cliq.go.android.domain.Searchable;

import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.Predicate;

public abstract class AbstractSearchableAdapter<T extends Searchable> extends AbstractFilterableAdapter<T> {
	private CharSequence lastFilterQuery;

	public AbstractSearchableAdapter(Context context, List<T> items) {
		super(context, items);
	}

	public CharSequence getLastFilterQuery() {
		return lastFilterQuery;
	}

	@SuppressWarnings("PMD.ForLoopVariableCount")
	public void filter(CharSequence filterQuery) {
		// The query is stored before branching, so a null or empty query is also recorded as the
		// last one.
		this.lastFilterQuery = filterQuery;

		if (TextUtils.isEmpty(filterQuery)) {
			resetFilter();

		} else {
			// Both sides are lowercased with Locale.ROOT, so matching does not change with the
			// device language. For example, "Door" becomes "door" and matches "Front door".
			final String lowerCaseFilterQuery = filterQuery.toString().toLowerCase(Locale.ROOT);

			super.filter(new Predicate<T>() {
				@Override
				public boolean evaluate(T item) {
					return isLowerCaseStringPresentInCaseInsensitiveArray(lowerCaseFilterQuery,
							item.getSearchableContent());
				}
			});
		}
	}

	/**
	 * Returns true at the first string containing the query. It returns false for an empty array,
	 * and a null element throws NullPointerException.
	 */
	@SuppressWarnings("PMD.AssignmentInOperand")
	private static boolean isLowerCaseStringPresentInCaseInsensitiveArray(CharSequence lowerCaseString,
			String... stringArray) {
		boolean contained = false;

		for (String stringFromArray : stringArray) {
			if (stringFromArray.toLowerCase(Locale.ROOT).contains(lowerCaseString)) {
				contained = true;
				break;
			}
		}

		return contained;
	}
}
