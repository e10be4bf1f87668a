package com.assaabloy.stg.cliq.go.android.main.enrollment.messages;

/**
 * Posted when the OTP check is answered with PRECONDITION_FAILED; carries no data.
 */
public class EnrollmentPreconditionFailed {
    /**
     * Check if enrollment session is still valid (i.e. it hasn't expired) or if a certain call in the
     * enrollment process was performed out of order, and then maybe try again for a new session.
     */
}
