/*
 * Turns the outcome of the Retrofit discovery call into one finish or fail call on the supplied
 * result notifier. A successful HTTP response hands the parsed RpDiscoveryResponse on. Both
 * non-success status codes and transport or conversion failures are reported as RpRestException,
 * so whoever waits on the notifier sees a single error type.
 */
package com.assaabloy.stg.cliq.go.android.backend.remoteprogramming;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import client.backend.HttpResponseCode;
import com.assaabloy.stg.cliq.go.android.backend.urllookup.UrlLookupService;

import org.apache.commons.lang3.Validate;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("SpellCheckingInspection")
class RpDiscoveryConnectionRetrofitCallback implements Callback<RpDiscoveryResponse> {

    public static final String TAG = "RpDiscoveryConnectionRetrofitCallback";

    private final Logger logger = new Logger(this, TAG);

    private final UrlLookupService.AsyncUrlExecution.ResultNotifier<RpDiscoveryResponse, RpRestException> resultNotifier;


    RpDiscoveryConnectionRetrofitCallback(UrlLookupService.AsyncUrlExecution.ResultNotifier<RpDiscoveryResponse, RpRestException> resultNotifier) {
        // A null notifier is rejected up front, so neither callback has to check before reporting.
        Validate.notNull(resultNotifier);
        this.resultNotifier = resultNotifier;
    }


    @Override
    public void onResponse(Call<RpDiscoveryResponse> call, Response<RpDiscoveryResponse> response) {
        // isSuccessful covers status codes 200 to 299. Any other code, such as 404, takes the fail
        // branch with that code parsed into an HttpResponseCode.
        if (response.isSuccessful()) {
            RpDiscoveryResponse body = response.body();
            logger.info("Discovered remote service");
            resultNotifier.finish(body);
        } else {
            logger.warning("Failed to discover remote service");
            resultNotifier.fail(new RpRestException("Did not get a successful response on service discovery",
                    HttpResponseCode.parseCode(response.code())));
        }
    }


    @Override
    public void onFailure(Call<RpDiscoveryResponse> call, Throwable t) {
        Throwable cause = t.getCause();
        // When the thrown error wraps an RpRestException, that exception is passed on unchanged so
        // its own message and code are kept. Anything else is wrapped with a code derived from the
        // throwable.
        if (cause instanceof RpRestException) {
            resultNotifier.fail((RpRestException) cause);
        } else {
            HttpResponseCode httpResponseCode = HttpResponseCode.parseFromThrowable(t);
            resultNotifier.fail(new RpRestException("Unable to prepare Directory Service", httpResponseCode));
        }
    }
}
