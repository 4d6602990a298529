package com.veltadex.juvenile.service;

import com.veltadex.juvenile.model.AuthorSummary;
import com.veltadex.juvenile.model.Category;

import a.b.p;
import d.c.f;
import d.c.i;
import d.c.t;

import java.util.List;

/**
 * 作者分类相关服务。
 */
public interface AuthorCategoryService {

    /**
     * 分类列表。
     */
    @f(a = "author_categories")
    p<List<Category>> listAuthorCategories(@t(a = "limit") Integer limit,
                                                          @t(a = "cursor_weight") Integer cursorWeight);

    /**
     * 我的分类。
     */
    @f(a = "my/author_categories")
    p<List<AuthorSummary>> listMyAuthorCategories(@i(a = "Authorization") String authorization);

}
