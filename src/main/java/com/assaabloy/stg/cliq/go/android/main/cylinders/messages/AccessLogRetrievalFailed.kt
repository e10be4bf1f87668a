/*
 * Failure message holding one ErrorCode; data class equality compares that code.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.messages

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode

data class AccessLogRetrievalFailed(val errorCode: ErrorCode)
