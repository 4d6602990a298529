package com.veltadex.juvenile.service;

import com.veltadex.juvenile.model.UpdateStatus;

import a.b.p;
import d.c.f;
import d.c.i;
import d.c.t;

/**
 * 关注更新服务。
 */
public interface FollowUpdateService {

    /**
     * lastSeenTime is a plain string query value whose format is set by the caller.
     */
    @f(a = "follow_updates")
    p<UpdateStatus> getFollowUpdates(@i(a = "Authorization") String authorization,
                                                  @t(a = "last_seen_time") String lastSeenTime);

}
