package com.veltadex.juvenile.network.service;

import a.b.p;

import com.veltadex.juvenile.network.request.Credentials;
import com.veltadex.juvenile.network.request.PhoneLoginRequest;
import com.veltadex.juvenile.network.request.VerifyCodeRequest;
import com.veltadex.juvenile.network.request.VerifyCodeResponse;

import d.c.o;

/**
 * Obtain this through ApiClient.getService. Both calls share one client and its configured
 * headers.
 */
public interface PhoneService {
    @o(a = "phone/login")
    p<Credentials> phoneLogin(@d.c.a_2 PhoneLoginRequest credentials);

    @o(a = "phone/verify_code")
    p<VerifyCodeResponse> verifyCode(@d.c.a_2 VerifyCodeRequest phoneVerification);
}
