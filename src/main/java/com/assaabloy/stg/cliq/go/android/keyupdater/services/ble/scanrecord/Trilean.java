package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.scanrecord;

/**
 * Because yes, an information can exist in three different states:
 * - Sure
 * - Definitely not
 * - I don't know
 */
enum Trilean {
    /**
     * UNKNOWN is the builder default. FALSE means definitely absent, not merely unseen.
     */
    TRUE, FALSE, UNKNOWN
}
