package com.veltadex.juvenile.service;

import com.veltadex.juvenile.client.model.ActionResult;
import com.veltadex.juvenile.model.ArticleItem;
import com.veltadex.juvenile.model.DeviceRequest;
import com.veltadex.juvenile.model.InteractiveDotStatus;
import com.veltadex.juvenile.model.WatchRecordList;
import com.veltadex.juvenile.model.WatchedArticlesSyncRequest;

import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.List;

/**
 * 文章相关服务。
 */
public interface ArticleService {

    /**
     * 获取首页文章列表（分页）。
     */
    @GET("home_articles")
    Single<List<ArticleItem>> listHomeArticles(@Header("Authorization") String authorization,
                                                @Query("limit") Integer limit,
                                                @Query("page") Integer page,
                                                @Query("device_id") String deviceId);

    /**
     * 获取分类下的文章列表。
     *
     * @param categoryId      分类 ID
     * @param lastPublishTime 最后发布时间
     */
    @GET("category/{category_id}/articles")
    Single<List<ArticleItem>> listCategoryArticles(@Header("Authorization") String authorization,
                                                        @Path("category_id") Integer categoryId,
                                                        @Query("limit") Integer limit,
                                                        @Query("page") Integer page,
                                                        @Query("last_publish_time") String lastPublishTime);

    /**
     * 获取标签下的文章列表。
     */
    @GET("tag/{tag_id}/articles")
    Single<List<ArticleItem>> listTagArticles(@Header("Authorization") String authorization,
                                                   @Path("tag_id") Integer tagId,
                                                   @Query("limit") Integer limit,
                                                   @Query("page") Integer page);

    /**
     * 获取作者下的文章列表。
     */
    @GET("author/{author_id}/articles")
    Single<List<ArticleItem>> listAuthorArticles(@Header("Authorization") String authorization,
                                                      @Path("author_id") Integer authorId,
                                                      @Query("limit") Integer limit,
                                                      @Query("page") Integer page);

    /**
     * 获取单个文章详情。
     */
    @GET("article/{article_id}")
    Single<ArticleItem> getArticle(@Header("Authorization") String authorization,
                                        @Path("article_id") Long articleId);

    /**
     * 提交打开状态。
     */
    @POST("open/status")
    Single<InteractiveDotStatus> postOpenStatus(@Header("Authorization") String authorization,
                                        @Body DeviceRequest request);

    /**
     * 登录后同步设备端已看过的文章。
     */
    @POST("device/login/sync/watched_articles")
    Single<ActionResult> postWatchedArticlesSync(@Header("Authorization") String authorization,
                                                           @Body WatchedArticlesSyncRequest request);

    /**
     * 上报设备端看过的文章。
     */
    @POST("device/{device_id}/watched_articles")
    Single<ActionResult> postDeviceWatchedArticles(@Header("Authorization") String authorization,
                                                             @Path("device_id") String deviceId,
                                                             @Body WatchRecordList request);

}
