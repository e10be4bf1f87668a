/*
 * Turns the Retrofit result of a version discovery request into a LookupCallback outcome: a
 * successful status finishes with the parsed RpDiscovery, and anything else fails with an
 * RpException.
 */
package app.remote;

import client.backend.HttpResponseCode;
import client.backend.lookup.UrlLookupService;
import app.platform.log.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class RpDiscoveryCallback implements Callback<RpDiscovery> {

  private final Logger logger = new Logger(this, "RpDiscoveryConnectionRe");
  private final UrlLookupService.LookupCallback<RpDiscovery, RpException> callback;

  RpDiscoveryCallback(UrlLookupService.LookupCallback<RpDiscovery, RpException> callback) {
    this.callback = callback;
  }

  @Override
  public void onResponse(Call<RpDiscovery> call, Response<RpDiscovery> response) {

    if (response.isSuccessful()) {
      RpDiscovery discovery = response.body();
      logger.info("Discovered remote service");
      // The body is passed on as received, which can be null for a successful status with no
      // content.
      callback.finish(discovery);
    } else {
      logger.warn("Failed to discover remote service");
      callback.fail(new RpException("Did not get a successful response on service discovery",
          HttpResponseCode.fromResponse(response.code())));
    }
  }

  @Override
  public void onFailure(Call<RpDiscovery> call, Throwable t) {

    // If the failure wraps an RpException as its cause, that exception is forwarded unchanged so
    // its own codes are kept; otherwise a new one is built with a code derived from the throwable.
    Throwable cause = t.getCause();
    if (cause instanceof RpException) {
      callback.fail((RpException) cause);
      return;
    }
    HttpResponseCode responseCode = HttpResponseCode.fromThrowable(t);
    callback.fail(new RpException("Unable to prepare Directory Service", responseCode));
  }
}
