package com.veltadex.juvenile.service;

import com.veltadex.juvenile.model.ScoreEntryStatus;

import a.b.p;
import d.c.f;
import d.c.i;

/**
 * 设置与全局配置服务。
 */
public interface SettingService {

    /**
     * 获取全局设置。
     */
    @f(a = "global_setting")
    p<ScoreEntryStatus> getGlobalSetting(@i(a = "Authorization") String authorization);

}
