/*
 * Retrofit interface for the remote programming service: open a session for a key, post the key's
 * responses to that session, and read the service version. The first two paths carry the same five
 * identity values as CliqIdentity. The session call limits the returned commands with maxCommands,
 * and the post call adds the session id.
 */
package app.remote;

import app.key.FunctionCode;
import app.key.PaddedMksName;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface RemoteApi {
    /**
     * Accept-Encoding: none asks the server for an uncompressed body. Unless a string converter is
     * registered, Retrofit fills the PaddedMksName and FunctionCode segments from toString(): the
     * raw padded name and the enum constant name.
     */
    @GET("remote/public/programming/{aa_company_code}/{key_mks}/{function_code}/{key_group}/{key_uid}/session")
    @Headers("Accept-Encoding: none")
    Call<RpResponse> getSession(@Path("aa_company_code") int aaCompanyCode,
                               @Path("key_mks") PaddedMksName keyMks,
                               @Path("function_code") FunctionCode functionCode,
                               @Path("key_group") int keyGroup,
                               @Path("key_uid") int keyUid,
                               @Query("maxCommands") int maxCommands);

    @POST("remote/public/programming/{aa_company_code}/{key_mks}/{function_code}/{key_group}/{key_uid}/session/{session_id}/responses")
    @Headers("Accept-Encoding: none")
    Call<RpResponse> postResponses(@Path("aa_company_code") int aaCompanyCode,
                                             @Path("key_mks") PaddedMksName keyMks,
                                             @Path("function_code") FunctionCode functionCode,
                                             @Path("key_group") int keyGroup,
                                             @Path("key_uid") int keyUid,
                                             @Path("session_id") String sessionId,
                                             @Body String commentEncodedCommands);

    @GET("remote/public/version")
    @Headers("Accept-Encoding: none")
    Call<RpDiscovery> getVersion();
}
