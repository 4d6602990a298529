/*
 * Declares two Retrofit POST calls that act on one article. Each sends the caller's Authorization
 * header and puts the article id and an action string into the path.
 */
package com.veltadex.juvenile.service;

import com.veltadex.juvenile.client.model.ActionResult;

import io.reactivex.Single;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * 文章行为操作服务（点赞、收藏）。
 */
public interface ArticleActionService {

    /**
     * act is inserted into the path as given, so articleId 42 posts to article/42/support/
     * followed by act.
     */
    @POST("article/{article_id}/support/{act}")
    Single<ActionResult> postSupport(@Header("Authorization") String authorization,
                                               @Path("article_id") Long articleId,
                                               @Path("act") String act);

    @POST("article/{article_id}/collect/{act}")
    Single<ActionResult> postCollect(@Header("Authorization") String authorization,
                                               @Path("article_id") Long articleId,
                                               @Path("act") String act);


}
