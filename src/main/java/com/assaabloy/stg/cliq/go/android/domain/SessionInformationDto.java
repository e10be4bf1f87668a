/*
 * Carries the MKS display name and time zone identifier as set by Gson or the setters, and turns
 * the identifier into a TimeZone on request.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import com.google.gson.annotations.SerializedName;

import java.util.TimeZone;

public class SessionInformationDto
{
	@SerializedName("mksDisplayName")
	private String mksDisplayName;
	
	@SerializedName("mksTimeZone")
	private String mksTimeZone;
	
	public String getMksDisplayName()
	{
		return mksDisplayName;
	}
	
	public String getMksTimeZone()
	{
		return mksTimeZone;
	}
	
	public TimeZone getMksTimeZoneAsTimeZone()
	{
		// TimeZone.getTimeZone falls back to GMT for an unrecognized identifier rather than
		// throwing; a null identifier throws NullPointerException.
		return TimeZone.getTimeZone(mksTimeZone);
	}
	
	public void setMksDisplayName(String mksDisplayName)
	{
		this.mksDisplayName = mksDisplayName;
	}
	
	public void setMksTimeZone(String mksTimeZone)
	{
		this.mksTimeZone = mksTimeZone;
	}
}
