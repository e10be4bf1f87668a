package com.assaabloy.stg.cliq.go.android.keyupdater.services;

import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableSelectionRepository;

/**
 * Repository of selected items whose selection can also be changed.
 */
public interface ModifiableSelectionRepository<I, T> extends UnmodifiableSelectionRepository<I, T>
{
	/**
	 * Marks the given item as selected.
	 * 
	 * @param item the item to select.
	 */
	public void addSelected(final T item);

	/**
	 * Removes the item identified by the given id from the selection.
	 * 
	 * @param id the id of the item to deselect.
	 */
	public void removeSelected(final I id);
}
