/*
 * Represents one authorization entry that names a cylinder by UUID; its state is inherited from
 * AuthorizationEntry and read or written through getState and setState. Equality and hashing fold
 * the superclass result in with the UUID, so two entries match only when both the inherited part
 * and the UUID match. createCopy builds a separate instance, so changing a copy's state leaves the
 * source entry untouched.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * One entry in a LOAL, identifying a cylinder by its UUID.
 */
public class LoalEntryDto extends AuthorizationEntry
{
	private static final long serialVersionUID = -8551431547298395636L;
	
	private String cylinderUuid;
	
	/**
	 * Leaves cylinderUuid null until setCylinderUuid is called.
	 */
	public LoalEntryDto()
	{
	}
	
	public LoalEntryDto(String cylinderUuid)
	{
		this.cylinderUuid = cylinderUuid;
	}
	
	LoalEntryDto createCopy()
	{
		// Only the UUID and the value returned by getState are transferred to the new instance.
		LoalEntryDto copy = new LoalEntryDto(cylinderUuid);
		copy.setState(getState());
		return copy;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// Comparing classes rather than using instanceof means a subclass instance never equals a
		// plain LoalEntryDto.
		if ((obj == null) || (getClass() != obj.getClass()))
		{
			return false;
		}

		LoalEntryDto other = (LoalEntryDto) obj;
		EqualsBuilder createEqualsBuilderStyle = new EqualsBuilder();

		// If the inherited comparison fails, the builder stays unequal whatever the UUIDs are.
		createEqualsBuilderStyle.appendSuper(super.equals(obj));
		createEqualsBuilderStyle.append(cylinderUuid, other.cylinderUuid);
		
		return createEqualsBuilderStyle.isEquals();
	}
	
	public String getCylinderUuid()
	{
		return cylinderUuid;
	}
	
	@Override
	public int hashCode()
	{
		HashCodeBuilder createHashCodeBuilderStyle = new HashCodeBuilder(17, 37);
		// Appending the superclass hash keeps hashCode consistent with equals, which also includes
		// the superclass comparison.
		createHashCodeBuilderStyle.appendSuper(super.hashCode());
		createHashCodeBuilderStyle.append(cylinderUuid);
		return createHashCodeBuilderStyle.toHashCode();
	}
	
	public void setCylinderUuid(String cylinderUuid)
	{
		this.cylinderUuid = cylinderUuid;
	}
	
	@Override
	public String toString()
	{
		// The short prefix style prints the simple class name, with the superclass text embedded
		// before the UUID.
		ToStringBuilder createToStringBuilderStyle = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		createToStringBuilderStyle.appendSuper(super.toString());
		createToStringBuilderStyle.append("cylinderUuid", cylinderUuid);
		return createToStringBuilderStyle.build();
	}
}
