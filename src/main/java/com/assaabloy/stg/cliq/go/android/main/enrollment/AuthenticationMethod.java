/*
 * Maps the authentication method names used in enrollment responses to enum constants, and back
 * through toString, which returns the same stored text.
 */
package com.assaabloy.stg.cliq.go.android.main.enrollment;

public enum AuthenticationMethod {

    PHONE("PHONE"),
    EMAIL("EMAIL");

    public static final String TAG = AuthenticationMethod.class.getSimpleName();

    private final String stringRepresentation;

    AuthenticationMethod(String stringRepresentation) {
        this.stringRepresentation = stringRepresentation;
    }

    /**
     * Case-insensitive linear search: "email" gives EMAIL, while an unknown string or null gives
     * null, since equalsIgnoreCase(null) is false.
     */
    public static AuthenticationMethod fromString(String stringRepresentation) {
        AuthenticationMethod result = null;
        for (AuthenticationMethod method : AuthenticationMethod.values()) {
            if (method.stringRepresentation.equalsIgnoreCase(stringRepresentation)) {
                result = method;
                break;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return stringRepresentation;
    }

}
