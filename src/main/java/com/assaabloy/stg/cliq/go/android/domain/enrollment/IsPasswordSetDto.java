/*
 * Carries one flag telling whether a password is set, which Gson maps from the JSON key
 * pinCodeSet.
 */
package com.assaabloy.stg.cliq.go.android.domain.enrollment;

import com.google.gson.annotations.SerializedName;

public class IsPasswordSetDto {

    @SerializedName("pinCodeSet")
    private final boolean passwordSet;

    public IsPasswordSetDto(final boolean passwordSet) {
        this.passwordSet = passwordSet;
    }

    public boolean isPasswordSet() {
        return passwordSet;
    }
}
