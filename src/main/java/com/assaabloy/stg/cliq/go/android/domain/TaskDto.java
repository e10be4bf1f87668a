/*
 * Describes a task by start date, state and type strings, which Gson maps from JSON fields of the
 * same names. The state predicates compare the stored state against the package-level constants,
 * and setState upper-cases its input so mixed-case values passed through it still match. The
 * nested CallFromTestsOnly class republishes most of those constants publicly.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class TaskDto implements Serializable
{
	/**
	 * Package-private state and type values compared against the stored strings.
	 */
	static final String STATE_PENDING_UNASSIGNED = "PENDING_UNASSIGNED";
	static final String STATE_UNKNOWN = "UNKNOWN";
	static final String STATE_PENDING_ASSIGNED = "PENDING_ASSIGNED";
	static final String STATE_UNASSIGNED = "UNASSIGNED"; 
	static final String STATE_ASSIGNED = "ASSIGNED";
	static final String TYPE_BLOCK_KEY = "BLOCK_KEY";
	static final String TYPE_UNBLOCK_KEY = "UNBLOCK_KEY";
	static final String TYPE_READ_AUDIT_TRAIL = "READ_AUDIT_TRAIL";
	
	private static final long serialVersionUID = 8101435013644740887L;
	
	@SerializedName("startDate")
	private String startDate;
	
	@SerializedName("state")
	private String state;
	
	@SerializedName("type")
	private String type;
	
	public String getStartDate()
	{
		return startDate;
	}
	
	public String getState()
	{
		return state;
	}
	
	public String getType()
	{
		return type;
	}
	
	public boolean isAssignedButNotStarted()
	{
		// A PENDING_ASSIGNED task counts as assigned but not started, while only ASSIGNED counts
		// as started.
		return STATE_PENDING_ASSIGNED.equals(state);
	}
	
	public boolean isPendingUnassigned()
	{
		return STATE_PENDING_UNASSIGNED.equals(state);
	}
	
	public boolean isStarted()
	{
		return STATE_ASSIGNED.equals(state);
	}
	
	public boolean isUnassigned()
	{
		return STATE_UNASSIGNED.equals(state);
	}
	
	public void setStartDate(String startDate)
	{
		this.startDate = startDate;
	}
	
	public void setState(String state)
	{
		// Locale.ROOT keeps the case mapping locale-independent, since under a Turkish locale "i"
		// would upper-case to a dotted capital and never match these constants; a null state
		// throws NullPointerException.
		this.state = state.toUpperCase(Locale.ROOT);
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	/**
	 * Exposes the task state and type values for use in tests.
	 */
	public static final class CallFromTestsOnly
	{
		/**
		 * Mirrors of the package-private values so code outside the package can refer to them.
		 */
		public static final String STATE_PENDING_UNASSIGNED = TaskDto.STATE_PENDING_UNASSIGNED;
		public static final String STATE_PENDING_ASSIGNED = TaskDto.STATE_PENDING_ASSIGNED; 
		public static final String STATE_UNASSIGNED = TaskDto.STATE_UNASSIGNED;
		public static final String STATE_ASSIGNED = TaskDto.STATE_ASSIGNED;
		
		public static final String TYPE_BLOCK_KEY = TaskDto.TYPE_BLOCK_KEY;
		public static final String TYPE_READ_AUDIT_TRAIL = TaskDto.TYPE_READ_AUDIT_TRAIL;
		/**
		 * Gathers the three task type values into an unmodifiable set.
		 */
		public static final Set<String> TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(TYPE_BLOCK_KEY, TaskDto.TYPE_UNBLOCK_KEY, TYPE_READ_AUDIT_TRAIL)));
		
		private CallFromTestsOnly()
		{
			// Utility class; don't allow instantiation.
		}
	}
}
