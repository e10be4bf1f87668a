/*
 * Represents one authorization entry that names a key by UUID, mirroring the cylinder entry. Its
 * state comes from AuthorizationEntry, and equality and hashing combine the superclass result with
 * keyUuid. Unlike the cylinder entry it offers no copy method.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * One entry in a LOUK, identifying a key by its UUID.
 */
public class LoukEntryDto extends AuthorizationEntry
{
	private static final long serialVersionUID = -9138417961576355777L;
	
	private String keyUuid;
	
	/**
	 * Leaves keyUuid null until setKeyUuid is called.
	 */
	public LoukEntryDto()
	{
	}
	
	public LoukEntryDto(String keyUuid)
	{
		this.keyUuid = keyUuid;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// The class comparison keeps subclasses from ever equalling a plain LoukEntryDto.
		if ((obj == null) || (getClass() != obj.getClass()))
		{
			return false;
		}

		LoukEntryDto other = (LoukEntryDto) obj;
		EqualsBuilder createEqualsBuilderStyle = new EqualsBuilder();
		// A failing superclass comparison makes the whole result false regardless of the key
		// UUIDs.
		createEqualsBuilderStyle.appendSuper(super.equals(obj));
		createEqualsBuilderStyle.append(keyUuid, other.keyUuid);

		return createEqualsBuilderStyle.isEquals();
	}
	
	public String getKeyUuid()
	{
		return keyUuid;
	}
	
	@Override
	public int hashCode()
	{
		HashCodeBuilder createHashCodeBuilderStyle = new HashCodeBuilder(17, 37);
		// Including the superclass hash keeps hashCode consistent with equals.
		createHashCodeBuilderStyle.appendSuper(super.hashCode());
		createHashCodeBuilderStyle.append(keyUuid);
		return createHashCodeBuilderStyle.toHashCode();
	}
	
	public void setKeyUuid(String keyUuid)
	{
		this.keyUuid = keyUuid;
	}
	
	@Override
	public String toString()
	{
		// The default builder style is used here, so the output carries the fully qualified class
		// name and identity hash, unlike the cylinder entry's short prefix form.
		ToStringBuilder createToStringBuilderStyle = new ToStringBuilder(this);
		createToStringBuilderStyle.appendSuper(super.toString());
		createToStringBuilderStyle.append("keyUuid", keyUuid);
		return createToStringBuilderStyle.build();
	}
}
