package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

/**
 * This class is mutable: every field except isOptionReelection has a setter.
 */
public class ArticleOption {
    /**
     * This is a single String, not a list of ids, and nothing here splits it.
     */
    @c_2(a="child_option_ids") private String childOptionIds;
    @c_2(a="cur_user_has_chosen") private Boolean curUserHasChosen;
    @c_2(a="final_video_image") private String finalVideoImage;
    @c_2(a="id") private Integer id;
    @c_2(a="is_option_reelection") private Boolean isOptionReelection;
    /**
     * score is a boxed Integer and stays null until it is set.
     */
    @c_2(a="score") private Integer score;
    @c_2(a="title") private String title;
    @c_2(a="url") private String url;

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
