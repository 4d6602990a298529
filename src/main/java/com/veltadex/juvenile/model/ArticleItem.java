/*
 * Gson maps one article reply into this read-only shape: plain values, nested cover image, author,
 * option and video objects, and flags for the current user's relation to the story. No method sets
 * a field after parsing, so an instance reflects exactly one reply as it arrived. Nothing here
 * checks the counts, flags or strings.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ArticleItem {

    /**
     * Long here, while the other models use Integer ids. Every field is boxed, so a key missing
     * from the JSON leaves null rather than zero or false.
     */
    @SerializedName("id")
    private Long id;

    @SerializedName("video_play_form")
    private String videoPlayForm;

    @SerializedName("title")
    private String title;

    @SerializedName("article_type")
    private String articleType;

    @SerializedName("cover_img")
    private ImageUrls coverImg;

    @SerializedName("author")
    private AuthorDetail author;

    /**
     * Reading a boxed count straight into an int throws NullPointerException when the key was
     * absent, so callers must check for null first.
     */
    @SerializedName("final_share_count")
    private Integer finalShareCount;

    /**
     * The annotation string has to match the server's key letter for letter, "traversaled"
     * included. The Java field may be renamed freely, but the string may not.
     */
    @SerializedName("cur_user_has_traversaled_this_story")
    private Boolean curUserHasTraversaledThisStory;

    @SerializedName("final_support_count")
    private Integer finalSupportCount;

    @SerializedName("cur_user_has_supported_this_story")
    private Boolean curUserHasSupportedThisStory;

    @SerializedName("article_option_medias")
    private List<ArticleOption> articleOptionMedias;

    @SerializedName("article_video_medias")
    private List<ArticleVideo> articleVideoMedias;

    @SerializedName("is_new_video")
    private Boolean isNewVideo;

    @SerializedName("cur_user_has_collected_this_story")
    private Boolean curUserHasCollectedThisStory;

    /**
     * Kept as the raw string from the JSON and not split into ids here. Any parsing is left to
     * callers.
     */
    @SerializedName("child_option_ids")
    private String childOptionIds;

    @SerializedName("follow_tips")
    private String followTips;

    /**
     * The raw string is stored and no date parsing happens in this class.
     */
    @SerializedName("published_at")
    private String publishedAt;

    @SerializedName("cur_user_has_chosen")
    private Boolean curUserHasChosen;

    /**
     * Returns the held list itself, not a copy. Null when the key is absent.
     */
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

    /**
     * Like every Boolean getter here, this returns null for a missing key. A bare if on the result
     * would throw on unboxing, so compare with Boolean.TRUE.
     */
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

    public String getFollowTips() {
        return followTips;
    }

    public Long getId() {
        return id;
    }

    /**
     * The getter keeps the field's is prefix after get. The JSON key reaches the field through the
     * annotation, not through this getter's name.
     */
    public Boolean getIsNewVideo() {
        return isNewVideo;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoPlayForm() {
        return videoPlayForm;
    }
}
