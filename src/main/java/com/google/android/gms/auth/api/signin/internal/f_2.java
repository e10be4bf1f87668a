/*
 * Base callback whose three methods all throw UnsupportedOperationException, so a subclass must
 * override each callback it expects; j_2 overrides only A and l only U, and any other call on them
 * throws.
 */
package com.google.android.gms.auth.api.signin.internal;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public class f_2 extends r
{
  @Override
  public void o0(GoogleSignInAccount googleSignInAccount, Status status)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void U(Status status)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void A(Status status)
  {
    throw new UnsupportedOperationException();
  }
}
