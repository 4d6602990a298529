package com.veltadex.juvenile.service;

import com.veltadex.juvenile.client.model.ArticleItem;
import com.veltadex.juvenile.model.Discovery;
import com.veltadex.juvenile.model.RankItem;
import com.veltadex.juvenile.model.TopArticleItem;

import a.b.p;
import d.c.f;
import d.c.s;
import d.c.t;

import java.util.List;

/**
 * 发现板块服务。
 */
public interface DiscoveryService {

    /**
     * 发现主题列表。
     */
    @f(a = "new_discovery")
    p<List<TopArticleItem>> listNewDiscovery(@t(a = "limit") Integer limit,
                                                        @t(a = "page") Integer page);

    /**
     * 发现主题文章播放列表。
     */
    @f(a = "new_discovery/{discovery_id}/play_list")
    p<List<ArticleItem>> listDiscoveryPlayList(@s(a = "discovery_id") Integer discoveryId,
                                                         @t(a = "limit") Integer limit,
                                                         @t(a = "last_publish_time") String lastPublishTime);

    /**
     * 发现区域信息。
     */
    @f(a = "discovery_info")
    p<Discovery> getDiscoveryInfo();

    /**
     * 发现主题排行榜。
     *
     * @param boardType 排行榜类型
     */
    @f(a = "discovery_leader_boards")
    p<List<RankItem>> listDiscoveryLeaderBoards(@t(a = "board_type") String boardType);

}
