/*
 * Carries no data; any two instances compare equal and share hash 13.
 */
package com.assaabloy.stg.cliq.go.android.main.messages

class SystemLocationEnabled {
    override fun equals(other: Any?): Boolean = this === other || (other != null && this::class == other::class)
    override fun hashCode(): Int = 13
}
