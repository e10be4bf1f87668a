package com.assaabloy.stg.cliq.go.android.main.login.messages

/**
 * Posted by [LoginService].
 */
class LogoutSucceeded
