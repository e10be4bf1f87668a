/*
 * Shared base of k_2 and m that fixes the first superclass argument, so subclasses supply only the
 * client.
 */
package com.google.android.gms.auth.api.signin.internal;

abstract class o<R extends com.google.android.gms.common.api.k_2> extends com.google.android.gms.common.api.internal.d_2<R, i_2>
{
  public o(com.google.android.gms.common.api.f_2 googleApiClient)
  {
    super(d.b.a.b.b.a.a.e, googleApiClient);
  }
}
