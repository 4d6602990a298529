package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

import java.util.List;

/**
 * Read-only. Every field is boxed or a reference and may be null, including both lists.
 */
public class Article {
    @c_2(a="article_option_medias") private List<ArticleOption> articleOptionMedias;
    @c_2(a="article_type") private String articleType;
    @c_2(a="article_video_medias") private List<ArticleVideo> articleVideoMedias;
    @c_2(a="author") private AuthorDetail author;
    /**
     * childOptionIds is a single String here, as in ArticleOption.
     */
    @c_2(a="child_option_ids") private String childOptionIds;
    @c_2(a="cover_img") private ImageUrls coverImg;
    @c_2(a="cur_user_has_chosen") private Boolean curUserHasChosen;
    @c_2(a="cur_user_has_collected_this_story") private Boolean curUserHasCollectedThisStory;
    @c_2(a="cur_user_has_supported_this_story") private Boolean curUserHasSupportedThisStory;
    @c_2(a="cur_user_has_traversaled_this_story") private Boolean curUserHasTraversaledThisStory;
    /**
     * The counts are boxed Integers, so null and zero are different values.
     */
    @c_2(a="final_share_count") private Integer finalShareCount;
    @c_2(a="final_support_count") private Integer finalSupportCount;
    /**
     * id is a Long, while ArticleOption and ArticleVideo use Integer ids, so keep the wider type
     * when passing it on.
     */
    @c_2(a="id") private Long id;
    @c_2(a="is_new_video") private Boolean isNewVideo;
    /**
     * publishedAt and supportAt are raw strings, and nothing here parses them.
     */
    @c_2(a="published_at") private String publishedAt;
    @c_2(a="support_at") private String supportAt;
    @c_2(a="title") private String title;
    @c_2(a="video_play_form") private String videoPlayForm;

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
