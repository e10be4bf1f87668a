package com.assaabloy.stg.cliq.go.android.session;

/**
 * Posted when the session data is missing (or a developer option asks for it), so the user is
 * logged out. Carries no data and keeps identity equality, so each instance is distinct.
 */
public class LogoutRequest {
}
