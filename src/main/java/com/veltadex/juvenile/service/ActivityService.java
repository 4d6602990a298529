package com.veltadex.juvenile.service;

import com.veltadex.juvenile.model.ActivityConfig;
import com.veltadex.juvenile.model.ExchangeRecord;
import com.veltadex.juvenile.model.Prize;
import com.veltadex.juvenile.model.ShippingAddress;

import a.b.p;
import d.c.f;
import d.c.i;
import d.c.s;
import d.c.t;

import java.util.List;

/**
 * 活动与兑换服务。
 */
public interface ActivityService {

    /**
     * 获取活动信息。
     */
    @f(a = "activity_infos")
    p<List<ActivityConfig>> listActivityInfos(@t(a = "activity_id") Integer activityId,
                                              @t(a = "activity_name") String activityName);

    /**
     * 查询用户收货地址。
     */
    @f(a = "user/{uid}/recieve_address")
    p<ShippingAddress> getReceiveAddress(@i(a = "Authorization") String authorization,
                                         @s(a = "uid") String uid);

    /**
     * 查询用户兑换记录（分页）。
     */
    @f(a = "user/{uid}/exchange_records")
    p<List<ExchangeRecord>> listExchangeRecords(@i(a = "Authorization") String authorization,
                                                @s(a = "uid") String uid,
                                                @t(a = "limit") Integer limit,
                                                @t(a = "cursor_time") String cursorTime);

    /**
     * 获取活动奖品列表。
     */
    @f(a = "activity_prizes")
    p<List<Prize>> listActivityPrizes(@t(a = "limit") Integer limit,
                                      @t(a = "page") Integer page,
                                      @t(a = "activity_id") Integer activityId);

}
