package com.veltadex.juvenile.service;

import com.veltadex.juvenile.model.AppVersionResponse;

import a.b.p;
import d.c.f;
import d.c.i;

/**
 * 版本更新提示服务。
 */
public interface UpdatePromptService {

    /**
     * 获取应用更新提示信息。
     */
    @f(a = "update_prompt")
    p<AppVersionResponse> getUpdatePrompt(@i(a = "Authorization") String authorization);

}
