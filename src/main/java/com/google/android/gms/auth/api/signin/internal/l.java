/*
 * Callback that forwards the status received in U to the m operation through f.
 */
package com.google.android.gms.auth.api.signin.internal;

import com.google.android.gms.common.api.Status;

final class l extends f_2
{
  private final m a;

  l(m operation)
  {
    this.a = operation;
  }

  @Override
  public final void U(Status status)
  {
    this.a.f(status);
  }
}
