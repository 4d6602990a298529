/*
 * Declares one Retrofit POST that sends a VoteRequest as the JSON body, converted by the Gson
 * factory ApiClient installs, together with the caller's Authorization header.
 */
package com.veltadex.juvenile.service;

import com.veltadex.juvenile.client.model.ActionResult;
import com.veltadex.juvenile.model.VoteRequest;

import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface ArticleOptionService {

    @POST("device/choose/article/option")
    Single<ActionResult> postChooseArticleOption(@Header("Authorization") String authorization,
                                                               @Body VoteRequest request);
    
}
