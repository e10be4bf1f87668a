/*
 * Sets isSuccess false and editedKey null; the inherited equals and hashCode ignore errorCode.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.messages

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode

class EditKeyAuthorizationsFailed(val errorCode: ErrorCode) : EditKeyResult(false)
