/*
 * Holds a set of clients and a semaphore that starts with zero permits; B runs the work through E,
 * and p drains any permits before calling h().
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class g_2 extends c.o.b.a implements com.google.android.gms.common.api.internal.n
{
  private Set<com.google.android.gms.common.api.f_2> q;
  private Semaphore p;

  public g_2(Context context, Set<com.google.android.gms.common.api.f_2> clients)
  {
    super(context);
    this.p = new Semaphore(0);
    this.q = clients;
  }

  private final Void E()
  {
    Iterator<com.google.android.gms.common.api.f_2> iterator = this.q.iterator();
    if (iterator.hasNext())
    {
      iterator.next().d(this);
      throw null;
    }
    try
    {
      this.p.tryAcquire(0, 5L, TimeUnit.SECONDS);
    }
    catch (InterruptedException interruptedException)
    {
      // After logging, the interrupt flag is restored so that code above this call can still see
      // the thread was interrupted; E then returns null as usual.
      Log.i("GACSignInLoader", "Unexpected InterruptedException", interruptedException);
      Thread.currentThread().interrupt();
    }
    return null;
  }

  @Override
  public final Object B()
  {
    return E();
  }

  @Override
  protected final void p()
  {
    this.p.drainPermits();
    h();
  }
}
