/*
 * Holds one video entry from an Article's article_video_medias list, with two image strings, a URL
 * and a weight, all read-only after Gson parses them.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class ArticleVideo {
    @SerializedName("final_video_image") private String finalVideoImage;
    @SerializedName("id") private Integer id;
    @SerializedName("url") private String url;
    @SerializedName("video_image") private String videoImage;
    /**
     * weight is only stored; no ordering by it happens here.
     */
    @SerializedName("weight") private Integer weight;

    public String getFinalVideoImage() {
        return finalVideoImage;
    }

    public Integer getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getVideoImage() {
        return videoImage;
    }

    public Integer getWeight() {
        return weight;
    }

}
