package com.veltadex.juvenile.service;

import com.veltadex.juvenile.model.Article;
import com.veltadex.juvenile.client.model.ArticleItem;
import com.veltadex.juvenile.model.CollectedArticle;
import com.veltadex.juvenile.model.FollowedAuthor;
import com.veltadex.juvenile.model.UserProfile;
import com.veltadex.juvenile.model.UserProfileRequest;

import a.b.p;
import d.c.a_2;
import d.c.f;
import d.c.i;
import d.c.o;
import d.c.t;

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
    @f(a = "me")
    p<UserProfile> getMe(@i(a = "Authorization") String authorization);

    /**
     * 更新当前用户资料。
     */
    @o(a = "me")
    p<UserProfile> updateMe(@i(a = "Authorization") String authorization,
                                  @a_2 UserProfileRequest request);

    /**
     * 获取我的收藏列表（分页）。
     */
    @f(a = "my/collects")
    p<List<CollectedArticle>> listMyCollects(@i(a = "Authorization") String authorization,
                                                                 @t(a = "limit") Integer limit,
                                                                 @t(a = "cursor_time") String cursorTime);

    /**
     * 获取我点赞的文章（分页）。
     */
    @f(a = "my/supports")
    p<List<Article>> listMySupports(@i(a = "Authorization") String authorization,
                                                           @t(a = "limit") Integer limit,
                                                           @t(a = "cursor_time") String cursorTime);

    /**
     * 获取我关注的文章列表（分页）。
     */
    @f(a = "my/follows")
    p<List<ArticleItem>> listMyFollows(@i(a = "Authorization") String authorization,
                                                      @t(a = "limit") Integer limit,
                                                      @t(a = "cursor_time") String cursorTime);

    /**
     * 获取我关注的作者列表（分页）。
     */
    @f(a = "my/follow/authors")
    p<List<FollowedAuthor>> listMyFollowedAuthors(@i(a = "Authorization") String authorization,
                                                                  @t(a = "limit") Integer limit,
                                                                  @t(a = "cursor_time") String cursorTime);
}
