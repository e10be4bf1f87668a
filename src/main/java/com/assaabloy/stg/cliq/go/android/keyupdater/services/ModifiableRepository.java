package com.assaabloy.stg.cliq.go.android.keyupdater.services;

import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableRepository;

/**
 * Repository that can also be changed.
 */
public interface ModifiableRepository<I, T> extends UnmodifiableRepository<I, T>
{
	/**
	 * Adds an item to the repository.
	 * 
	 * @param item the item to add.
	 */
	public void add(final T item);

	/**
	 * Removes the item identified by the given id.
	 * 
	 * @param id the id of the item to remove.
	 */
	public void remove(final I id);

	/**
	 * Reloads the repository from its backing store.
	 */
	public void reload();
}
