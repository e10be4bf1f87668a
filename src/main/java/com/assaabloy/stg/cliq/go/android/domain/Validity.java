/*
 * Describes when a key is valid: always or never through the shared constants, or a dated range
 * made through createRange. Fixed states keep both range dates null, and the range getters throw
 * IllegalStateException whenever a date is null. createRange accepts any dates, so isValidRange is
 * the place that checks ordering and the supported span through SimpleDate comparisons.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.io.Serializable;
import java.util.Objects;

/**
 * Validity of a key.
 * 
 * <p>A {@code Validity} instance either represents one of the fixed {@linkplain Validity#ALWAYS
 * always} or {@linkplain Validity#NEVER never} states, or a dated range, which is created via
 * the {@linkplain #createRange(SimpleDate, SimpleDate) static factory method}.
 */
public class Validity implements Serializable
{
	private static final long serialVersionUID = -1025942624161942116L;
	
	/**
	 * Because equals compares by state, a deserialized fixed-state instance still equals these
	 * constants even though it is a different object.
	 */
	public static final Validity ALWAYS = new Validity(State.ALWAYS);
	public static final Validity NEVER = new Validity(State.NEVER);
	
	/**
	 * State can either be fixed ({@code ALWAYS} or {@code NEVER}) or a validity range ({@code RANGE}).
	 */
	private final State state;
	
	private final SimpleDate rangeStart;
	private final SimpleDate rangeEnd;
	
	/**
	 * No null or order check is made here; a range built with a null start still reports isRange
	 * but makes getRangeStart throw.
	 */
	private Validity(SimpleDate rangeStart, SimpleDate rangeEnd)
	{
		this.state = State.RANGE;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
	}
	
	private Validity(State state)
	{
		this.state = state;
		this.rangeStart = null;
		this.rangeEnd = null;
	}
	
	public static Validity createRange(SimpleDate rangeStart, SimpleDate rangeEnd)
	{
		return new Validity(rangeStart, rangeEnd);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if ((obj == null) || (getClass() != obj.getClass()))
		{
			return false;
		}
		
		Validity that = (Validity) obj;
		// Equal when the states match and, for RANGE only, both dates match; two ranges with the
		// same start but different ends make the inner test true, which the negation turns into
		// false.
		return (this.state == that.state) && !((this.state == State.RANGE) && (!Objects.equals(this.rangeStart, that.rangeStart) || !Objects.equals(this.rangeEnd, that.rangeEnd)));
	}
	
	public SimpleDate getRangeEnd()
	{
		if (rangeEnd == null)
		{
			throw new IllegalStateException("Trying to get dates from a non-range validity.");
		}
		
		return rangeEnd;
	}
	
	public SimpleDate getRangeStart()
	{
		if (rangeStart == null)
		{
			throw new IllegalStateException("Trying to get dates from a non-range validity.");
		}
		
		return rangeStart;
	}
	
	@Override
	public int hashCode()
	{
		HashCodeBuilder validityHashCodeBuilder = new HashCodeBuilder(17, 37);
		// Only the state is hashed, so all ranges share one hash; this stays consistent with
		// equals because equal objects always share a state.
		validityHashCodeBuilder.append(state);
		
		return validityHashCodeBuilder.toHashCode();
	}
	
	public boolean isAlwaysValid()
	{
		return state == State.ALWAYS;
	}
	
	public boolean isNeverValid()
	{
		return state == State.NEVER;
	}
	
	public boolean isRange()
	{
		return state == State.RANGE;
	}
	
	public boolean isValidRange()
	{
		if (isRange())
		{
			// A range is valid when its end is not before its start, so a one-day range passes,
			// its start is not before FIRST_CLIQ_DATE and its end is not after LAST_CLIQ_DATE;
			// null dates throw NullPointerException here.
			return (!rangeEnd.isBefore(rangeStart)) && (!rangeStart.isBefore(SimpleDate.FIRST_CLIQ_DATE)) && (!rangeEnd.isAfter(SimpleDate.LAST_CLIQ_DATE));
		}
		
		return false;
	}
	
	@Override
	public String toString()
	{
		switch (state)
		{
			case ALWAYS:
				return "ALWAYS";
			case NEVER:
				return "NEVER";
			default:
				// Only RANGE reaches this branch and prints both dates in SimpleDate's ISO form
				// inside brackets.
				return String.format("[%s,%s]", rangeStart, rangeEnd);
		}
	}
	
	enum State
	{
		ALWAYS,
		NEVER,
		RANGE;
	}
}
