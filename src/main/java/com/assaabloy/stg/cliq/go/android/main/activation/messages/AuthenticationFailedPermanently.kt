/*
 * Payload-free signal of permanent authentication failure, a separate type from
 * AuthenticationFailed.
 */
package com.assaabloy.stg.cliq.go.android.main.activation.messages

class AuthenticationFailedPermanently
