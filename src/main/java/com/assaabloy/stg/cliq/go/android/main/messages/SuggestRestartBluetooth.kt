package com.assaabloy.stg.cliq.go.android.main.messages

/**
 * Posted when Bluetooth seems stuck; BaseActivity answers by suggesting a Bluetooth restart.
 * Carries no data and keeps identity equality, so each instance is distinct.
 */
class SuggestRestartBluetooth
