/*
 * An unchecked exception built with a message and, optionally, a cause.
 */
package com.assaabloy.stg.cliq.go.android.domain.log

class LoggerException : RuntimeException {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
}
