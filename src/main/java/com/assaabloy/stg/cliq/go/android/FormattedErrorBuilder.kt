/*
 * Builds a SimpleAggregate from platform "A" and device, operation and result codes, which default
 * to "X", "X" and "U0". Device and operation are set from enum codes; the result is any string.
 */
package com.assaabloy.stg.cliq.go.android

import app.metrics.AggregateEntry
import app.metrics.SimpleAggregate

class FormattedErrorBuilder {

    private var device = DEFAULT_DEVICE

    private var operation = DEFAULT_OPERATION

    private var result = "U0"

    fun build(): AggregateEntry {
        return SimpleAggregate(PLATFORM, device, operation, result)
    }

    fun withDevice(device: CliqErrorDevice): FormattedErrorBuilder {
        this.device = device.code
        return this
    }

    fun withOperation(operation: CliqErrorOperation): FormattedErrorBuilder {
        this.operation = operation.code
        return this
    }

    fun withResult(result: String): FormattedErrorBuilder {
        this.result = result
        return this
    }
}
