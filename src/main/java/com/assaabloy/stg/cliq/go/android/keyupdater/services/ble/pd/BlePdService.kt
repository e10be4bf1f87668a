package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd

/**
 * Two %s placeholders: the mac address first, then the reason.
 */
private const val ERROR_MESSAGE_TEMPLATE_CONNECT = "Will not connect to pd with mac address: %s. Reason: %s"
