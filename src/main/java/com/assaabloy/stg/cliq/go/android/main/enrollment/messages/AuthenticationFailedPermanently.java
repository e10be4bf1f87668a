package com.assaabloy.stg.cliq.go.android.main.enrollment.messages;

/**
 * Posted when the OTP check is answered with FORBIDDEN; carries no data.
 */
public class AuthenticationFailedPermanently {
    /**
     * Authentication failed and there is no chance to try again.
     */
}
