package app.remote;

import client.backend.HttpResponseCode;
import client.backend.lookup.UrlLookupService2;
import app.platform.log.Logger2;

import j.t;

class RpDiscoveryCallback implements j.f_2<RpDiscovery> {

  private final Logger2 logger = new Logger2(this, "RpDiscoveryConnectionRe");
  private final UrlLookupService2.LookupCallback<RpDiscovery, RpException> callback;

  RpDiscoveryCallback(UrlLookupService2.LookupCallback<RpDiscovery, RpException> callback) {
    this.callback = callback;
  }

  @Override
  public void a(j.d_2<RpDiscovery> call, t<RpDiscovery> response) {

    // A success status with an empty body is passed to finish as a null discovery.
    if (response.d()) {
      RpDiscovery discovery = response.a();
      logger.info("Discovered remote service");
      callback.finish(discovery);
    } else {
      logger.warn("Failed to discover remote service");
      callback.fail(new RpException("Did not get a successful response on service discovery",
          HttpResponseCode.fromResponse(response.b())));
    }
  }

  @Override
  public void b(j.d_2<RpDiscovery> call, Throwable t) {

    // An RpException found as the cause is passed on unchanged, keeping its own code. Any other
    // throwable becomes a new exception coded from it.
    Throwable cause = t.getCause();
    if (cause instanceof RpException) {
      callback.fail((RpException) cause);
      return;
    }
    HttpResponseCode responseCode = HttpResponseCode.fromThrowable(t);
    callback.fail(new RpException("Unable to prepare Directory Service", responseCode));
  }
}
