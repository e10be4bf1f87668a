/*
 * Success event for a block whose affected cylinders received another key.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.block.messages

class BlockKeySucceededWithAssignment : BlockKeySucceeded(true, false)
