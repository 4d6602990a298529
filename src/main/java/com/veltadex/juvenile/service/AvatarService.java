package com.veltadex.juvenile.service;

import com.veltadex.juvenile.model.AuthToken;

import a.b.p;
import d.c.f;
import d.c.i;

/**
 * 头像服务。
 */
public interface AvatarService {

    /**
     * Returns only a token; the avatar upload itself is not part of this interface.
     */
    @f(a = "avatar/upload/token")
    p<AuthToken> getAvatarUploadToken(@i(a = "Authorization") String authorization);

}
