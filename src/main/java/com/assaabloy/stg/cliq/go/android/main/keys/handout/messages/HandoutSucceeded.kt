package com.assaabloy.stg.cliq.go.android.main.keys.handout.messages

/**
 * Event posted through EventBusProvider when a key handout is successful.
 */
class HandoutSucceeded
