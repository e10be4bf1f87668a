/*
 * Handler for the IRevocationService descriptor: F0 maps transaction code 1 to l() and code 2 to
 * p() and returns true, while any other code returns false without calling either.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;

public abstract class p extends d.b.a.b.h.c.c_2
  implements q
{
  public p()
  {
    super("com.google.android.gms.auth.api.signin.internal.IRevocationService");
  }

  @Override
  protected final boolean F0(int code, Parcel data, Parcel reply, int flags)
  {
    if (code != 1)
    {
      if (code != 2)
        return false;
      p();
    }
    else
    {
      l();
    }
    return true;
  }
}
