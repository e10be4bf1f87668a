/*
 * Retrofit declarations for reading and updating the cylinders of one system, each returning a
 * Call that the caller must execute or enqueue.
 */
package com.assaabloy.stg.cliq.go.android.backend.administration;

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import java.util.List;

public interface CylinderRestInterface {
    /**
     * Every method sends the same fixed headers; an explicit Accept-Encoding keeps OkHttp from
     * adding its own gzip request header. Relative paths resolve against the Retrofit base URL,
     * with aa written as an integer and mks_name and uuid URL-encoded.
     */
    @Headers({
            "User-Agent: CLIQ Go Android 5.0.0",
            "Accept-Encoding: none"
    })
    @GET("seam/resource/rest/v4/systems/{aa}/{mks_name}/cylinders/{uuid}")
    Call<CylinderDto> getCylinder(
            @Path("aa") final int aa,
            @Path("mks_name") final String name,
            @Path("uuid") final String uuid
    );

    @Headers({
            "User-Agent: CLIQ Go Android 5.0.0",
            "Accept-Encoding: none"
    })
    @GET("seam/resource/rest/v4/systems/{aa}/{mks_name}/cylinders")
    Call<List<CylinderDto>> getCylinders(
            @Path("aa") final int aa,
            @Path("mks_name") final String name
    );

    /**
     * The body is written by the converter the Retrofit instance was built with, and the response
     * is read back as a CylinderDto.
     */
    @Headers({
            "User-Agent: CLIQ Go Android 5.0.0",
            "Accept-Encoding: none"
    })
    @PUT("seam/resource/rest/v4/systems/{aa}/{mks_name}/cylinders/{uuid}")
    Call<CylinderDto> updateCylinder(
            @Path("aa") final int aa,
            @Path("mks_name") final String name,
            @Path("uuid") final String uuid,
            @Body final CylinderDto cylinderDto
    );
}
