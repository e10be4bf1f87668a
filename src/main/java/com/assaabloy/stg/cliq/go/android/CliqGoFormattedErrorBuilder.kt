/*
 * Fluent builder for CliqGoFormattedError. Each with-method stores one value and returns the same
 * builder. build() uses defaults for the rest: platform "A", operation "X", result "0" and no
 * extra.
 */
package com.assaabloy.stg.cliq.go.android

class CliqGoFormattedErrorBuilder {

    private var operation = DEFAULT_OPERATION

    private var result = DEFAULT_RESULT

    private var extra: String? = null

    /**
     * The builder can be reused; each call makes a new entry from the current values.
     */
    fun build(): CliqGoFormattedError {
        return CliqGoFormattedError(
            platform = PLATFORM,
            operation = operation,
            result = result,
            extra = extra
        )
    }

    fun withExtra(extra: String): CliqGoFormattedErrorBuilder {
        this.extra = extra
        return this
    }

    fun withOperation(operation: String): CliqGoFormattedErrorBuilder {
        this.operation = operation
        return this
    }

    fun withResult(result: String): CliqGoFormattedErrorBuilder {
        this.result = result
        return this
    }

    companion object {

        private const val PLATFORM = "A"

        private const val DEFAULT_RESULT = "0"

        private val DEFAULT_OPERATION = CliqErrorOperation.OTHER.code
    }
}
