package com.assaabloy.stg.cliq.go.android.main.keys.handin.messages

/**
 * Message sent when a handin operation succeeds
 */
class HandinSucceeded
