package com.assaabloy.stg.cliq.go.android.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One system the account may log in to, as listed by the systems endpoint. Serializable, since it
 * travels in intent extras and bundles. The id is kept as text: the login body sends it as a
 * string.
 */
public class AuthorizationSystemDto implements Serializable
{
	@SerializedName("id")
	private String id;

	@SerializedName("displayName")
	private String displayName;

	@SerializedName("aaCode")
	private int aaCode;

	@SerializedName("mksName")
	private String mksName;

	/**
	 * A Java time zone id.
	 */
	@SerializedName("timeZone")
	private String timeZone;

	public String getId()
	{
		return id;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public int getAaCode()
	{
		return aaCode;
	}

	public String getMksName()
	{
		return mksName;
	}

	public String getTimeZone()
	{
		return timeZone;
	}
}
