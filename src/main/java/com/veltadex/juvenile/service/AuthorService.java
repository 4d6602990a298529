package com.veltadex.juvenile.service;

import com.veltadex.juvenile.model.AuthorDetail;

import a.b.p;
import d.c.f;
import d.c.i;
import d.c.s;

/**
 * 作者相关服务。
 */
public interface AuthorService {

    /**
     * The author ID is an Integer here, while article IDs are Long.
     */
    @f(a = "author/{author_id}")
    p<AuthorDetail> getAuthor(@i(a = "Authorization") String authorization,
                                    @s(a = "author_id") Integer authorId);

}
