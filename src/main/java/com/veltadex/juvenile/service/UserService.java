package com.veltadex.juvenile.service;

import com.veltadex.juvenile.model.Article;
import com.veltadex.juvenile.model.ArticleItem;
import com.veltadex.juvenile.model.CollectedArticle;
import com.veltadex.juvenile.model.FollowedAuthor;
import com.veltadex.juvenile.model.UserProfile;
import com.veltadex.juvenile.model.UserProfileRequest;

import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.List;

/**
 * 用户相关服务。
 *
 * <p>提供用户信息查询、资料更新、收藏/点赞/关注/关注作者等接口定义。</p>
 */
public interface UserService {

    /**
     * 获取当前用户信息。
     *
     * <p>不需要额外传 uid，服务端通过 Authorization 识别当前用户。</p>
     */
    @GET("me")
    Single<UserProfile> getMe(@Header("Authorization") String authorization);

    /**
     * 更新当前用户资料。
     */
    @POST("me")
    Single<UserProfile> updateMe(@Header("Authorization") String authorization,
                                  @Body UserProfileRequest request);

    /**
     * 获取我的收藏列表（分页）。
     */
    @GET("my/collects")
    Single<List<CollectedArticle>> listMyCollects(@Header("Authorization") String authorization,
                                                                 @Query("limit") Integer limit,
                                                                 @Query("cursor_time") String cursorTime);

    /**
     * 获取我点赞的文章（分页）。
     */
    @GET("my/supports")
    Single<List<Article>> listMySupports(@Header("Authorization") String authorization,
                                                           @Query("limit") Integer limit,
                                                           @Query("cursor_time") String cursorTime);

    /**
     * 获取我关注的文章列表（分页）。
     */
    @GET("my/follows")
    Single<List<ArticleItem>> listMyFollows(@Header("Authorization") String authorization,
                                                      @Query("limit") Integer limit,
                                                      @Query("cursor_time") String cursorTime);

    /**
     * 获取我关注的作者列表（分页）。
     */
    @GET("my/follow/authors")
    Single<List<FollowedAuthor>> listMyFollowedAuthors(@Header("Authorization") String authorization,
                                                                  @Query("limit") Integer limit,
                                                                  @Query("cursor_time") String cursorTime);
}
