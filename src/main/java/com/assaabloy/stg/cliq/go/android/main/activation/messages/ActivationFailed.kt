/*
 * Reports a failed activation with its error code and HTTP response code, compared by value.
 */
package com.assaabloy.stg.cliq.go.android.main.activation.messages

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import client.backend.HttpResponseCode

data class ActivationFailed(
        val errorCode: ErrorCode,
        val httpResponseCode: HttpResponseCode)
