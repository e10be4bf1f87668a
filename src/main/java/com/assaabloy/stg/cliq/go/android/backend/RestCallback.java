/*
 * Asynchronous result callback: onSuccess with the result, or onFailure with a BackendException of
 * type E.
 */
package com.assaabloy.stg.cliq.go.android.backend;

public interface RestCallback<R, E extends BackendException> {
    void onSuccess(R result);
    void onFailure(E e);
}
