package com.assaabloy.stg.cliq.go.android.domain;

/**
 * Implemented by classes whose instances provide one or more values to search on.
 */
public interface Searchable
{
	/**
	 * @return the searchable content of this object.
	 */
	public String[] getSearchableContent();
}
