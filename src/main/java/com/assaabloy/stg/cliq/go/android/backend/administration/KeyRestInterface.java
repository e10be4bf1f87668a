/*
 * Retrofit declarations for fetching one key, listing all keys of a system and replacing a key,
 * each returning a Call the caller runs.
 */
package com.assaabloy.stg.cliq.go.android.backend.administration;

import com.assaabloy.stg.cliq.go.android.domain.KeyDto;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import java.util.List;

public interface KeyRestInterface {
    /**
     * Retrofit URL-encodes the uuid and mks_name path values and writes aa as a decimal integer.
     */
    @Headers({
            "User-Agent: CLIQ Go Android 5.0.0",
            "Accept-Encoding: none"
    })
    @GET("seam/resource/rest/v4/systems/{aa}/{mks_name}/keys/{uuid}")
    Call<KeyDto> getKey(
            @Path("aa") final int aa,
            @Path("mks_name") final String name,
            @Path("uuid") final String uuid
    );

    @Headers({
            "User-Agent: CLIQ Go Android 5.0.0",
            "Accept-Encoding: none"
    })
    @GET("seam/resource/rest/v4/systems/{aa}/{mks_name}/keys")
    Call<List<KeyDto>> getKeys(
            @Path("aa") final int aa,
            @Path("mks_name") final String name
    );

    @Headers({
            "User-Agent: CLIQ Go Android 5.0.0",
            "Accept-Encoding: none"
    })
    @PUT("seam/resource/rest/v4/systems/{aa}/{mks_name}/keys/{uuid}")
    Call<KeyDto> updateKey(
            @Path("aa") final int aa,
            @Path("mks_name") final String name,
            @Path("uuid") final String uuid,
            @Body final KeyDto keyDto
    );
}
