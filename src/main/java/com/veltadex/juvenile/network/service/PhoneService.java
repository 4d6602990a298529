package com.veltadex.juvenile.network.service;

import io.reactivex.Single;

import com.veltadex.juvenile.network.request.Credentials;
import com.veltadex.juvenile.network.request.PhoneLoginRequest;
import com.veltadex.juvenile.network.request.VerifyCodeRequest;
import com.veltadex.juvenile.network.request.VerifyCodeResponse;

import retrofit2.http.POST;

/**
 * Obtain this through ApiClient.getService. Both calls share one client and its configured
 * headers.
 */
public interface PhoneService {
    @POST("phone/login")
    Single<Credentials> phoneLogin(@retrofit2.http.Body PhoneLoginRequest credentials);

    @POST("phone/verify_code")
    Single<VerifyCodeResponse> verifyCode(@retrofit2.http.Body VerifyCodeRequest phoneVerification);
}
