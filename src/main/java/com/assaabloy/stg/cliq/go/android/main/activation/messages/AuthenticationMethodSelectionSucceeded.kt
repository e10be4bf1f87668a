/*
 * Payload-free signal that authentication method selection succeeded; compared by identity only.
 */
package com.assaabloy.stg.cliq.go.android.main.activation.messages

class AuthenticationMethodSelectionSucceeded
