package com.assaabloy.stg.cliq.go.android.main.keys.messages

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode

/**
 * Message that expresses a negative outcome when refreshing the keys.
 */
class KeysRefreshedFailed(val errorCode: ErrorCode)
