package com.veltadex.juvenile.service;

import com.veltadex.juvenile.model.AppVersionResponse;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Header;

/**
 * 版本更新提示服务。
 */
public interface UpdatePromptService {

    /**
     * 获取应用更新提示信息。
     */
    @GET("update_prompt")
    Single<AppVersionResponse> getUpdatePrompt(@Header("Authorization") String authorization);

}
