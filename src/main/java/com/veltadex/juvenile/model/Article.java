/*
 * Holds one article as Gson parses it: nested lists of ArticleOption and ArticleVideo, an
 * AuthorDetail, a cover ImageUrls, share and support counts, and flags about the current user.
 * Every field has only a getter, so the object is read-only once parsed.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Article {
    /**
     * Either list is null, not empty, when its key is missing from the JSON, so iterate only after
     * a null check.
     */
    @SerializedName("article_option_medias") private List<ArticleOption> articleOptionMedias;
    @SerializedName("article_type") private String articleType;
    @SerializedName("article_video_medias") private List<ArticleVideo> articleVideoMedias;
    @SerializedName("author") private AuthorDetail author;
    /**
     * child_option_ids arrives as one string and is kept unsplit; ArticleOption carries a field
     * with the same key and type.
     */
    @SerializedName("child_option_ids") private String childOptionIds;
    @SerializedName("cover_img") private ImageUrls coverImg;
    /**
     * The cur_user flags are boxed and stay null when absent, so tell null apart from false before
     * unboxing.
     */
    @SerializedName("cur_user_has_chosen") private Boolean curUserHasChosen;
    @SerializedName("cur_user_has_collected_this_story") private Boolean curUserHasCollectedThisStory;
    @SerializedName("cur_user_has_supported_this_story") private Boolean curUserHasSupportedThisStory;
    @SerializedName("cur_user_has_traversaled_this_story") private Boolean curUserHasTraversaledThisStory;
    @SerializedName("final_share_count") private Integer finalShareCount;
    @SerializedName("final_support_count") private Integer finalSupportCount;
    /**
     * id is a Long here while ArticleOption and ArticleVideo use Integer ids, so comparing an
     * article id with an option id needs an explicit conversion.
     */
    @SerializedName("id") private Long id;
    @SerializedName("is_new_video") private Boolean isNewVideo;
    /**
     * publishedAt and supportAt are raw strings with no parsing in this class.
     */
    @SerializedName("published_at") private String publishedAt;
    @SerializedName("support_at") private String supportAt;
    @SerializedName("title") private String title;
    @SerializedName("video_play_form") private String videoPlayForm;

    public List<ArticleOption> getArticleOptionMedias() {
        return articleOptionMedias;
    }

    public String getArticleType() {
        return articleType;
    }

    public List<ArticleVideo> getArticleVideoMedias() {
        return articleVideoMedias;
    }

    public AuthorDetail getAuthor() {
        return author;
    }

    public String getChildOptionIds() {
        return childOptionIds;
    }

    public ImageUrls getCoverImg() {
        return coverImg;
    }

    public Boolean getCurUserHasChosen() {
        return curUserHasChosen;
    }

    public Boolean getCurUserHasCollectedThisStory() {
        return curUserHasCollectedThisStory;
    }

    public Boolean getCurUserHasSupportedThisStory() {
        return curUserHasSupportedThisStory;
    }

    public Boolean getCurUserHasTraversaledThisStory() {
        return curUserHasTraversaledThisStory;
    }

    public Integer getFinalShareCount() {
        return finalShareCount;
    }

    public Integer getFinalSupportCount() {
        return finalSupportCount;
    }

    public Long getId() {
        return id;
    }

    public Boolean getIsNewVideo() {
        return isNewVideo;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public String getSupportAt() {
        return supportAt;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoPlayForm() {
        return videoPlayForm;
    }

}
