/*
 * Success event for a block that affected cylinders but assigned no key.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.block.messages

class BlockKeySucceededWithAffectedCylinders : BlockKeySucceeded(false, true)
