/*
 * Declares one Retrofit GET that fetches a single AuthorDetail, with the author id in the path and
 * the Authorization header passed through.
 */
package com.veltadex.juvenile.service;

import com.veltadex.juvenile.model.AuthorDetail;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

/**
 * 作者相关服务。
 */
public interface AuthorService {

    @GET("author/{author_id}")
    Single<AuthorDetail> getAuthor(@Header("Authorization") String authorization,
                                    @Path("author_id") Integer authorId);

}
