/*
 * Reports whether the package manager declares the Bluetooth Low Energy system feature.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import android.content.Context
import android.content.pm.PackageManager

fun Context.supportsBluetooth(): Boolean {
  return this@supportsBluetooth.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
}
