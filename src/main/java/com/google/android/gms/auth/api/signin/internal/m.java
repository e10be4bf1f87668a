/*
 * Revocation operation enqueued by h_2.c; it mirrors k_2 but calls O on the service with an l
 * callback, so the result arrives through U instead of A.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

final class m extends o<Status>
{
  m(com.google.android.gms.common.api.f_2 googleApiClient)
  {
    super(googleApiClient);
  }

  @Override
  protected final com.google.android.gms.common.api.k_2 c(Status status)
  {
    return status;
  }

  @Override
  protected final void n(com.google.android.gms.common.api.a.b_2 client)
    throws RemoteException
  {
    i_2 serviceClient = (i_2)client;
    ((u)serviceClient.B()).O(new l(this), serviceClient.o0());
  }
}
