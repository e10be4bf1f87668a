/*
 * Static entry points for signing out (a) and revoking access (c). Both log, run the shared step
 * b, and then either return a result at once when direct is true or enqueue an operation on the
 * client: k_2 for sign-out and m for revocation.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

import com.google.android.gms.common.api.Status;

import java.util.Iterator;

public final class h_2
{
  private static d.b.a.b.e.m.a a = new d.b.a.b.e.m.a("GoogleSignInCommon");

  public static com.google.android.gms.common.api.g_2<Status> a(com.google.android.gms.common.api.f_2 googleApiClient, Context context, boolean direct)
  {
    a.a("Signing out");
    b(context);
    if (direct)
      return com.google.android.gms.common.api.h_2.b(Status.l, googleApiClient);
    return googleApiClient.a(new k_2(googleApiClient));
  }

  private static void b(Context context)
  {
    n.c(context).a();
    Iterator<com.google.android.gms.common.api.f_2> iterator = com.google.android.gms.common.api.f_2.b().iterator();
    if (iterator.hasNext())
    {
      iterator.next().e();
      throw null;
    }
    com.google.android.gms.common.api.internal.f_2.a();
  }

  public static com.google.android.gms.common.api.g_2<Status> c(com.google.android.gms.common.api.f_2 googleApiClient, Context context, boolean direct)
  {
    a.a("Revoking access");
    // The token is read before b(context) runs, and it is what the direct branch hands to e_2.a.
    String token = c_2.b(context).e();
    b(context);
    if (direct)
      return e_2.a(token);
    return googleApiClient.a(new m(googleApiClient));
  }
}
