/*
 * Retrofit declaration of a directory-service GET that puts the AA code and MKS name into the path
 * and reads the reply as a UrlEntry.
 */
package com.assaabloy.stg.cliq.go.android.backend.urllookup.directoryservice;

import com.assaabloy.stg.cliq.go.android.backend.urllookup.UrlEntry;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

interface DirectoryServiceRestInterface {
    @Headers(value = { "User-Agent: CLIQ Go Android 5.0.0", "Accept-Encoding: none" })
    @GET("directory/consumer/cliq/{aaCode}/{mksName}")
    Call<UrlEntry> getEntry(
        @Path("aaCode") int aaCode,
        @Path("mksName") String mksName);
}
