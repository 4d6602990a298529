package com.veltadex.juvenile.service;

import com.veltadex.juvenile.client.model.ArticleItem;
import com.veltadex.juvenile.model.Score;

import a.b.p;
import d.c.f;
import d.c.i;
import d.c.o;
import d.c.s;
import d.c.t;

import java.util.List;

/**
 * 互动服务。
 */
public interface InteractiveService {

    /**
     * 选择文章选项。
     */
    @o(a = "article_option/{option_id}/choose")
    p<Score> postChooseOption(@i(a = "Authorization") String authorization,
                                         @s(a = "option_id") Integer optionId);

    /**
     * 获取互动文章列表（分页）。
     */
    @f(a = "interactive_articles")
    p<d.m<List<ArticleItem>>> listInteractiveArticles(@i(a = "Authorization") String authorization,
                                                              @t(a = "limit") Integer limit,
                                                              @t(a = "page") Integer page,
                                                              @t(a = "device_id") String deviceId);
}
