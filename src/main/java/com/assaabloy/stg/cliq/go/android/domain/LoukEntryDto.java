package com.assaabloy.stg.cliq.go.android.domain;

import i.a.a.c.j.EqualsBuilder;
import i.a.a.c.j.HashCodeBuilder;
import i.a.a.c.j.ToStringBuilder;

/**
 * One entry in a LOUK, identifying a key by its UUID.
 */
public class LoukEntryDto extends AuthorizationEntry
{
	private static final long serialVersionUID = -9138417961576355777L;
	
	private String keyUuid;
	
	/**
	 * Leaves the key UUID null. Set it with setKeyUuid.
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
		// The exact-class check keeps a LoukEntryDto from ever equalling a LoalEntryDto.
		if ((obj == null) || (getClass() != obj.getClass()))
		{
			return false;
		}

		LoukEntryDto other = (LoukEntryDto) obj;
		EqualsBuilder createEqualsBuilderStyle = new EqualsBuilder();
		// The superclass result is included, so the same UUID with different base fields is
		// unequal.
		createEqualsBuilderStyle.t(super.equals(obj));
		createEqualsBuilderStyle.g(keyUuid, other.keyUuid);

		return createEqualsBuilderStyle.w();
	}
	
	public String getKeyUuid()
	{
		return keyUuid;
	}
	
	@Override
	public int hashCode()
	{
		// Uses the same fields as equals, so equal entries hash alike.
		HashCodeBuilder createHashCodeBuilderStyle = new HashCodeBuilder(17, 37);
		createHashCodeBuilderStyle.t(super.hashCode());
		createHashCodeBuilderStyle.append(keyUuid);
		return createHashCodeBuilderStyle.u();
	}
	
	public void setKeyUuid(String keyUuid)
	{
		this.keyUuid = keyUuid;
	}
	
	@Override
	public String toString()
	{
		ToStringBuilder createToStringBuilderStyle = new ToStringBuilder(this);
		createToStringBuilderStyle.e(super.toString());
		createToStringBuilderStyle.append("keyUuid", keyUuid);
		return createToStringBuilderStyle.f();
	}
}
