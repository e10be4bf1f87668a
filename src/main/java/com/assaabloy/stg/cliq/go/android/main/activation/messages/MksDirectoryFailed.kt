/*
 * Reports an Mks directory failure by its error code; equal when codes match.
 */
package com.assaabloy.stg.cliq.go.android.main.activation.messages

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode

data class MksDirectoryFailed(
        val errorCode : ErrorCode)
