/*
 * Immutable Gson-mapped pair of a system id and a password, compared by value on both fields,
 * whose toString never prints the password.
 */
package com.assaabloy.stg.cliq.go.android.domain.session;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class SystemAndPasswordDto
{
	@SerializedName("systemId")
	private final String systemId;

	/**
	 * Serialized under the JSON key pinCode, so the wire name differs from the field and getter
	 * name.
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

		// Compares exact classes, so a subclass instance is never equal to a plain instance even
		// when both fields match.
		if ((obj == null) || (getClass() != obj.getClass())) { return false; }

		final SystemAndPasswordDto other = (SystemAndPasswordDto) obj;
		return new EqualsBuilder()
				.append(systemId, other.systemId)
				.append(password, other.password)
				.isEquals();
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
				.toHashCode();
    }


	@Override
	public String toString()
	{
		// The password is replaced by the literal [hidden], so logging this object shows only the
		// system id.
		return new ToStringBuilder(this)
				.append("systemId", systemId)
				.append("password", "[hidden]")
				.build();
	}
}
