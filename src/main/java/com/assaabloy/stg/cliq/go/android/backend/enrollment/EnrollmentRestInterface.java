package com.assaabloy.stg.cliq.go.android.backend.enrollment;

import com.assaabloy.stg.cliq.go.android.domain.enrollment.ActivationResponseDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.CsrAndPasswordDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.DataDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.IsPasswordSetDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.OtpDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.SignedCertificateDto;

import g.i0;

import j.a0.a;
import j.a0.f_2;
import j.a0.k_2;
import j.a0.o;
import j.a0.s;
import j.d_2;

/**
 * Every call sends the same two fixed headers. Paths have no leading slash, and
 * EnrollmentConnection appends "/" to the base URL.
 */
public interface EnrollmentRestInterface {

    @f_2("com/enrollment/init/{activation_code}")
    @k_2({"User-Agent: CLIQ Go Android 5.0.0", "Accept-Encoding: none"})
    d_2<ActivationResponseDto> activate(@s("activation_code") String activationCode);

    /**
     * The placeholder uses the single-l spelling "enrolment_method" in both places. Keep them
     * identical.
     */
    @f_2("com/enrollment/accounts/{account_uuid}/method-selection/{enrolment_method}")
    @k_2({"User-Agent: CLIQ Go Android 5.0.0", "Accept-Encoding: none"})
    d_2<i0> selectAuthenticationMethod(@s("account_uuid") String accountUuid,
                                                     @s("enrolment_method") String enrolmentMethod);

    /**
     * The OTP travels in the request body, not in the path.
     */
    @o("com/enrollment/accounts/{account_uuid}/otp")
    @k_2({"User-Agent: CLIQ Go Android 5.0.0", "Accept-Encoding: none"})
    d_2<IsPasswordSetDto> authenticateWithOtp(@s("account_uuid") String accountUuid,
                                              @a OtpDto otpDto);

    @k_2({"User-Agent: CLIQ Go Android 5.0.0", "Accept-Encoding: none"})
    @o("com/enrollment/accounts/{account_uuid}/key/converse")
    d_2<i0> authenticateWithKey(@s("account_uuid") String accountUuid,
                                                          @a DataDto dataDto);

    @o("com/enrollment/accounts/{account_uuid}/send-csr-and-pin")
    @k_2({"User-Agent: CLIQ Go Android 5.0.0", "Accept-Encoding: none"})
    d_2<SignedCertificateDto> registerCsrAndPassword(@s("account_uuid") String accountUuid,
                                                     @a CsrAndPasswordDto csrAndPassword);
}
