/*
 * Defaults for FormattedErrorBuilder; JvmName sets the Java class that holds these values.
 */
@file:JvmName("FormattedErrorBuilderKt")

package com.assaabloy.stg.cliq.go.android

internal const val PLATFORM = "A"

private const val DEFAULT_RESULT = "U0"

internal val DEFAULT_DEVICE = CliqErrorDevice.OTHER.code

internal val DEFAULT_OPERATION = CliqErrorOperation.OTHER.code
