/*
 * Holds a key's programmed and desired schedule interval strings, which Gson maps from JSON fields
 * of the same names. A pending job is reported when the two lists differ according to
 * CollectionUtils.equalsUnordered, and equals and hashCode go through the same helpers. Setters
 * and createCopy store fresh ArrayLists while getters hand out read-only views, so callers cannot
 * change the stored lists through them. A list left null makes the getters and predicates that
 * touch it throw NullPointerException.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import app.platform.CollectionUtils;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Programmed and desired schedule intervals of a key.
 */
public class ScheduleDto implements Serializable
{
	// Interval value that marks a schedule as always active.
	public static final String FULL_SCHEDULE_INTERVAL = "R/-W--T00:00/T24:00";
	
	private static final long serialVersionUID = 4050601238106232407L;
	
	@SerializedName("programmedIntervals")
	private List<String> programmedIntervals;
	
	@SerializedName("desiredIntervals")
	private List<String> desiredIntervals;
	
	public ScheduleDto createCopy()
	{
		ScheduleDto copy = new ScheduleDto();
		// The setters copy each list into a new ArrayList, so the copy shares no list instance
		// with this object; the strings themselves are shared, which is fine as strings are
		// immutable.
		copy.setProgrammedIntervals(programmedIntervals);
		copy.setDesiredIntervals(desiredIntervals);
		return copy;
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

		ScheduleDto other = (ScheduleDto) obj;
		
		// Both interval lists must match for equality; hashCode below hashes the same two lists so
		// equal schedules get equal hashes.
		return CollectionUtils.equalsUnordered(programmedIntervals, other.programmedIntervals) &&
				CollectionUtils.equalsUnordered(desiredIntervals, other.desiredIntervals);
	}
	
	public List<String> getDesiredIntervals()
	{
		return Collections.unmodifiableList(desiredIntervals);
	}
	
	public int getNumDesiredIntervals()
	{
		return desiredIntervals.size();
	}
	
	public int getNumProgrammedIntervals()
	{
		return programmedIntervals.size();
	}
	
	public List<String> getProgrammedIntervals()
	{
		return Collections.unmodifiableList(programmedIntervals);
	}
	
	public boolean hasPendingJob()
	{
		// True when what should be on the key differs from what was last programmed onto it.
		return !CollectionUtils.equalsUnordered(desiredIntervals, programmedIntervals);
	}
	
	@Override
	public int hashCode()
	{
		HashCodeBuilder createHashCodeBuilderStyle = new HashCodeBuilder(5, 11);
		// Each list is hashed with the unordered helper before being combined with the builder's 5
		// and 11 seeds, matching the unordered comparison in equals.
		createHashCodeBuilderStyle.append(CollectionUtils.unorderedHashCode(programmedIntervals));
		createHashCodeBuilderStyle.append(CollectionUtils.unorderedHashCode(desiredIntervals));
		
		return createHashCodeBuilderStyle.toHashCode();
	}
	
	public boolean isDesiredAlwaysActive()
	{
		// Only an element exactly equal to FULL_SCHEDULE_INTERVAL counts; other intervals may sit
		// alongside it in the list.
		return desiredIntervals.contains(FULL_SCHEDULE_INTERVAL);
	}
	
	public boolean isDesiredIntervalsEmpty()
	{
		return desiredIntervals.isEmpty();
	}
	
	public boolean isProgrammedAlwaysActive()
	{
		return programmedIntervals.contains(FULL_SCHEDULE_INTERVAL);
	}
	
	public boolean isProgrammedIntervalsEmpty()
	{
		return programmedIntervals.isEmpty();
	}
	
	public void setDesiredIntervals(List<String> desiredIntervals)
	{
		// Copying keeps later changes to the caller's list out of this object; a null argument
		// throws NullPointerException.
		this.desiredIntervals = new ArrayList<>(desiredIntervals);
	}
	
	public void setProgrammedIntervals(List<String> programmedIntervals)
	{
		this.programmedIntervals = new ArrayList<>(programmedIntervals);
	}
	
	@Override
	public String toString()
	{
		ToStringBuilder createToStringBuilderStyle = new ToStringBuilder(this);
		createToStringBuilderStyle.append("programmedIntervals", programmedIntervals);
		createToStringBuilderStyle.append("desiredIntervals", desiredIntervals);
		return createToStringBuilderStyle.build();
	}
}
