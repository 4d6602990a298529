/*
 * Declares one Retrofit POST that records a share of an article, with the article id in the path,
 * no request body and the Authorization header.
 */
package com.veltadex.juvenile.service;

import com.veltadex.juvenile.client.model.ActionResult;

import io.reactivex.Single;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * 文章分享服务。
 */
public interface ShareService {

    @POST("article/{article_id}/share")
    Single<ActionResult> postShareArticle(@Header("Authorization") String authorization,
                                                    @Path("article_id") Long articleId);

}
