/*
 * An empty message type with no fields; only its class carries meaning.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.messages;

public class CylinderAuditTrailRequestCancelSucceeded {}
