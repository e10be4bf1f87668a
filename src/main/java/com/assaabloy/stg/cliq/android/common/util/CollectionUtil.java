package com.assaabloy.stg.cliq.android.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CollectionUtil {
	/**
	 * When the collection is already an ArrayList, the same instance is returned, so changes
	 * through the result reach the caller's list. Otherwise a copy is made.
	 */
	public static <T extends Serializable> ArrayList<T> toSerializableList(
		final Collection<T> originalList) {
		return originalList instanceof ArrayList ? (ArrayList<T>) originalList :
			new ArrayList<>(originalList);
	}

	/**
	 * Same rule as for lists: a HashMap is returned as is, and any other map is copied.
	 */
	public static <T extends Serializable, E extends Serializable> HashMap<T, E> toSerializableMap(
		final Map<T, E> originalMap) {
		return originalMap instanceof HashMap ? (HashMap<T, E>) originalMap :
			new HashMap<>(originalMap);
	}

	/**
	 * A null collection gives "null". Each element is bracketed, so [1, null] gives "{[1],
	 * [null]}".
	 */
	public static <T> String toReadableString(final Collection<T> list) {
		final String result;

		if (list == null) {
			result = "null";
		} else {
			final StringBuilder stringBuilder = new StringBuilder("{");

			for (final T element : list) {
				// A length above 1 means an element already follows "{", so the separator goes
				// before every element except the first.
				if (stringBuilder.length() > 1) {
					stringBuilder.append(", ");
				}

				stringBuilder.append('[').append(String.valueOf(element)).append(']');
			}

			result = stringBuilder.append("}").toString();
		}

		return result;
	}

	/**
	 * Returns true if the given lhs collection is order independently equal to the given rhs Object.
	 * That is that the collections has the same size and exact the same elements (in whatever order).
	 *
	 * @param lhs the left-hand-side collection to compare against
	 * @param rhs the right-hand-side object
	 * @param <T> the type of element in the two collections
	 *
	 * @return whether the collections are equal in the order independent sense
	 */
	public static <T> boolean orderIndependentEquals(final Collection<T> lhs, final Object rhs) {
		// Both sides must have the same runtime class, so an ArrayList and a LinkedList with the
		// same elements are not equal. Two nulls are equal by identity.
		return lhs == rhs ? true : lhs != null && rhs != null && lhs.getClass() == rhs.getClass() ?
			orderIndependentEquals(lhs, (Collection<T>) rhs) : false;
	}

	private static <T> boolean orderIndependentEquals(final Collection<T> lhs,
		final Collection<T> rhs) {
		final boolean result;

		if (lhs.size() == rhs.size()) { // Case 1: Collections sizes differ => collections differ.
			/* Basic idea is to iterate over the rhs and for each element looking for a
			 * corresponding element in the lhs. If we find one we remove that element. If we can't
			 * find a corresponding element we know the collections are not equal. We iterate
			 * through the whole rhs verifying this.
			 * Given that the lhs and rhs have equal sizes there may still be one lhs element
			 * left when iteration the rhs is complete. Thus we also need to check if the lhs is
			 * empty after iterating over the rhs.
			 * E.g., see the following equality comparisons:
			 * Case 1: lhs = {1, 2, 3}, rhs = {3, 3, 4} => not equal (corresponding 4 missing)
			 * Case 2: lhs = {1, 2, 3}, rhs = {3, 2, 3} => not equal (too many 3s)
			 * Case 3: lhs = {1, 2, 3}, rhs = {3, 1, 2} => equal!
			 */

			// Case 2: A single rhs element lacks a corresponding lhs element => collections differ
			final Collection<T> relativeComplementOfRhsInLhs = new ArrayList<>(lhs);

			for (final T rhsElement : rhs) {
				if (!relativeComplementOfRhsInLhs.remove(rhsElement)) {
					return false;
				}
			}

			// Case 3: lhs is empty => collections have exactly the same elements i.e. equal
			result = relativeComplementOfRhsInLhs.isEmpty();
		} else {
			result = false;
		}

		return result;
	}

	/*
	The hashing strategy is in accordance with the requirement that two equal objects/collections
	needs to have the same hash code. Since XORing is an order independent operation, the order
	of the elements in the collection do not matter, making the hash code order independent.

	The utilization of the collection size is to reduce the likelihood of an empty collection
	having the same hash code as collections that do contain elements (since XORing with 0 keeps
	the result unchanged). It improves on the case of identifying if two collections contain the
	same elements of which one has no duplicates while the other has an equal number (size) of
	duplicates of the same element.
	 */
	public static <T> int orderIndependentHashCode(final Collection<T> collection) {
		// Starting from the size means an empty collection hashes to 0 and {5, 5} hashes to 2 ^ 5
		// ^ 5 = 2. A null element contributes 0.
		int result = collection.size();

		for (final T element : collection) {
			result ^= element == null ? 0 : element.hashCode();
		}

		return result;
	}
}
