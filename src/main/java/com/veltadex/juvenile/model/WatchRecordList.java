/*
 * Write-only body that wraps a list of WatchRecord entries under "watched_articles" for one
 * request. The list is stored by reference.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WatchRecordList {

    @SerializedName("watched_articles")
    private List<WatchRecord> watchedArticles;

    public void setWatchedArticles(final List<WatchRecord> watchedArticles) {
        this.watchedArticles = watchedArticles;
    }
}
