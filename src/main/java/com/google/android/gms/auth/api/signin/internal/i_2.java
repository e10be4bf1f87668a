/*
 * Client for the sign-in service that fixes its GoogleSignInOptions at construction and turns an
 * IBinder into a service interface; k_2 and m cast their client to this type, call B() for the
 * service and pass o0() as the options.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.Iterator;

public final class i_2 extends com.google.android.gms.common.internal.g_2
{
  private final GoogleSignInOptions A;

  public i_2(Context context, Looper looper, com.google.android.gms.common.internal.d_2 clientSettings, GoogleSignInOptions googleSignInOptions, com.google.android.gms.common.api.f_2.a connectionCallbacks, com.google.android.gms.common.api.f_2.b_2 connectionFailedListener)
  {
    super(context, looper, 91, clientSettings, connectionCallbacks, connectionFailedListener);
    GoogleSignInOptions.a builder;
    // Starts from a copy builder of the given options, or from a default builder when none is
    // given, so null options are accepted.
    if (googleSignInOptions != null)
      builder = new GoogleSignInOptions.a(googleSignInOptions);
    else
      builder = new GoogleSignInOptions.a();
    builder.e(d.b.a.b.h.c.a.a());
    // Adds each scope from clientSettings.d() to the builder; an empty collection adds nothing.
    if (!clientSettings.d().isEmpty())
    {
      Iterator<Scope> iterator = clientSettings.d().iterator();
      while (iterator.hasNext())
        builder.d(iterator.next());
    }
    this.A = builder.a();
  }

  @Override
  protected final String C()
  {
    return "com.google.android.gms.auth.api.signin.internal.ISignInService";
  }

  @Override
  protected final String D()
  {
    return "com.google.android.gms.auth.api.signin.service.START";
  }

  @Override
  public final int h()
  {
    return 12451000;
  }

  public final GoogleSignInOptions o0()
  {
    return this.A;
  }

  @Override
  protected final IInterface s(IBinder iBinder)
  {
    if (iBinder == null)
      return null;
    IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.auth.api.signin.internal.ISignInService");
    // queryLocalInterface returns the local implementation when the binder lives in this process,
    // so it is used directly; otherwise the binder is wrapped in t.
    if ((localInterface instanceof u))
      return (u)localInterface;
    return new t(iBinder);
  }
}
