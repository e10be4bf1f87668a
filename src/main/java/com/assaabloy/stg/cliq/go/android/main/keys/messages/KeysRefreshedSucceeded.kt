package com.assaabloy.stg.cliq.go.android.main.keys.messages

/**
 * Message that expresses a successful outcome of refreshing the keys.
 */
class KeysRefreshedSucceeded
