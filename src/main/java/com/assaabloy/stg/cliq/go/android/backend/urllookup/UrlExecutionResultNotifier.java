/*
 * Receives the outcome of an AsyncUrlExecution attempt and handles it later through
 * ThreadUtil.post rather than on the caller's thread. On success it closes the retriever and
 * passes the result to onSuccess. On failure it fetches the next URLs and runs the execution again
 * with itself as notifier, which repeats until a common key error arrives or fetchUrls throws.
 */
package com.assaabloy.stg.cliq.go.android.backend.urllookup;

import app.platform.ThreadUtil;
import client.backend.HttpResponseCode;
import client.backend.RestException;
import client.backend.lookup.UrlLookupException;

class UrlExecutionResultNotifier<R, E extends RestException> implements UrlLookupService.AsyncUrlExecution.ResultNotifier<R, E> {
    private final UrlRetriever urlRetriever;
    private final UrlLookupService.AsyncUrlExecution<R, E> urlExecution;

    UrlExecutionResultNotifier(UrlRetriever urlRetriever, UrlLookupService.AsyncUrlExecution<R, E> urlExecution) {
        this.urlRetriever = urlRetriever;
        this.urlExecution = urlExecution;
    }

    // Retries with the next URLs, unless the failure is a common key error
    private void doFail(E reason) {
        // A common key error stops the retries; the retriever is still closed as successful before
        // the failure is reported.
        if (reason.getHttpResponseCode() == HttpResponseCode.COMMON_KEY_ERROR) {
            urlRetriever.closeSuccessfully();
            urlExecution.onFailure(reason);
            return;
        }
        try {
            urlRetriever.fetchUrls();
            urlExecution.executeWithUrls(urlRetriever, this);
        } catch (UrlLookupException newReason) {
            // When the lookup error's code is UNKNOWN the original failure is reported; otherwise
            // the lookup error is reported with the original attached as suppressed.
            if (newReason.getHttpResponseCode() == HttpResponseCode.UNKNOWN) {
                urlExecution.onFailure(reason);
            } else {
                newReason.addSuppressed(reason);
                urlExecution.onFailure(newReason);
            }
        }
    }

    private void postFailure(RestException reason) {
        doFail((E) reason);
    }

    private void postSuccess(Object result) {
        urlRetriever.closeSuccessfully();
        urlExecution.onSuccess((R) result);
    }

    @Override
    public void fail(E reason) {
        // Posting defers the retry or final callback through ThreadUtil instead of running it
        // inside the execution's own call.
        ThreadUtil.post(() -> postFailure(reason));
    }

    @Override
    public void finish(R result) {
        ThreadUtil.post(() -> postSuccess(result));
    }
}
