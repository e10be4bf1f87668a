/*
 * Unchecked exception for the logging package, made with a message and an optional cause.
 */
package com.assaabloy.stg.cliq.android.common.util.log;

class LoggerException extends RuntimeException {
    LoggerException(final String message, final Throwable t) {
        super(message, t);
    }

    LoggerException(final String message) {
        super(message);
    }
}
