package com.veltadex.juvenile.service;

import com.veltadex.juvenile.client.model.ActionResult;
import com.veltadex.juvenile.model.FollowRequest;
import com.veltadex.juvenile.model.FollowStatus;
import com.veltadex.juvenile.model.FollowedAuthorsBody;

import a.b.p;
import d.c.a_2;
import d.c.i;
import d.c.o;

/**
 * 关注作者操作服务。
 */
public interface FollowService {

    /**
     * A single follow returns a FollowStatus, while the batch call returns only an ActionResult.
     */
    @o(a = "user/follow/author")
    p<FollowStatus> postFollowAuthor(@i(a = "Authorization") String authorization,
                                                  @a_2 FollowRequest request);

    @o(a = "user/batched_follow/author")
    p<ActionResult> postBatchFollowAuthors(@i(a = "Authorization") String authorization,
                                                          @a_2 FollowedAuthorsBody request);
    
}
