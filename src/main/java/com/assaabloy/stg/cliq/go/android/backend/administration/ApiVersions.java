package com.assaabloy.stg.cliq.go.android.backend.administration;

/**
 * Contains information about the API versions used by this package.
 */
final class ApiVersions {

    /**
     * Current API version
     */
    static final int CURRENT = 4;

    /**
     * Holds constants only; CURRENT is the version CwmConnection.checkVersion sends to CWM.
     */
    private ApiVersions() {
        // Do not instantiate
    }

}
