/*
 * Result of an access log request: an error or done, each carrying a message.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs

sealed class AccessLogRequestViewState {
    data class Error(val errorMessage: String) : AccessLogRequestViewState()
    data class Done(val successMessage: String) : AccessLogRequestViewState()
}
