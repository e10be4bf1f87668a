/*
 * Immutable message recording which authorization system was chosen during login, together with
 * the activation deadline that applies to it.
 */
package com.assaabloy.stg.cliq.go.android.main.login.messages;

import com.assaabloy.stg.cliq.go.android.domain.AuthorizationSystemDto;

import java.util.Date;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class LoginSelectSystem {
	private final AuthorizationSystemDto authorizationSystem;
	private final Date lastValidActivationDate;
	
	/**
	 * Both arguments must be non-null; otherwise Validate throws.
	 */
	public LoginSelectSystem(AuthorizationSystemDto authorizationSystem,
			Date lastValidActivationDate) {
		Validate.notNull(authorizationSystem);
		Validate.notNull(lastValidActivationDate);
		
		this.authorizationSystem = authorizationSystem;
		// The date is cloned here and in the getter so no outside reference can change the stored
		// value.
		this.lastValidActivationDate = (Date) lastValidActivationDate.clone();
	}
	
	public AuthorizationSystemDto getAuthorizationSystem() {
		return authorizationSystem;
	}
	
	public Date getLastValidActivationDate() {
		return (Date) lastValidActivationDate.clone();
	}

	/**
	 * Only the selected system counts for equality and hashing. A message for the same system with
	 * a different deadline is equal to this one and hashes the same.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if ((o == null) || (getClass() != o.getClass())) return false;
		LoginSelectSystem that = (LoginSelectSystem) o;
		return new EqualsBuilder()
			.append(authorizationSystem, that.authorizationSystem)
			.isEquals();
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37)
				.append(authorizationSystem)
				.toHashCode();
	}
	
	@Override
	public String toString() {
		return new ToStringBuilder(this)
			.append("authorizationSystem", authorizationSystem)
			.toString();
	}
	
}
