/*
 * Declares two Retrofit POST calls for following authors. Each carries an Authorization header and
 * a Gson-serialized request body.
 */
package com.veltadex.juvenile.service;

import com.veltadex.juvenile.client.model.ActionResult;
import com.veltadex.juvenile.model.FollowRequest;
import com.veltadex.juvenile.model.FollowStatus;
import com.veltadex.juvenile.model.FollowedAuthorsBody;

import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * 关注作者操作服务。
 */
public interface FollowService {

    @POST("user/follow/author")
    Single<FollowStatus> postFollowAuthor(@Header("Authorization") String authorization,
                                                  @Body FollowRequest request);

    /**
     * Batch variant that returns only a generic ActionResult instead of the FollowStatus the
     * single call returns, so callers get no per-author state from it.
     */
    @POST("user/batched_follow/author")
    Single<ActionResult> postBatchFollowAuthors(@Header("Authorization") String authorization,
                                                          @Body FollowedAuthorsBody request);
    
}
