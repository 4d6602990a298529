/*
 * Gson fills every field of this update check reply from its snake_case key. There are only
 * getters, so values are set solely by parsing, and a key missing from the reply leaves its getter
 * returning null.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to update_prompt. promptType "forcibly" marks a forced update.
 */
public class AppVersionResponse {

    @SerializedName("client_version")
    private String clientVersion;

    @SerializedName("prompt_content")
    private String promptContent;

    @SerializedName("prompt_type")
    private String promptType;

    public String getClientVersion() {
        return clientVersion;
    }

    public String getPromptContent() {
        return promptContent;
    }

    public String getPromptType() {
        return promptType;
    }
}
