/*
 * Two no-argument callbacks that p's F0 invokes for transaction codes 1 and 2.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.IInterface;

public abstract interface q extends IInterface
{
  public abstract void l();

  public abstract void p();
}
