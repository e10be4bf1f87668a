/*
 * Wraps a single string value, which Gson serializes under the JSON key data.
 */
package com.assaabloy.stg.cliq.go.android.domain.enrollment;

import com.google.gson.annotations.SerializedName;

public class DataDto {

    @SerializedName("data")
    private final String data;

    public DataDto(final String data) {
        this.data = data;
    }


    public String getData() {
        return data;
    }

}
