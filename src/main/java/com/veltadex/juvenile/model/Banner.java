/*
 * Gson model of one banner entry with an image string, a link string, a description and a show
 * flag. Discovery holds a list of these.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class Banner {

    @SerializedName("jump_links")
    private String jumpLinks;

    @SerializedName("description")
    private String description;

    @SerializedName("id")
    private Integer id;

    @SerializedName("banner_image")
    private String bannerImage;

    /**
     * The getter is named getIsShowBanner, but Gson binds by field and key, so renaming the getter
     * never changes the JSON.
     */
    @SerializedName("is_show_banner")
    private Boolean isShowBanner;

    public String getBannerImage() {
        return bannerImage;
    }

    public String getDescription() {
        return description;
    }

    public Integer getId() {
        return id;
    }

    public Boolean getIsShowBanner() {
        return isShowBanner;
    }

    public String getJumpLinks() {
        return jumpLinks;
    }
}
