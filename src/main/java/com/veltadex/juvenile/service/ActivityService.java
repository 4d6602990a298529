package com.veltadex.juvenile.service;

import com.veltadex.juvenile.model.ActivityConfig;
import com.veltadex.juvenile.model.ExchangeRecord;
import com.veltadex.juvenile.model.Prize;
import com.veltadex.juvenile.model.ShippingAddress;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.List;

/**
 * 活动与兑换服务。
 */
public interface ActivityService {

    /**
     * 获取活动信息。
     */
    @GET("activity_infos")
    Single<List<ActivityConfig>> listActivityInfos(@Query("activity_id") Integer activityId,
                                              @Query("activity_name") String activityName);

    /**
     * 查询用户收货地址。
     */
    @GET("user/{uid}/recieve_address")
    Single<ShippingAddress> getReceiveAddress(@Header("Authorization") String authorization,
                                         @Path("uid") String uid);

    /**
     * 查询用户兑换记录（分页）。
     */
    @GET("user/{uid}/exchange_records")
    Single<List<ExchangeRecord>> listExchangeRecords(@Header("Authorization") String authorization,
                                                @Path("uid") String uid,
                                                @Query("limit") Integer limit,
                                                @Query("cursor_time") String cursorTime);

    /**
     * 获取活动奖品列表。
     */
    @GET("activity_prizes")
    Single<List<Prize>> listActivityPrizes(@Query("limit") Integer limit,
                                      @Query("page") Integer page,
                                      @Query("activity_id") Integer activityId);

}
