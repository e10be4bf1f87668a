package com.assaabloy.stg.cliq.go.android.domain;

import java.util.List;

/**
 * Read-only repository of selected items.
 */
public interface UnmodifiableSelectionRepository<I, T>
{
	/**
	 * Returns true if the repository contains a selected item identified by the given id.
	 * 
	 * @param id the id of the item to look for.
	 * @return true if a selected item corresponding to the given id exists.
	 */
	public boolean containsSelected(final I id);
	
	/**
	 * Returns the selected item identified by the given id.
	 * 
	 * @param id the id of the item to get.
	 * @return the selected item corresponding to the given id.
	 */
	public T getSelected(final I id);
	
	/**
	 * @return true if no items are selected.
	 */
	public boolean isEmptySelection();
	
	/**
	 * Returns all currently selected objects in the repository.
	 * 
	 * @return all currently selected objects in the repository.
	 */
	public List<T> listSelected();
	
	/**
	 * Null-safe method that doesn't allow for returned elements to be {@code null}. Throws
	 * {@link IllegalStateException} if the returned element is {@code null}.
	 * 
	 * @param id the id of the item to get.
	 * @return a non-{@code null} element identified by the given id.
	 */
	public default T nullSafeGetSelected(final I id)
	{
		// Implementations may return null from getSelected for an unselected id. This turns that
		// null into an exception naming the id.
		T element = getSelected(id);

		if (element == null)
		{
			throw new IllegalStateException(String.format("Item %s was not selected in the repository.", id));
		}
		
		return element;
	}
}
