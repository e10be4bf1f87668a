package com.assaabloy.stg.cliq.go.android.domain.session;

import d.b.d.x.SerializedName;

import i.a.a.c.j.EqualsBuilder;
import i.a.a.c.j.HashCodeBuilder;
import i.a.a.c.j.ToStringBuilder;

public class SystemAndPasswordDto
{
	@SerializedName("systemId")
	private final String systemId;

	/**
	 * The JSON key is "pinCode", so renaming the field does not change the serialized form.
	 */
	@SerializedName("pinCode")
	private final String password;


	public SystemAndPasswordDto(String systemId, String password)
	{
		this.systemId = systemId;
		this.password = password;
	}


	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) { return true; }

		if ((obj == null) || (getClass() != obj.getClass())) { return false; }

		final SystemAndPasswordDto other = (SystemAndPasswordDto) obj;
		return new EqualsBuilder()
				.append(systemId, other.systemId)
				.append(password, other.password)
				.w();
	}


	public String getPassword()
	{
		return password;
	}


	public String getSystemId()
	{
		return systemId;
	}


	@Override
    public int hashCode()
	{
		return new HashCodeBuilder(17, 37)
				.append(systemId)
				.append(password)
				.u();
    }


	@Override
	public String toString()
	{
		// The password never appears in the output; a fixed placeholder stands in for it.
		return new ToStringBuilder(this)
				.append("systemId", systemId)
				.append("password", "[hidden]")
				.f();
	}
}
