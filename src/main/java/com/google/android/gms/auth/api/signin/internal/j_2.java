/*
 * Callback that forwards the status received in A to the k_2 operation through f.
 */
package com.google.android.gms.auth.api.signin.internal;

import com.google.android.gms.common.api.Status;

final class j_2 extends f_2
{
  private final k_2 a;

  j_2(k_2 operation)
  {
    this.a = operation;
  }

  @Override
  public final void A(Status status)
  {
    this.a.f(status);
  }
}
