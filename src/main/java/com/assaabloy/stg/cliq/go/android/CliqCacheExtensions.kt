/*
 * Empties a CliqCache by removing the value under each current key.
 */
package com.assaabloy.stg.cliq.go.android

import app.cache.CliqCache

fun CliqCache.clear() {
    this.keys.forEach {
        this.removeValue(it)
    }
}
