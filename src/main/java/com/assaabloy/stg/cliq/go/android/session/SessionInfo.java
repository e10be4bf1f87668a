/*
 * Immutable snapshot of the active session: every reference field is checked for null at
 * construction, and the mutable Date is copied both on the way in and on the way out.
 */
package com.assaabloy.stg.cliq.go.android.session;

import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Immutable information about the currently active session.
 */
public class SessionInfo
{
	private final int aaCode;
	private final String displayName;
	private final Date lastValidActivationDate;
	private final String mksName;
	private final TimeZone mksTimeZone;


	public SessionInfo(
			TimeZone mksTimeZone,
			String displayName,
			int aaCode,
			String mksName,
			Date lastValidActivationDate)
	{
		// A null argument for any field except the primitive aaCode makes the constructor throw
		// NullPointerException.
		this.mksTimeZone = Objects.requireNonNull(mksTimeZone);
		this.displayName = Objects.requireNonNull(displayName);
		this.aaCode = aaCode;
		this.mksName = Objects.requireNonNull(mksName);
		this.lastValidActivationDate = (Date) Objects.requireNonNull(lastValidActivationDate).clone();
	}


	int getAaCode()
	{
		return aaCode;
	}


	String getDisplayName()
	{
		return displayName;
	}


	public Date getLastValidActivationDate()
	{
		// Returns a fresh copy, so a caller that changes the returned Date cannot alter this
		// snapshot.
		return (Date) lastValidActivationDate.clone();
	}


	String getMksName()
	{
		return mksName;
	}


	TimeZone getMksTimeZone()
	{
		return mksTimeZone;
	}

}
