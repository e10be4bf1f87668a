/*
 * Adapts a Retrofit callback for an RpResponse call into a UrlLookupService.LookupCallback, so
 * that each HTTP outcome ends in one finish or one fail call. A successful status finishes with
 * the body, which is stamped with the status code. A non-success status or a transport failure
 * fails with an RpException whose code comes from the response or from the throwable.
 */
package app.remote;

import client.backend.HttpResponseCode;
import client.backend.lookup.UrlLookupService;
import app.platform.log.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class RpConnectionCallback implements Callback<RpResponse> {

  private final Logger logger = new Logger(this, "RpConnectionRetrofitCal");
  private final UrlLookupService.LookupCallback<RpResponse, RpException> callback;

  RpConnectionCallback(UrlLookupService.LookupCallback<RpResponse, RpException> callback) {
    this.callback = callback;
  }

  @Override
  public void onResponse(Call<RpResponse> call, Response<RpResponse> response) {

    if (response.isSuccessful()) {
      RpResponse cliqResponse = response.body();
      // A successful status with no body still finishes instead of failing, using a placeholder
      // response that has an empty session id, no commands and the code NO_CONTENT.
      if (cliqResponse == null) {
        logger.info("Received data from remote: null (async)");
        callback.finish(new RpResponse(HttpResponseCode.NO_CONTENT));
      } else {
        logger.info(String.format("Received data from remote: %s (async)", cliqResponse.getCliqCommands()));
        // The status code is copied onto the parsed body so that receivers can read it from the
        // RpResponse itself.
        cliqResponse.setHttpResponseCode(HttpResponseCode.fromResponse(response.code()));
        callback.finish(cliqResponse);
      }
    } else {
      callback.fail(new RpException("Server error", HttpResponseCode.fromResponse(response.code())));
    }
  }

  @Override
  public void onFailure(Call<RpResponse> call, Throwable t) {

    callback.fail(new RpException(t, HttpResponseCode.fromThrowable(t)));
  }
}
