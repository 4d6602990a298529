package com.veltadex.juvenile.service;

import com.veltadex.juvenile.client.model.ActionResult;
import com.veltadex.juvenile.model.DeviceTokenRequest;
import com.veltadex.juvenile.model.NotificationSettings;
import com.veltadex.juvenile.model.NotificationSettingsRequest;

import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * 推送设置服务。
 */
public interface PushService {

    /**
     * 获取用户推送设置。
     */
    @GET("user/{uid}/jpush")
    Single<NotificationSettings> getJpushSetting(@Header("Authorization") String authorization,
                                                            @Path("uid") String uid);

    /**
     * 更新用户推送设置。
     */
    @retrofit2.http.PUT("user/{uid}/jpush")
    Single<NotificationSettings> updateJpushSetting(@Header("Authorization") String authorization,
                                                                  @Path("uid") String uid,
                                                                  @Body NotificationSettingsRequest request);

    /**
     * 上报华为推送 Token。
     */
    @POST("user/{uid}/huawei_device_token")
    Single<ActionResult> postHuaweiDeviceToken(@Header("Authorization") String authorization,
                                                             @Path("uid") String uid,
                                                             @Body DeviceTokenRequest request);

}
