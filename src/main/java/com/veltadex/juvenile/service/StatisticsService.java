/*
 * Declares one Retrofit POST that uploads a SyncResponse as the JSON body to data/statistics and
 * returns a StatisticsResult, passing the Authorization header through.
 */
package com.veltadex.juvenile.service;

import com.veltadex.juvenile.client.model.StatisticsResult;
import com.veltadex.juvenile.model.SyncResponse;

import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * 数据统计服务。
 */
public interface StatisticsService {

    @POST("data/statistics")
    Single<StatisticsResult> postStatistics(@Header("Authorization") String authorization,
                                                         @Body SyncResponse request);

}
