/*
 * Retrofit declarations for logging into and out of a named system and for listing the systems
 * available to the account.
 */
package com.assaabloy.stg.cliq.go.android.backend.administration;

import com.assaabloy.stg.cliq.go.android.domain.AuthorizationSystemDto;
import com.assaabloy.stg.cliq.go.android.domain.session.SystemAndPasswordDto;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

import java.util.List;

public interface SessionRestInterface {
    @Headers({
            "User-Agent: CLIQ Go Android 5.0.0",
            "Accept-Encoding: none"
    })
    @GET("seam/resource/rest/v4/systems/{aa}/{mks_name}/logout")
    Call<ResponseBody> logout(
            @Path("aa") final int aa, final @Path("mks_name") String name
    );

    @Headers({
            "User-Agent: CLIQ Go Android 5.0.0",
            "Accept-Encoding: none"
    })
    @POST("seam/resource/rest/v4/systems/{aa}/{mks_name}/login")
    Call<ResponseBody> login(@Path("aa") int aa, @Path("mks_name") String mksName, @Body SystemAndPasswordDto systemAndPasswordDto);

    @Headers({
            "User-Agent: CLIQ Go Android 5.0.0",
            "Accept-Encoding: none"
    })
    @GET("seam/resource/rest/v4/systems")
    Call<List<AuthorizationSystemDto>> getSystemsForAccount();

}
