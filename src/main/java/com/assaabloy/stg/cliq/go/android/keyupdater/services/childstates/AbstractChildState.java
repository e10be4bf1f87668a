/*
 * Base for child states that carry out one step for a ParentState and report the outcome back to
 * it. Subclasses call notify, succeed or fail, and each call is forwarded to the parent together
 * with the childId given at construction, so the parent can tell which child is reporting.
 * Equality and hash code depend only on childId, and objects of different concrete classes are
 * never equal.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates;

import com.assaabloy.stg.cliq.go.android.keyupdater.services.ChildState;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ParentState;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

abstract class AbstractChildState implements ChildState
{
	protected final ParentState parentState;
	private final int childId;

	protected AbstractChildState(ParentState parentState, int childId)
	{
		this.parentState = parentState;
		this.childId = childId;
	}

	void notify(String notification, Object ... arguments)
	{
		parentState.onChildStateNotification(childId, notification, arguments);
	}

	protected void succeed()
	{
		parentState.onChildStateSucceeded(childId);
	}

	protected void fail()
	{
		// Failure without details reports an empty error string and no arguments.
		parentState.onChildStateFailed(childId, "");
	}

	protected void fail(String error, Object ... arguments)
	{
		parentState.onChildStateFailed(childId, error, arguments);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		AbstractChildState that = (AbstractChildState) o;

		return new EqualsBuilder()
				.append(childId, that.childId)
				.isEquals();
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder(17, 37)
				.append(childId)
				.toHashCode();
	}
}
