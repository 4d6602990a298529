package com.veltadex.juvenile.service;

import com.veltadex.juvenile.model.ScoreEntryStatus;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Header;

/**
 * 设置与全局配置服务。
 */
public interface SettingService {

    /**
     * 获取全局设置。
     */
    @GET("global_setting")
    Single<ScoreEntryStatus> getGlobalSetting(@Header("Authorization") String authorization);

}
