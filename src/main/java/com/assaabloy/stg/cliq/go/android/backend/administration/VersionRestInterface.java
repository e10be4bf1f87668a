/*
 * Retrofit declaration that asks the backend whether a given API version number is compatible,
 * returning the raw response.
 */
package com.assaabloy.stg.cliq.go.android.backend.administration;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

public interface VersionRestInterface {
    @GET("seam/resource/rest/version-compatibility/{api-version}")
    @Headers({
            "User-Agent: CLIQ Go Android 5.0.0",
            "Accept-Encoding: none"
    })
    Call<ResponseBody> checkVersionCompatibility(@Path("api-version") int apiVersion);
}
