/*
 * Holds one choice inside an Article's article_option_medias list. Unlike most response models,
 * every field except is_option_reelection has a setter, so code can change an option after Gson
 * builds it, for example mark it chosen or store a new score.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class ArticleOption {
    @SerializedName("child_option_ids") private String childOptionIds;
    @SerializedName("cur_user_has_chosen") private Boolean curUserHasChosen;
    @SerializedName("final_video_image") private String finalVideoImage;
    @SerializedName("id") private Integer id;
    /**
     * With no setter, this flag keeps whatever Gson read, or null if the key was absent.
     */
    @SerializedName("is_option_reelection") private Boolean isOptionReelection;
    @SerializedName("score") private Integer score;
    @SerializedName("title") private String title;
    @SerializedName("url") private String url;

    public String getChildOptionIds() {
        return childOptionIds;
    }

    public void setChildOptionIds(String childOptionIds) {
        this.childOptionIds = childOptionIds;
    }

    public Boolean getCurUserHasChosen() {
        return curUserHasChosen;
    }

    public void setCurUserHasChosen(Boolean curUserHasChosen) {
        this.curUserHasChosen = curUserHasChosen;
    }

    public String getFinalVideoImage() {
        return finalVideoImage;
    }

    public void setFinalVideoImage(String finalVideoImage) {
        this.finalVideoImage = finalVideoImage;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Boolean getIsOptionReelection() {
        return isOptionReelection;
    }

    public Integer getScore() {
        return score;
    }

    /**
     * A new score replaces the stored value outright; nothing here adds to it or checks its range.
     */
    public void setScore(Integer score) {
        this.score = score;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
