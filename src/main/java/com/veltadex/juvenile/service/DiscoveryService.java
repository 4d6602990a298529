package com.veltadex.juvenile.service;

import com.veltadex.juvenile.model.ArticleItem;
import com.veltadex.juvenile.model.Discovery;
import com.veltadex.juvenile.model.RankItem;
import com.veltadex.juvenile.model.TopArticleItem;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.List;

/**
 * 发现板块服务。
 */
public interface DiscoveryService {

    /**
     * 发现主题列表。
     */
    @GET("new_discovery")
    Single<List<TopArticleItem>> listNewDiscovery(@Query("limit") Integer limit,
                                                        @Query("page") Integer page);

    /**
     * 发现主题文章播放列表。
     */
    @GET("new_discovery/{discovery_id}/play_list")
    Single<List<ArticleItem>> listDiscoveryPlayList(@Path("discovery_id") Integer discoveryId,
                                                         @Query("limit") Integer limit,
                                                         @Query("last_publish_time") String lastPublishTime);

    /**
     * 发现区域信息。
     */
    @GET("discovery_info")
    Single<Discovery> getDiscoveryInfo();

    /**
     * 发现主题排行榜。
     *
     * @param boardType 排行榜类型
     */
    @GET("discovery_leader_boards")
    Single<List<RankItem>> listDiscoveryLeaderBoards(@Query("board_type") String boardType);

}
