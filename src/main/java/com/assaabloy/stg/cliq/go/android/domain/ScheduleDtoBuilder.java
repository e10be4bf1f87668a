package com.assaabloy.stg.cliq.go.android.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder for {@link ScheduleDto} instances. Both the programmed and the desired intervals are
 * required; {@link #build()} throws an {@link IllegalStateException} if either is missing.
 */
public class ScheduleDtoBuilder
{
	private List<String> desiredIntervals;
	private List<String> programmedIntervals;
	
	/**
	 * Checked here so a missing list gives a clear IllegalStateException rather than a
	 * NullPointerException from the DTO setters.
	 */
	private static void validateForBuild(String name, Object component)
	{
		if (component == null)
		{
			throw new IllegalStateException(String.format("Trying to build a schedule without %s.", name));
		}
	}
	
	public ScheduleDto build()
	{
		validateForBuild("Programmed intervals", programmedIntervals);
		validateForBuild("Desired intervals", desiredIntervals);
		
		ScheduleDto scheduleDto = new ScheduleDto();
		// The DTO setters copy again, so reusing this builder never affects schedules already
		// built.
		scheduleDto.setDesiredIntervals(desiredIntervals);
		scheduleDto.setProgrammedIntervals(programmedIntervals);
		
		return scheduleDto;
	}
	
	public ScheduleDtoBuilder withDesired(List<String> desiredIntervals)
	{
		// Passing null throws NullPointerException immediately, not the IllegalStateException from
		// build.
		this.desiredIntervals = new ArrayList<>(desiredIntervals);
		return this;
	}
	
	public ScheduleDtoBuilder withProgrammed(List<String> programmedIntervals)
	{
		this.programmedIntervals = new ArrayList<>(programmedIntervals);
		return this;
	}
}
