/*
 * Marker type with no fields; its instances are equal only when they are the same object.
 */
package com.assaabloy.stg.cliq.go.android.main.messages

class SystemBluetoothDisabled
