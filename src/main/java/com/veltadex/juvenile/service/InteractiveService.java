package com.veltadex.juvenile.service;

import com.veltadex.juvenile.model.ArticleItem;
import com.veltadex.juvenile.model.Score;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.List;

/**
 * 互动服务。
 */
public interface InteractiveService {

    /**
     * 选择文章选项。
     */
    @POST("article_option/{option_id}/choose")
    Single<Score> postChooseOption(@Header("Authorization") String authorization,
                                         @Path("option_id") Integer optionId);

    /**
     * 获取互动文章列表（分页）。
     */
    @GET("interactive_articles")
    Single<retrofit2.Response<List<ArticleItem>>> listInteractiveArticles(@Header("Authorization") String authorization,
                                                              @Query("limit") Integer limit,
                                                              @Query("page") Integer page,
                                                              @Query("device_id") String deviceId);
}
