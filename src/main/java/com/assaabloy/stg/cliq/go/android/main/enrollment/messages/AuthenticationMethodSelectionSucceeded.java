/*
 * Field-less event posted once the server accepts the chosen authentication method.
 */
package com.assaabloy.stg.cliq.go.android.main.enrollment.messages;

public class AuthenticationMethodSelectionSucceeded {
}
