/*
 * Retrofit declaration of the enrollment endpoints. Every path is relative, so it resolves under
 * the base URL that EnrollmentConnection gives each Retrofit. Every call sends the same fixed
 * User-Agent and Accept-Encoding headers, and bodies go through the Gson converter set up there.
 */
package com.assaabloy.stg.cliq.go.android.backend.enrollment;

import com.assaabloy.stg.cliq.go.android.domain.enrollment.ActivationResponseDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.CsrAndPasswordDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.DataDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.IsPasswordSetDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.OtpDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.SignedCertificateDto;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface EnrollmentRestInterface {

    /**
     * The activation code is placed in the path; the reply is parsed as ActivationResponseDto.
     */
    @GET("com/enrollment/init/{activation_code}")
    @Headers({"User-Agent: CLIQ Go Android 5.0.0", "Accept-Encoding: none"})
    Call<ActivationResponseDto> activate(@Path("activation_code") String activationCode);

    @GET("com/enrollment/accounts/{account_uuid}/method-selection/{enrolment_method}")
    @Headers({"User-Agent: CLIQ Go Android 5.0.0", "Accept-Encoding: none"})
    Call<ResponseBody> selectAuthenticationMethod(@Path("account_uuid") String accountUuid,
                                                     @Path("enrolment_method") String enrolmentMethod);

    @POST("com/enrollment/accounts/{account_uuid}/otp")
    @Headers({"User-Agent: CLIQ Go Android 5.0.0", "Accept-Encoding: none"})
    Call<IsPasswordSetDto> authenticateWithOtp(@Path("account_uuid") String accountUuid,
                                              @Body OtpDto otpDto);

    /**
     * Posts DataDto and returns the raw body for the caller to read.
     */
    @Headers({"User-Agent: CLIQ Go Android 5.0.0", "Accept-Encoding: none"})
    @POST("com/enrollment/accounts/{account_uuid}/key/converse")
    Call<ResponseBody> authenticateWithKey(@Path("account_uuid") String accountUuid,
                                                          @Body DataDto dataDto);

    @POST("com/enrollment/accounts/{account_uuid}/send-csr-and-pin")
    @Headers({"User-Agent: CLIQ Go Android 5.0.0", "Accept-Encoding: none"})
    Call<SignedCertificateDto> registerCsrAndPassword(@Path("account_uuid") String accountUuid,
                                                     @Body CsrAndPasswordDto csrAndPassword);
}
