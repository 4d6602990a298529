/*
 * Declares one Retrofit GET that returns an AuthToken for avatar uploads, authorized by the
 * caller's header.
 */
package com.veltadex.juvenile.service;

import com.veltadex.juvenile.model.AuthToken;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Header;

/**
 * 头像服务。
 */
public interface AvatarService {

    @GET("avatar/upload/token")
    Single<AuthToken> getAvatarUploadToken(@Header("Authorization") String authorization);

}
