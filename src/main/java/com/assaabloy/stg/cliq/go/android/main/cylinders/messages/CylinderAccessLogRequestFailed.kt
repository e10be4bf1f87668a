/*
 * Request failure message; data class equality compares only errorCode.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.messages

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode

data class CylinderAccessLogRequestFailed(val errorCode: ErrorCode)
