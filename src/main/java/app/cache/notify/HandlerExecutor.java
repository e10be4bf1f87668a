/*
 * Adapts an Android Handler to Executor, so each submitted task is posted to the handler and runs
 * later on its thread.
 */
package app.cache.notify;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor {
  private final Handler handler;

  public HandlerExecutor(Handler handler) {
    this.handler = handler;
  }

  @Override // java.util.concurrent.Executor
  public void execute(Runnable runnable) {
    this.handler.post(runnable);
  }
}
