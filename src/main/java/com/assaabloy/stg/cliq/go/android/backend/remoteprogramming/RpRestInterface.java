package com.assaabloy.stg.cliq.go.android.backend.remoteprogramming;

import com.assaabloy.stg.cliq.android.common.util.FixedLengthString15;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

//@formatter:off
@SuppressWarnings({"SpellCheckingInspection", "WeakerAccess"})
interface RpRestInterface {

    /*
     * Read the server version
     */
    @Headers({"User-Agent: CLIQ Go Android 4.3.0", "Accept-Encoding: none"})
    @GET("remote/public/version")
    Call<RpDiscoveryResponse> version();


    /*
     * Start a remote programming session with the server
     */
    @Headers({"User-Agent: CLIQ Go Android 4.3.0", "Accept-Encoding: none"})
    @GET("remote/public/programming/{aa_company_code}/{key_mks}/{function_code}/{key_group}/{key_uid}/session")
    Call<RpResponse> startKeyConversation(
            @Path("aa_company_code") int companyCode,
            @Path("key_mks") FixedLengthString15 keyMks,
            @Path("function_code") String operation,
            @Path("key_group") int keyGroupId,
            @Path("key_uid") int keyUid,
            @Query("maxCommands") int maxCommands
    );


    /*
     * Send responses to commands within a session
     */
    @Headers({"User-Agent: CLIQ Go Android 4.3.0", "Accept-Encoding: none"})
    @POST("remote/public/programming/{aa_company_code}/{key_mks}/{function_code}/{key_group}/{key_uid}/session/{session_id}/responses")
    Call<RpResponse> converse(
            @Path("aa_company_code") int companyCode,
            @Path("key_mks") FixedLengthString15 keyMks,
            @Path("function_code") String operation,
            @Path("key_group") int keyGroupId,
            @Path("key_uid") int keyUid,
            @Path("session_id") String sessionId,
            @Body String commands
    );
}
