package client.backend.lookup;

import client.backend.BackendError;
import client.backend.HttpResponseCode;
import client.backend.RestException;

/**
 * A callback which will either try the lookup again (in case of a connection failure) or finish with an error.
 */
class ResolverCallback<R, E extends RestException> implements UrlLookupService.LookupCallback<R, E> {

  private final UrlRetriever retryHandler;
  private final UrlLookupService.LookupHandler<R, E> callback;

  ResolverCallback(UrlRetriever retryHandler, UrlLookupService.LookupHandler<R, E> callback) {
    this.retryHandler = retryHandler;
    this.callback = callback;
  }

  /**
   * A COMMON_KEY_ERROR ends the lookup at once. Any other failure refetches the URLs and reruns
   * the lookup with this same callback, so retries continue until the fetch throws or a call
   * succeeds.
   */
  @Override
  public void fail(E t) {
    BackendError error = new BackendError("Connection error", t);
    if (error.getHttpResponseCode() == HttpResponseCode.COMMON_KEY_ERROR) {
      retryHandler.close();
      callback.onError(error);
      return;
    }

    try {
      retryHandler.fetchUrls();
      callback.lookup(retryHandler, this);
    } catch (UrlLookupException e1) {
      // Pass unknown error up, otherwise lookup has failed as well.
      if (e1.getHttpResponseCode() == HttpResponseCode.UNKNOWN) {
        callback.onError(error);
      } else {
        e1.addSuppressed(t);
        callback.onError(new BackendError("URL lookup failed", e1));
      }
    }
  }

  @Override
  public void finish(R result) {
    // The retriever is closed before the result is passed on, just as it is on a key error.
    retryHandler.close();
    callback.onSuccess(result);
  }
}
