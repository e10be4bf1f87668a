/*
 * An unchecked exception that wraps a failed date parse and keeps the original cause.
 */
package com.assaabloy.stg.cliq.go.android.main.util

class IllegalDateFormatException(e: Exception) : RuntimeException(e)
