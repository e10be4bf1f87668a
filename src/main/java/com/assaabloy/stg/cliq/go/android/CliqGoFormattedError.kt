/*
 * Holds one formatted error as platform, device, operation, result and optional extra strings,
 * returned unchanged through the AggregateEntry getters. The device defaults to "APP", which the
 * builder never overrides, and the delimiter is "-".
 */
package com.assaabloy.stg.cliq.go.android

import app.metrics.AggregateEntry

class CliqGoFormattedError(private val platform: String,
                           private val device: String = "APP",
                           private val operation: String,
                           private val result: String,
                           private val extra: String?) : AggregateEntry() {

    override fun getAggregateDelimiter(): String = "-"

    override fun getDevice(): String = device

    override fun getExtra(): String? = extra

    override fun getOperation(): String = operation

    override fun getPlatform(): String = platform

    override fun getResult(): String = result
}
