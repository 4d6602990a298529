/*
 * Holds one activity's settings as Gson fills them from a JSON object, mapping each snake_case key
 * onto a field that has only a getter, so an instance is read-only once parsed.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class ActivityConfig {
    @SerializedName("banner") private String banner;
    /**
     * Times such as created_at and end_at stay raw strings; nothing here parses or compares them,
     * so any date handling is up to the caller.
     */
    @SerializedName("created_at") private String createdAt;
    @SerializedName("end_at") private String endAt;
    @SerializedName("id") private Integer id;
    /**
     * The flags are boxed Booleans, so a key missing from the JSON leaves null, and unboxing one
     * directly, as in if (config.getIsShowBanner()), then throws NullPointerException.
     */
    @SerializedName("is_activity_active") private Boolean isActivityActive;
    @SerializedName("is_show_banner") private Boolean isShowBanner;
    @SerializedName("is_show_player") private Boolean isShowPlayer;
    @SerializedName("is_show_pop_ups") private Boolean isShowPopUps;
    @SerializedName("is_show_poster") private Boolean isShowPoster;
    @SerializedName("is_show_poster_updated_at") private String isShowPosterUpdatedAt;
    @SerializedName("name") private String name;
    @SerializedName("player") private String player;
    @SerializedName("pop_ups") private String popUps;
    @SerializedName("poster") private String poster;
    /**
     * Text values such as banner, poster and web_url pass through unchanged; no URL checking
     * happens here.
     */
    @SerializedName("web_url") private String webUrl;

    public String getBanner() {
        return banner;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getEndAt() {
        return endAt;
    }

    public Integer getId() {
        return id;
    }

    public Boolean getIsActivityActive() {
        return isActivityActive;
    }

    public Boolean getIsShowBanner() {
        return isShowBanner;
    }

    public Boolean getIsShowPlayer() {
        return isShowPlayer;
    }

    public Boolean getIsShowPopUps() {
        return isShowPopUps;
    }

    public Boolean getIsShowPoster() {
        return isShowPoster;
    }

    public String getIsShowPosterUpdatedAt() {
        return isShowPosterUpdatedAt;
    }

    public String getName() {
        return name;
    }

    public String getPlayer() {
        return player;
    }

    public String getPopUps() {
        return popUps;
    }

    public String getPoster() {
        return poster;
    }

    public String getWebUrl() {
        return webUrl;
    }
}
