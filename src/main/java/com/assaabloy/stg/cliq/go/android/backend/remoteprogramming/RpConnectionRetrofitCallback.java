/*
 * Turns the result of a Retrofit call for RpResponse into a call on the lookup service's
 * ResultNotifier. A 2xx response calls finish with the body, or with a placeholder NO_CONTENT
 * response when the body is null. A non-2xx response or a transport failure calls fail with an
 * RpRestException that carries an HTTP code parsed from the response or from the throwable. The
 * notifier must not be null and is fixed at construction. Each Retrofit outcome produces exactly
 * one finish or fail call.
 */
package com.assaabloy.stg.cliq.go.android.backend.remoteprogramming;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import client.backend.HttpResponseCode;
import com.assaabloy.stg.cliq.go.android.backend.urllookup.UrlLookupService;

import org.apache.commons.lang3.Validate;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class RpConnectionRetrofitCallback  implements Callback<RpResponse> {
    public static final String TAG = "RpConnectionRetrofitCallback";
    private final UrlLookupService.AsyncUrlExecution.ResultNotifier<RpResponse, RpRestException> resultNotifier;

    RpConnectionRetrofitCallback(final UrlLookupService.AsyncUrlExecution.ResultNotifier<RpResponse, RpRestException> resultNotifier) {
        Validate.notNull(resultNotifier);
        this.resultNotifier = resultNotifier;
    }

    @Override
    public void onResponse(final Call<RpResponse> call, final Response<RpResponse> response) {
        // isSuccessful is true for status codes 200 to 299.
        if (response.isSuccessful()) {
            final RpResponse rpResponse = response.body();
            // A successful response with no body, such as a 204, still finishes, using a new
            // RpResponse marked NO_CONTENT.
            if (rpResponse == null) {
                Logger.info(TAG, "Received data from remote: null (async)");
                resultNotifier.finish(new RpResponse(HttpResponseCode.NO_CONTENT));
            } else {
                Logger.info(TAG, String.format("Received data from remote: %s (async)", rpResponse.getCliqCommands()));
                // The real status code is written onto the body before it is passed on, so the
                // receiver sees it, for example 200 for OK.
                rpResponse.setHttpResponseCode(HttpResponseCode.parseCode(response.code()));
                resultNotifier.finish(rpResponse);
            }
        } else {
            // Any non-2xx status, such as 500, becomes a failure with the message "Server error"
            // and the parsed code.
            resultNotifier.fail(new RpRestException("Server error", HttpResponseCode.parseCode(response.code())));
        }
    }

    @Override
    public void onFailure(final Call<RpResponse> call, final Throwable throwable) {
        // Reached when no HTTP response arrived, such as on a timeout or I/O error. The code is
        // derived from the throwable.
        resultNotifier.fail(new RpRestException(throwable, HttpResponseCode.parseFromThrowable(throwable)));
    }
}
