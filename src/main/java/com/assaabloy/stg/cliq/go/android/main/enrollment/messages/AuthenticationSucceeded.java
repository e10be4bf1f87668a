/*
 * Field-less event posted once the server accepts the one-time password.
 */
package com.assaabloy.stg.cliq.go.android.main.enrollment.messages;

public class AuthenticationSucceeded {
}
