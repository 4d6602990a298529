package com.veltadex.juvenile.service;

import com.veltadex.juvenile.client.model.ActionResult;
import com.veltadex.juvenile.model.DeviceTokenRequest;
import com.veltadex.juvenile.model.NotificationSettings;
import com.veltadex.juvenile.model.NotificationSettingsRequest;

import a.b.p;
import d.c.a_2;
import d.c.f;
import d.c.i;
import d.c.o;
import d.c.s;

/**
 * 推送设置服务。
 */
public interface PushService {

    /**
     * 获取用户推送设置。
     */
    @f(a = "user/{uid}/jpush")
    p<NotificationSettings> getJpushSetting(@i(a = "Authorization") String authorization,
                                                            @s(a = "uid") String uid);

    /**
     * 更新用户推送设置。
     */
    @d.c.p(a = "user/{uid}/jpush")
    p<NotificationSettings> updateJpushSetting(@i(a = "Authorization") String authorization,
                                                                  @s(a = "uid") String uid,
                                                                  @a_2 NotificationSettingsRequest request);

    /**
     * 上报华为推送 Token。
     */
    @o(a = "user/{uid}/huawei_device_token")
    p<ActionResult> postHuaweiDeviceToken(@i(a = "Authorization") String authorization,
                                                             @s(a = "uid") String uid,
                                                             @a_2 DeviceTokenRequest request);

}
