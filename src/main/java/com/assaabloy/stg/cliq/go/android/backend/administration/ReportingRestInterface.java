/*
 * Retrofit declaration for querying a system's audit trail, filtered by cylinder.
 */
package com.assaabloy.stg.cliq.go.android.backend.administration;

import com.assaabloy.stg.cliq.go.android.domain.AccessLogEntryDto;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.List;

public interface ReportingRestInterface {
    @Headers({
            "User-Agent: CLIQ Go Android 5.0.0",
            "Accept-Encoding: none"
    })
    @GET("seam/resource/rest/v4/reporting/systems/{aa}/{mks_name}/audit_trails/query")
    Call<List<AccessLogEntryDto>> getAccessLog(@Path("aa") int aa, @Path("mks_name") String mksName, @Query("cylinder") String cylinderUuid);
}
