package client.backend;

/**
 * The different types of backend endpoints that can receive requests.
 */
public enum Endpoint {
    /**
     * Type for the Directory Lookup endpoint.
     */
    URL_LOOKUP,
    /**
     * Type for the Enrollment endpoint.
     */
    ENROLLMENT,
    /**
     * Type for the CWM endpoint.
     */
    CWM,
    /**
     * Type for the Remote endpoint.
     */
    REMOTE,
    /**
     * The endpoint's type could not be determined.
     */
    UNKNOWN
}
