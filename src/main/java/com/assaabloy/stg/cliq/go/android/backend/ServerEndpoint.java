/*
 * Lists five endpoint kinds as enum constants, from URL_LOOKUP through UNKNOWN.
 */
package com.assaabloy.stg.cliq.go.android.backend;

public enum ServerEndpoint {
    URL_LOOKUP, ENROLLMENT, CWM, REMOTE, UNKNOWN
}
