/*
 * Success event with the flags preset to no assignment and affected cylinders present.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.unblock.messages

class UnblockKeySucceededWithAffectedCylinders : UnblockKeySucceeded(false, true)
