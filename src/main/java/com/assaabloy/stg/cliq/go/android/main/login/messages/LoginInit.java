/*
 * Immutable message carrying the credentials and key store alias needed to start a login, plus an
 * activation deadline.
 */
package com.assaabloy.stg.cliq.go.android.main.login.messages;

import app.key.MksId;

import java.util.Date;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class LoginInit {
	private final String keyStoreAlias;
	private final MksId mksId;
	private final String password;
	private final Date lastValidActivationDate;

	/**
	 * All four arguments are required: a null argument, or an empty or whitespace-only alias or
	 * password, makes Validate throw before any field is set.
	 */
	public LoginInit(String keyStoreAlias, MksId mksId, String password, Date lastValidActivationDate) {
		Validate.notBlank(keyStoreAlias);
		Validate.notNull(mksId);
		Validate.notBlank(password);
		Validate.notNull(lastValidActivationDate);
		
		this.keyStoreAlias = keyStoreAlias;
		this.mksId = mksId;
		this.password = password;
		// Date is mutable, so it is cloned on the way in and in the getter. Otherwise a caller
		// holding the original could change the stored deadline.
		this.lastValidActivationDate = (Date) lastValidActivationDate.clone();
	}
	
	public String getKeyStoreAlias() {
		return keyStoreAlias;
	}
	
	public MksId getMksId() {
		return mksId;
	}
	
	public String getPassword() {
		return password;
	}
	
	public Date getLastValidActivationDate() {
		return (Date) lastValidActivationDate.clone();
	}
	
	/**
	 * Equality ignores lastValidActivationDate. Two messages with the same alias, id and password
	 * but different dates compare equal, which matches hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if ((o == null) || (getClass() != o.getClass())) return false;
		LoginInit that = (LoginInit) o;
		return new EqualsBuilder()
			.append(keyStoreAlias, that.keyStoreAlias)
			.append(mksId, that.mksId)
			.append(password, that.password)
			.isEquals();
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37)
				.append(keyStoreAlias)
				.append(mksId)
				.append(password)
				.toHashCode();
	}
	
	/**
	 * The password is replaced by a fixed placeholder so logging the message never prints it. The
	 * date is left out as well.
	 */
	@Override
	public String toString() {
		return new ToStringBuilder(this)
			.append("keyStoreAlias", keyStoreAlias)
			.append("mksId", mksId)
			.append("password", "[hidden]")
			.toString();
	}
}
