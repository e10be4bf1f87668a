package com.assaabloy.stg.cliq.go.android.main.enrollment.messages;

/**
 * Posted when the OTP check is answered with BAD_REQUEST; carries no data.
 */
public class AuthenticationFailed {
    /**
     * Authentication failed, but there are still more tries left.
     */
}
