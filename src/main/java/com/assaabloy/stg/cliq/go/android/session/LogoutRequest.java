package com.assaabloy.stg.cliq.go.android.session;

/**
 * Posted on the event bus when session data is asked for and no session is set. Carries no data.
 */
public class LogoutRequest
{
}
