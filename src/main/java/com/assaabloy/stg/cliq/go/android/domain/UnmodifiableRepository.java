package com.assaabloy.stg.cliq.go.android.domain;

import java.util.List;

/**
 * Read-only repository.
 */
public interface UnmodifiableRepository<I, T>
{
	/**
	 * Returns true if the repository contains an item identified by the given id.
	 * 
	 * @param id the id of the item to look for.
	 * @return true if the repository contains an item corresponding to the given id.
	 */
	public boolean contains(final I id);
	
	/**
	 * Returns the item identified by the given id.
	 * 
	 * @param id the id of the item to get.
	 * @return the item corresponding to the given id.
	 */
	public T get(final I id);
	
	/**
	 * Returns all objects in the repository.
	 * 
	 * @return all objects in the repository.
	 */
	public List<T> listAll();
	
	/**
	 * Returns the item identified by the given id, for use where that item is required.
	 * 
	 * @param id the id of the item to get.
	 * @return the element identified by the given id.
	 */
	public T nullSafeGet(final I id);
}
