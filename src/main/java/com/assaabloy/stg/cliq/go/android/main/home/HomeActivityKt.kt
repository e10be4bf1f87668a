/*
 * Holds the process-wide flag for the one-time Bluetooth prompt, plus two predicates that classify
 * an enable-Bluetooth activity result as accepted or cancelled.
 */
@file:JvmName("HomeActivityKt")

package com.assaabloy.stg.cliq.go.android.main.home

import android.app.Activity

import java.util.concurrent.atomic.AtomicBoolean

internal val HAS_REQUESTED_BLUETOOTH_ENABLED = AtomicBoolean(false)

internal fun userAcceptedEnablingOfBluetooth(requestCode: Int, resultCode: Int) =
    requestCode == HomeActivity.REQUEST_CODE_ENABLE_BLUETOOTH &&
            resultCode == Activity.RESULT_OK

internal fun userCancelledEnablingOfBluetooth(requestCode: Int, resultCode: Int) =
    requestCode == HomeActivity.REQUEST_CODE_ENABLE_BLUETOOTH &&
            resultCode == Activity.RESULT_CANCELED
