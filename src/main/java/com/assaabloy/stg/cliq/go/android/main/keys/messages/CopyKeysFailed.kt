/*
 * Holds one ErrorCode and has no equals, so instances compare by identity.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.messages

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode

class CopyKeysFailed(val errorCode: ErrorCode)
