package app.remote;

import app.key.FunctionCode;
import app.key.PaddedMksName;
import j.a0.o;
import j.a0.s;
import j.a0.t;

/**
 * Each path placeholder is filled from the parameter with the same name.
 */
interface RemoteApi {
    /**
     * maxCommands is sent as a query parameter, not in the path.
     */
    @j.a0.f_2("remote/public/programming/{aa_company_code}/{key_mks}/{function_code}/{key_group}/{key_uid}/session")
    @j.a0.k_2("Accept-Encoding: none")
    j.d_2<RpResponse> getSession(@s("aa_company_code") int aaCompanyCode,
                               @s("key_mks") PaddedMksName keyMks,
                               @s("function_code") FunctionCode functionCode,
                               @s("key_group") int keyGroup,
                               @s("key_uid") int keyUid,
                               @t("maxCommands") int maxCommands);

    /**
     * session_id is the value taken from a getSession response. The body carries the encoded
     * command responses as plain text.
     */
    @o("remote/public/programming/{aa_company_code}/{key_mks}/{function_code}/{key_group}/{key_uid}/session/{session_id}/responses")
    @j.a0.k_2("Accept-Encoding: none")
    j.d_2<RpResponse> postResponses(@s("aa_company_code") int aaCompanyCode,
                                             @s("key_mks") PaddedMksName keyMks,
                                             @s("function_code") FunctionCode functionCode,
                                             @s("key_group") int keyGroup,
                                             @s("key_uid") int keyUid,
                                             @s("session_id") String sessionId,
                                             @j.a0.a String commentEncodedCommands);

    /**
     * Takes no identity parameters, unlike the programming calls.
     */
    @j.a0.f_2("remote/public/version")
    @j.a0.k_2("Accept-Encoding: none")
    j.d_2<VersionResponse> getVersion();
}
