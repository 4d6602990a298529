package com.veltadex.juvenile.service;

import com.veltadex.juvenile.model.AuthorSummary;
import com.veltadex.juvenile.model.Category;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

import java.util.List;

/**
 * 作者分类相关服务。
 */
public interface AuthorCategoryService {

    /**
     * 分类列表。
     */
    @GET("author_categories")
    Single<List<Category>> listAuthorCategories(@Query("limit") Integer limit,
                                                          @Query("cursor_weight") Integer cursorWeight);

    /**
     * 我的分类。
     */
    @GET("my/author_categories")
    Single<List<AuthorSummary>> listMyAuthorCategories(@Header("Authorization") String authorization);

}
