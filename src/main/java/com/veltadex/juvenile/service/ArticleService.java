package com.veltadex.juvenile.service;

import com.veltadex.juvenile.client.model.ActionResult;
import com.veltadex.juvenile.client.model.ArticleItem;
import com.veltadex.juvenile.model.DeviceRequest;
import com.veltadex.juvenile.client.model.InteractiveStatus;
import com.veltadex.juvenile.model.WatchRecordList;
import com.veltadex.juvenile.client.model.WatchedArticlesSyncRequest;

import a.b.p;
import d.c.a_2;
import d.c.f;
import d.c.i;
import d.c.o;
import d.c.s;
import d.c.t;

import java.util.List;

/**
 * 文章相关服务。
 */
public interface ArticleService {

    /**
     * 获取首页文章列表（分页）。
     */
    @f(a = "home_articles")
    p<List<ArticleItem>> listHomeArticles(@i(a = "Authorization") String authorization,
                                                @t(a = "limit") Integer limit,
                                                @t(a = "page") Integer page,
                                                @t(a = "device_id") String deviceId);

    /**
     * 获取分类下的文章列表。
     *
     * @param categoryId      分类 ID
     * @param lastPublishTime 最后发布时间
     */
    @f(a = "category/{category_id}/articles")
    p<List<ArticleItem>> listCategoryArticles(@i(a = "Authorization") String authorization,
                                                        @s(a = "category_id") Integer categoryId,
                                                        @t(a = "limit") Integer limit,
                                                        @t(a = "page") Integer page,
                                                        @t(a = "last_publish_time") String lastPublishTime);

    /**
     * 获取标签下的文章列表。
     */
    @f(a = "tag/{tag_id}/articles")
    p<List<ArticleItem>> listTagArticles(@i(a = "Authorization") String authorization,
                                                   @s(a = "tag_id") Integer tagId,
                                                   @t(a = "limit") Integer limit,
                                                   @t(a = "page") Integer page);

    /**
     * 获取作者下的文章列表。
     */
    @f(a = "author/{author_id}/articles")
    p<List<ArticleItem>> listAuthorArticles(@i(a = "Authorization") String authorization,
                                                      @s(a = "author_id") Integer authorId,
                                                      @t(a = "limit") Integer limit,
                                                      @t(a = "page") Integer page);

    /**
     * 获取单个文章详情。
     */
    @f(a = "article/{article_id}")
    p<ArticleItem> getArticle(@i(a = "Authorization") String authorization,
                                        @s(a = "article_id") Long articleId);

    /**
     * 提交打开状态。
     */
    @o(a = "open/status")
    p<InteractiveStatus> postOpenStatus(@i(a = "Authorization") String authorization,
                                        @a_2 DeviceRequest request);

    /**
     * 登录后同步设备端已看过的文章。
     */
    @o(a = "device/login/sync/watched_articles")
    p<ActionResult> postWatchedArticlesSync(@i(a = "Authorization") String authorization,
                                                           @a_2 WatchedArticlesSyncRequest request);

    /**
     * 上报设备端看过的文章。
     */
    @o(a = "device/{device_id}/watched_articles")
    p<ActionResult> postDeviceWatchedArticles(@i(a = "Authorization") String authorization,
                                                             @s(a = "device_id") String deviceId,
                                                             @a_2 WatchRecordList request);

}
