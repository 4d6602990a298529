package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

/**
 * Read-only. weight is a boxed Integer and may be null. finalVideoImage and videoImage are
 * separate fields.
 */
public class ArticleVideo {
    @c_2(a="final_video_image") private String finalVideoImage;
    @c_2(a="id") private Integer id;
    @c_2(a="url") private String url;
    @c_2(a="video_image") private String videoImage;
    @c_2(a="weight") private Integer weight;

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
