/*
 * Success event with the flags preset to assignment done and no affected-cylinders flag.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.unblock.messages

class UnblockKeySucceededWithAssignment : UnblockKeySucceeded(true, false)
