package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-bound model nesting a full ArticleItem and an AuthorInfo. Either may be null if its key is
 * missing.
 */
public class RankItem {

    /**
     * Raw string from the server, not interpreted here.
     */
    @SerializedName("rank_trend")
    private String rankTrend;

    @SerializedName("weight")
    private Integer weight;

    @SerializedName("article")
    private ArticleItem article;

    @SerializedName("id")
    private Integer id;

    @SerializedName("author")
    private AuthorInfo author;

    public ArticleItem getArticle() {
        return article;
    }

    public AuthorInfo getAuthor() {
        return author;
    }

    public Integer getId() {
        return id;
    }

    public String getRankTrend() {
        return rankTrend;
    }

    public Integer getWeight() {
        return weight;
    }
}
