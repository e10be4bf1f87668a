/*
 * Carries an account ID and a list of authentication method names, which Gson maps to the JSON
 * keys accountId and enrollmentMethods.
 */
package com.assaabloy.stg.cliq.go.android.domain.enrollment;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@code ActivationResponse} object includes an accountId and the supported authentication
 * methods for an enrollment.
 */
public class ActivationResponseDto {

    @SerializedName("enrollmentMethods")
    private final List<String> authenticationMethods;
    @SerializedName("accountId")
    private final String accountId;

    public ActivationResponseDto(final List<String> authenticationMethods, final String accountId) {
        // The list is copied, and a null list throws NullPointerException here. The getter also
        // returns a fresh copy, so callers cannot change the stored list.
        this.authenticationMethods = new ArrayList<String>(authenticationMethods);
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    public List<String> getAuthenticationMethods() {
        return new ArrayList<String>(authenticationMethods);
    }
}
