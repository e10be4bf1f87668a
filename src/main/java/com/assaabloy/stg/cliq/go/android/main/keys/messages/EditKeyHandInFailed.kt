/*
 * Sets isSuccess false and editedKey null; two instances with different errorCodes are still
 * equal.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.messages

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode

class EditKeyHandInFailed(val errorCode: ErrorCode) : EditKeyResult(false)
