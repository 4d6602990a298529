package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

/**
 * Read-only: it has no setters, and no field is assigned inside this class.
 */
public class ActivityConfig {
    @c_2(a="banner") private String banner;
    /**
     * createdAt and endAt are kept as raw strings, and nothing here parses them.
     */
    @c_2(a="created_at") private String createdAt;
    @c_2(a="end_at") private String endAt;
    @c_2(a="id") private Integer id;
    /**
     * The is_ flags are boxed and may be null, so check them before using one as a condition.
     */
    @c_2(a="is_activity_active") private Boolean isActivityActive;
    @c_2(a="is_show_banner") private Boolean isShowBanner;
    @c_2(a="is_show_player") private Boolean isShowPlayer;
    @c_2(a="is_show_pop_ups") private Boolean isShowPopUps;
    @c_2(a="is_show_poster") private Boolean isShowPoster;
    /**
     * Despite its is_ name, this field holds a String, not a Boolean.
     */
    @c_2(a="is_show_poster_updated_at") private String isShowPosterUpdatedAt;
    @c_2(a="name") private String name;
    @c_2(a="player") private String player;
    @c_2(a="pop_ups") private String popUps;
    @c_2(a="poster") private String poster;
    @c_2(a="web_url") private String webUrl;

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
