/*
 * Declares one Retrofit GET for follow updates since a point in time. Retrofit leaves the
 * last_seen_time query parameter out when lastSeenTime is null.
 */
package com.veltadex.juvenile.service;

import com.veltadex.juvenile.model.UpdateStatus;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

/**
 * 关注更新服务。
 */
public interface FollowUpdateService {

    @GET("follow_updates")
    Single<UpdateStatus> getFollowUpdates(@Header("Authorization") String authorization,
                                                  @Query("last_seen_time") String lastSeenTime);

}
