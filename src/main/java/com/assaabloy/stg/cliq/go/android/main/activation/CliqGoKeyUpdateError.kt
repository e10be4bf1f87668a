package com.assaabloy.stg.cliq.go.android.main.activation

/**
 * Describes a failed key update by one of two reasons: busy or unknown.
 */
data class CliqGoKeyUpdateError(val reason: Reason) {
    enum class Reason {
        BUSY, UNKNOWN
    }
}
