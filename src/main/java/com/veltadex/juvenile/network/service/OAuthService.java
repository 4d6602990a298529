/*
 * Retrofit interface that posts an OAuthLoginRequest as JSON to oauth2/login, relative to the base
 * URL, and emits Credentials.
 */
package com.veltadex.juvenile.network.service;

import io.reactivex.Single;

import com.veltadex.juvenile.network.request.Credentials;
import com.veltadex.juvenile.network.request.OAuthLoginRequest;

import retrofit2.http.POST;

public interface OAuthService {
    @POST("oauth2/login")
    Single<Credentials> oauthLogin(@retrofit2.http.Body OAuthLoginRequest authorization);
}
