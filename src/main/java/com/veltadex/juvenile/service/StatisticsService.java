package com.veltadex.juvenile.service;

import com.veltadex.juvenile.client.model.StatisticsResult;
import com.veltadex.juvenile.model.SyncResponse;

import a.b.p;
import d.c.a_2;
import d.c.i;
import d.c.o;

/**
 * 数据统计服务。
 */
public interface StatisticsService {

    /**
     * The request body is a SyncResponse model, sent together with the caller's Authorization
     * value.
     */
    @o(a = "data/statistics")
    p<StatisticsResult> postStatistics(@i(a = "Authorization") String authorization,
                                                         @a_2 SyncResponse request);

}
