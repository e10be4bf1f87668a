/*
 * OkHttp interceptor that watches for HTTP 401 responses and reports a session timeout through
 * onSessionTimeout, at most once per 50-second window. The response is returned unchanged in every
 * case.
 */
package com.assaabloy.stg.cliq.go.android.backend

import okhttp3.Interceptor
import okhttp3.Response
import client.backend.HttpResponseCode

private const val TIMEOUT_DELAY_IN_MILLIS = 50_000

object SessionTimeoutInterceptor : Interceptor {
    /**
     * Starts at zero, so the first 401 counts as new against any real clock.
     */
    var lastTimedOutInMillis = 0L
    var onSessionTimeout: (() -> Unit)? = null

    // A 401 within the delay after the last reported timeout is not reported again
    private fun isNewTimeout(timeInMillis: Long) =
        lastTimedOutInMillis + TIMEOUT_DELAY_IN_MILLIS < timeInMillis

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val response = chain.proceed(request)
        if (response.code == HttpResponseCode.UNAUTHORIZED.code) {
            val now = System.currentTimeMillis()
            // Checking and stamping under one lock lets only one of several concurrent 401s
            // report. For example, with a last stamp of 1,000,000, a 401 at 1,040,000 is
            // suppressed and one at 1,060,000 is reported.
            val isNew = synchronized(this) { isNewTimeout(now).also { if (it) lastTimedOutInMillis = now } }
            if (isNew) {
                onSessionTimeout?.invoke()
                // Restamped after the callback, so the window is counted from when handling ends.
                synchronized(this) { lastTimedOutInMillis = System.currentTimeMillis() }
            }
        }
        return response
    }
}
