/*
 * Write-only record of one watched article, made of an id and a watch time. Both are boxed Longs
 * set through setters and sent as given.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class WatchRecord {

    @SerializedName("article_id")
    private Long articleId;

    @SerializedName("watched_at")
    private Long watchedAt;

    public void setArticleId(final Long articleId) {
        this.articleId = articleId;
    }

    /**
     * Sent unchanged, and nothing in this class converts or checks its unit.
     */
    public void setWatchedAt(final Long watchedAt) {
        this.watchedAt = watchedAt;
    }
}
