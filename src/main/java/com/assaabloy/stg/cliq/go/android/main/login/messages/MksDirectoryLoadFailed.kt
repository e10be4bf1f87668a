/*
 * Data class wrapping an ErrorCode, so instances with equal codes compare equal.
 */
package com.assaabloy.stg.cliq.go.android.main.login.messages

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode

data class MksDirectoryLoadFailed(
    val errorCode: ErrorCode
)
