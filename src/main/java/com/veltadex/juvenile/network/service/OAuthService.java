package com.veltadex.juvenile.network.service;

import a.b.p;

import com.veltadex.juvenile.network.request.Credentials;
import com.veltadex.juvenile.network.request.OAuthLoginRequest;

import d.c.o;

/**
 * Obtain this through ApiClient.getService, which caches one instance per interface.
 */
public interface OAuthService {
    @o(a = "oauth2/login")
    p<Credentials> oauthLogin(@d.c.a_2 OAuthLoginRequest authorization);
}
