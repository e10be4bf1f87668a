/*
 * Parcelable value holding a version, a code and an extras Bundle, which it writes to a Parcel as
 * three numbered entries.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RecentlyNonNull;

public class a extends com.google.android.gms.common.internal.s.a
{
	@RecentlyNonNull
	public static final Parcelable.Creator<a> CREATOR = new d_2();
	private int h;
	private Bundle i;
	private final int g;

	a(int version, int code, Bundle extras)
	{
		this.g = version;
		this.h = code;
		this.i = extras;
	}

	@RecentlyNonNull
	public int n()
	{
		return h;
	}

	@Override
	public void writeToParcel(@RecentlyNonNull Parcel parcel, @RecentlyNonNull int flags)
	{
		// The value returned here is passed to the closing call below, so entries 1 to 3 are
		// written between the two calls: version is entry 1, the code from n() is entry 2 and
		// extras is entry 3.
		int start = com.google.android.gms.common.internal.s.c_2.a(parcel);
		com.google.android.gms.common.internal.s.c_2.l(parcel, 1, g);
		com.google.android.gms.common.internal.s.c_2.l(parcel, 2, n());
		com.google.android.gms.common.internal.s.c_2.e(parcel, 3, this.i, false);
		com.google.android.gms.common.internal.s.c_2.b(parcel, start);
	}
}
