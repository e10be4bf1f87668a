/*
 * Stateless marker; without equals overrides, two instances compare by identity only.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.messages

class CylinderAccessLogRequestCancelSucceeded
